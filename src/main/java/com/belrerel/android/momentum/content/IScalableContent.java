package com.belrerel.android.momentum.content;

import android.graphics.Rect;

/**
 * Interface implemented by content that can be scaled.
 */
public interface IScalableContent
{
	/**
	 * Method to indicate the scaling factor that should be applied to this view.
	 * 
	 * @param scaleBase
	 *            the base (default) scale
	 * @param scale
	 *            the scale to set
	 * @param bounds
	 *            the requested bounds for the view
	 * @param isSubViewScaling
	 *            whether the scale should be applied even if it equals the last requested scale
	 */
	void setScalingFactor(float scaleBase, float scale, Rect bounds, boolean isSubViewScaling);

	/**
	 * Updates the visible region without changing the scale. Implementations may ignore it;
	 * HtmlAssetView does.
	 */
	void setViewportWhenScaled(Rect viewportRect, boolean isSubViewScaling);
}
