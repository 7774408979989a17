/*
 * Describes a tappable link overlay: target URI, description, up and down state images, and flags,
 * both off by default, for asking confirmation and opening inside the app.
 */
package com.belrerel.android.momentum.foliomodel;

import android.net.Uri;

public class HyperlinkOverlay extends Overlay 
{
	public Uri uri;
	public String uriDescription;
	public Uri upStateAssetUri;
	public Uri downStateAssetUri;
	public boolean requestNavigationConfirmation = false;
	public boolean openInApplication = false;

	public HyperlinkOverlay(String id) 
	{
		super(id);
	}
}
