package com.belrerel.android.momentum.content;

import android.view.View;

import com.belrerel.android.momentum.content.delegates.IContentLifecycle;

/**
 * Interface implemented by an object that supports the IContentLifecycle interface.
 */
public interface IContent
{
	/**
	 * @return An object that implements the IContentLifecycle interface for this view.
	 */
	IContentLifecycle getLifecycleDelegate();
	
	/**
	 * The Android view that hosts this content; CrossfadeView returns itself.
	 */
	View getView();

	/**
	 * Method to indicate what layer type should be used when rendering the view.
	 * 
	 * @param layerType
	 *            type of layer to use
	 */
	boolean setLayerType(int layerType);

	/**
	 * Estimated memory use for the given lifecycle state; containers add up their children.
	 */
	int getMemoryEstimate(IContentLifecycle.LifecycleState nextLifecycleState);
}
