package com.belrerel.android.momentum.folioview.gesture;

import android.view.GestureDetector;

/**
 * Implemented by views that take taps from the central gesture handling. Single and double taps
 * go to the deepest such view under the touch first; one that returns false passes the tap on to
 * the next view up.
 */
public interface HasOnDoubleTapListener
{
	/**
	 * @return the listener for this view, or null while the view has none
	 */
	GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
