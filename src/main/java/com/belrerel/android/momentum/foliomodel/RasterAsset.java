/*
 * Asset subtype for raster images; it adds nothing to the URI and size.
 */
package com.belrerel.android.momentum.foliomodel;

import android.net.Uri;

public class RasterAsset extends Asset 
{
	public RasterAsset(Uri uri, Dimension size) 
	{
		super(uri, size);
	}
}
