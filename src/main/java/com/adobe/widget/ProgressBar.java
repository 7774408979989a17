package com.adobe.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.belrerel.android.momentum.R;

/**
 * The viewer's progress bar: the platform progress bar that also takes the app's own {@code max}
 * attribute.
 */
public class ProgressBar extends android.widget.ProgressBar {

	public ProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressBar);
		setMax(a.getInt(R.styleable.ProgressBar_max, getMax()));
		a.recycle();
	}
}
