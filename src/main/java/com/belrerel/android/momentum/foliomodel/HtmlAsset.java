/*
 * Asset subtype for HTML content; it adds nothing to the URI and size.
 */
package com.belrerel.android.momentum.foliomodel;

import android.net.Uri;

public class HtmlAsset extends Asset 
{
	public HtmlAsset(Uri uri, Dimension size) 
	{
		super(uri, size);
	}
}
