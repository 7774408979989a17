/*
 * Describes an image sequence per orientation with its playback options: circular view, swipe and
 * tap, 16 frames per second, autostart, looping and image order.
 */
package com.belrerel.android.momentum.foliomodel;

import java.util.List;

public class ImageSequenceOverlay extends Overlay 
{
	public List<Asset> portraitAssets;
	public List<Asset> landscapeAssets;
	public boolean circularViewEnabled = true;
	public boolean swipeEnabled = true;	
	public boolean tapEnabled = true;	
	public float framesPerSecond = 16;
	public boolean autoStart = false;
	public int autoStartDelay = 0;
	public int loopCount = 0;
	public boolean autoPlayStopAtLast = false;
	public boolean reverseImageOrder = false;


	public ImageSequenceOverlay(String id) 
	{
		super(id);
	}
}
