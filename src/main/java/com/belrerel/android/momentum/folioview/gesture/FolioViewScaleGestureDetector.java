package com.belrerel.android.momentum.folioview.gesture;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * The pinch detector that FolioViewGestureDetector feeds before its own gesture detection. Scale
 * callbacks go to the central FolioViewGestureListener, which passes them on to the view under
 * the fingers.
 */
public class FolioViewScaleGestureDetector extends ScaleGestureDetector
{
	public FolioViewScaleGestureDetector(Context context, FolioViewGestureListener gestureListener)
	{
		super(context, gestureListener);
		// A double tap followed by a drag would otherwise start a scale, while double taps belong
		// to the gesture detector.
		setQuickScaleEnabled(false);
	}
}
