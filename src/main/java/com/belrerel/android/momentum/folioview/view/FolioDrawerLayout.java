/*
 * Drawer layout that takes touches only while the left drawer is visible or when a gesture starts
 * within SWIPE_OPEN_THRESHOLD pixels of the screen's left edge; otherwise it returns false so
 * views beneath get the events. It forwards openDrawer to a DpsDrawerListener, so
 * setDrawerListener must receive one before openDrawer is called. It always measures at exactly
 * the size the parent gives.
 */
package com.belrerel.android.momentum.folioview.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.R;

public class FolioDrawerLayout extends DrawerLayout
{
	/**
	 * A dimension resource rounded to whole pixels and read once, through the application context,
	 * when the class loads; for example, 20.4 becomes 20.
	 */
	private static final int    SWIPE_OPEN_THRESHOLD = Math.round( MainApplication.getAppContext().getResources().getDimension( R.dimen.swipe_open_threshold ) );

	private DpsDrawerListener _drawerListener = null;
	private boolean _forceConsumeGesture = false;

	public FolioDrawerLayout( Context context, AttributeSet attributeSet )
	{
		super( context, attributeSet );
	}

	@Override
	public void openDrawer( int gravity )
	{
		super.openDrawer( gravity );

		// Called after the base class has started opening, so the listener learns of the opening
		// as it is requested.
		this._drawerListener.onDrawerOpening( gravity );
	}

	@Override
	public void setDrawerListener( DrawerListener listener )
	{
		super.setDrawerListener( listener );
		// Any listener that is not a DpsDrawerListener fails this cast.
		_drawerListener = (DpsDrawerListener)listener;
	}

	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		// Raw x is relative to the screen, so the threshold is measured from the screen edge
		// wherever the layout sits; for example, a down at raw x 10 with a threshold of 20 sets
		// the flag.
		if( event.getAction() == MotionEvent.ACTION_DOWN && event.getRawX() < SWIPE_OPEN_THRESHOLD) {
			this._forceConsumeGesture = true;
		}
		if( this._forceConsumeGesture || this.isDrawerVisible( Gravity.LEFT ) ) {
			// The flag stays set through the move events and clears on up or cancel, so a whole
			// edge swipe reaches the base class even before the drawer becomes visible.
			this._forceConsumeGesture = ( event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL );
			super.onTouchEvent( event );

			// Returns true regardless of the base result, so this view keeps receiving the rest of
			// the gesture.
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public boolean onInterceptTouchEvent( MotionEvent event )
	{
		// - If the drawer is not open, we tell them we ain't intercepting...and we don't.
		if( this.isDrawerVisible( Gravity.LEFT ) ) {
			return super.onInterceptTouchEvent( event );
		}

		return false;
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		// The base DrawerLayout requires exact measure specs, so any parent mode is turned into
		// EXACTLY at the given size.
		super.onMeasure(
				MeasureSpec.makeMeasureSpec( MeasureSpec.getSize( widthMeasureSpec ), MeasureSpec.EXACTLY ),
				MeasureSpec.makeMeasureSpec( MeasureSpec.getSize( heightMeasureSpec ), MeasureSpec.EXACTLY )
		);
	}

	public static abstract class DpsDrawerListener extends SimpleDrawerListener
	{
		/**
		 * Called from openDrawer; unlike the empty SimpleDrawerListener callbacks, every subclass
		 * must implement it.
		 */
		public abstract void onDrawerOpening( int gravity );
	}
}
