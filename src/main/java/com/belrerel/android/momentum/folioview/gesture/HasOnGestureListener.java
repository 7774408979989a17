package com.belrerel.android.momentum.folioview.gesture;

/**
 * Implemented by views that take part in the central gesture handling. FolioViewGestureListener
 * hit-tests the view hierarchy and hands scrolls, downs and ups to the listener of every such
 * view under the touch, the deepest first.
 */
public interface HasOnGestureListener
{
	/**
	 * @return the listener for this view, or null while the view has none
	 */
	OnGestureListener getOnGestureListener();
}
