/*
 * Lets an overlay expose the OverlayTracker that reports its analytics events.
 */
package com.belrerel.android.momentum.analytics.overlays;

public interface ITrackableOverlay {
	OverlayTracker getTracker();
}
