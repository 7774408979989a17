/*
 * Opens a folio. The folio given at construction becomes the operation's owner in postConstruct,
 * and doWork passes it to the injected controller, so injection must have happened first.
 */
package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.library.FolioOpenController;
import com.belrerel.android.momentum.model.Folio;

import javax.inject.Inject;

public class ViewFolio extends Operation<Void>
{
	Folio _folio;
	@Inject FolioOpenController _folioOpenController;

	protected ViewFolio(Folio folio) 
	{
		super(false);
		_folio = folio;
	}

	@Override
	public void postConstruct()
	{
		super.postConstruct();
		this.setOwner(_folio);
	}

	@Override
	protected void doWork() throws Throwable
	{
		_folioOpenController.openFolio(_folio);
	}
}
