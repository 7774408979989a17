/*
 * Web view overlay settings in public mutable fields; every flag starts false except
 * userInteractionEnabled, and uri stays null until a caller sets it.
 */
package com.belrerel.android.momentum.foliomodel;

import android.net.Uri;

public class WebviewOverlay extends Overlay {
	public Uri uri;
	public boolean hasSoftBottom = false;
	public boolean autoStart = false;
	public int autoStartDelay = 0;
	public boolean useTransparentBackground = false;
	public boolean userInteractionEnabled = true;
	public boolean scaleContentToFit = false;
	public boolean isTrustedContent = false;
	
	public WebviewOverlay(String id)
	{
		super(id);
	}
}
