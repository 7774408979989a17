/*
 * Action that opens a URI, with flags for asking confirmation and opening inside the app, all
 * three set by its constructor.
 */
package com.belrerel.android.momentum.foliomodel;

import android.net.Uri;

public final class OpenLinkAction extends OverlayAction
{
	public boolean openInApp	= false;
	public boolean requestConfirmation = false;
	public Uri uri = null;

	public OpenLinkAction (Uri uri, boolean requestConfirmation, boolean openInApp)
	{
		super();
		
		this.uri = uri;
		this.requestConfirmation = requestConfirmation;
		this.openInApp = openInApp;
	}
}
