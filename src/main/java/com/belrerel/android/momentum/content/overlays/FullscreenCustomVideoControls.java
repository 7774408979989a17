package com.belrerel.android.momentum.content.overlays;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The video controls of FullscreenVideoActivity (layout article_video). They work as the inline
 * controls do; the activity switches their fullscreen button to its exit state.
 */
public class FullscreenCustomVideoControls extends CustomVideoControls
{
	public FullscreenCustomVideoControls(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
