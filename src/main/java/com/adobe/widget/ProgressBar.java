package com.adobe.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.belrerel.android.momentum.R;

/**
 * The viewer's progress bar: the platform progress bar, styled through the theme attribute
 * {@code progressBarStyle} (the platform's progress bar style when the theme does not set it), that
 * also takes the app's own {@code ProgressBar} attributes (max, progress, secondaryProgress,
 * indeterminate, indeterminateOnly, the drawables, the size limits and the interpolator).
 * <p/>
 * indeterminateDuration, indeterminateBehavior and mirrorForRtl have no public setter on the
 * platform bar; they take effect through their {@code android:} attributes only.
 */
public class ProgressBar extends android.widget.ProgressBar {

	/**
	 * When true the bar stays indeterminate whatever it is told.
	 */
	private boolean _indeterminateOnly = false;

	public ProgressBar(Context context) {
		this(context, null);
	}

	public ProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, getDefaultStyleAttribute(context));
	}

	public ProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressBar, defStyleAttr, 0);
		try {
			if (a.hasValue(R.styleable.ProgressBar_progressDrawable)) {
				setProgressDrawable(a.getDrawable(R.styleable.ProgressBar_progressDrawable));
			}
			if (a.hasValue(R.styleable.ProgressBar_indeterminateDrawable)) {
				setIndeterminateDrawable(a.getDrawable(R.styleable.ProgressBar_indeterminateDrawable));
			}
			if (a.hasValue(R.styleable.ProgressBar_interpolator)) {
				setInterpolator(context, a.getResourceId(R.styleable.ProgressBar_interpolator, 0));
			}
			if (Build.VERSION.SDK_INT >= 29) {
				if (a.hasValue(R.styleable.ProgressBar_minWidth)) {
					setMinWidth(a.getDimensionPixelSize(R.styleable.ProgressBar_minWidth, 0));
				}
				if (a.hasValue(R.styleable.ProgressBar_maxWidth)) {
					setMaxWidth(a.getDimensionPixelSize(R.styleable.ProgressBar_maxWidth, 0));
				}
				if (a.hasValue(R.styleable.ProgressBar_minHeight)) {
					setMinHeight(a.getDimensionPixelSize(R.styleable.ProgressBar_minHeight, 0));
				}
				if (a.hasValue(R.styleable.ProgressBar_maxHeight)) {
					setMaxHeight(a.getDimensionPixelSize(R.styleable.ProgressBar_maxHeight, 0));
				}
			}

			setMax(a.getInt(R.styleable.ProgressBar_max, getMax()));
			setProgress(a.getInt(R.styleable.ProgressBar_progress, getProgress()));
			setSecondaryProgress(a.getInt(R.styleable.ProgressBar_secondaryProgress, getSecondaryProgress()));

			_indeterminateOnly = a.getBoolean(R.styleable.ProgressBar_indeterminateOnly, false);
			setIndeterminate(a.getBoolean(R.styleable.ProgressBar_indeterminate, isIndeterminate()));
		} finally {
			a.recycle();
		}
	}

	@Override
	public synchronized void setIndeterminate(boolean indeterminate) {
		super.setIndeterminate(indeterminate || _indeterminateOnly);
	}

	/**
	 * @return The app's progressBarStyle attribute when the theme sets it, the platform's
	 *     otherwise.
	 */
	private static int getDefaultStyleAttribute(Context context) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(R.attr.progressBarStyle, value, true)) {
			return R.attr.progressBarStyle;
		}
		return android.R.attr.progressBarStyle;
	}
}
