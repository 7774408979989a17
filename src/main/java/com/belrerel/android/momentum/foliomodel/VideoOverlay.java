/*
 * Video overlay settings kept in public mutable fields with declared defaults; the constructor
 * takes only the id, so uri starts null.
 */
package com.belrerel.android.momentum.foliomodel;

import android.net.Uri;

public class VideoOverlay extends Overlay {
	public Uri uri;
	public boolean playInContext = true;
	public boolean showControlsByDefault = false;
	public boolean autoStart = false;
	public int autoStartDelay = 0;
	public boolean hideWhenFinishedPlaying = true;
	public boolean allowPause = true;
	
	public VideoOverlay(String id)
	{
		super(id);
	}
}
