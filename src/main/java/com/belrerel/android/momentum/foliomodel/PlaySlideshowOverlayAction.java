/*
 * Slideshow action data: defaults are a 2000 ms delay, no transition time, forward direction and
 * no toggle.
 */
package com.belrerel.android.momentum.foliomodel;

public final class PlaySlideshowOverlayAction extends OverlayAction
{
	public boolean reverseDirection = false;
	public int stateTransitionDurationInMs = 0;
	public int delayInMs = 2000;
	public boolean stopAtEnd = false;
	public boolean toggle = false;
}
