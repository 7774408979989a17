/*
 * Contract for saving arbitrary data against an Overlay and reading it back later; storage and
 * lifetime depend on the implementation.
 */
package com.belrerel.android.momentum.content.overlays;

import com.belrerel.android.momentum.foliomodel.Overlay;

/**
 * Stores and retrieves data for overlays.
 */
public interface IOverlayDataStore
{

	public void storeDataForOverlay(final Overlay overlay, final Object data);

	public Object retrieveDataForOverlay(final Overlay overlay);
}
