package com.belrerel.android.momentum.folioview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame of folio_view_layout that holds the folio's scroll view. The scroll view is built only
 * once the size of this frame is known, so the size is passed on to a listener.
 */
public class FolioView extends FrameLayout
{
	/**
	 * Told each time the frame gets a new size.
	 */
	public interface OnSizeChangedListener
	{
		void onSizeChanged(int w, int h);
	}

	private OnSizeChangedListener _onSizeChangedListener = null;

	public FolioView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setOnSizeChangedListener(OnSizeChangedListener listener)
	{
		_onSizeChangedListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		if (_onSizeChangedListener != null)
		{
			_onSizeChangedListener.onSizeChanged(w, h);
		}
	}
}
