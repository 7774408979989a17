package com.belrerel.android.momentum.purchasing;

import android.content.Intent;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.utils.DpsActivity;

import javax.inject.Inject;

/**
 * An activity a store can show its purchase screens over. The screens' results are handed to the
 * store in use. Subclasses inject themselves, which fills this class's fields too.
 */
public abstract class PurchasingActivity extends DpsActivity
{
	@Inject PurchasingServiceFactory _purchasingServiceFactory;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		PurchasingService purchasingService = _purchasingServiceFactory.getPurchasingService();

		if (purchasingService != null && purchasingService.handleActivityResult(requestCode, resultCode, data))
		{
			DpsLog.d(DpsLogCategory.PURCHASING, "Activity result %d handed to the store", requestCode);
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
