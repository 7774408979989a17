package com.belrerel.android.momentum.folioview.gesture;

/**
 * Used to communicate whether the layer beneath the implementing
 * view should be treated as visible.
 */
public interface VisibilityOverrider
{
	/**
	 * 
	 * @return Whether or not this overrider is currently acting (as in
	 * 			whether the observers of this overrider should accept this
	 * 			overrider or not).
	 */
	boolean actingVisible();
}
