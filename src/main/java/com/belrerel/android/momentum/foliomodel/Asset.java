/*
 * Base for media assets, pairing a URI with a Dimension size.
 */
package com.belrerel.android.momentum.foliomodel;

import android.net.Uri;

public abstract class Asset 
{
	public Uri uri;
	public Dimension size;

	public Asset (Uri uri, Dimension size) 
	{
		// Checked only when Java assertions are enabled; otherwise a null uri is stored.
		assert (uri != null);
		this.uri = uri;	
		this.size = size;
	}	
}
