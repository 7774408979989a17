package com.belrerel.android.momentum.folioview.gesture;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The listener that is used to notify when gestures occur.
 * If you want to listen for all the different gestures then implement
 * this interface. If you only want to listen for a subset it might
 * be easier to extend {@link OnGestureListener.SimpleOnGestureListener}.
 *
 */
public interface OnGestureListener
{
	/**
	 * Point's x and y are public, mutable ints; the copy constructor makes a separate instance, so
	 * later changes to one vector do not reach the other.
	 */
	public class Vector2D extends Point
	{
		public Vector2D(int x, int y) {super(x, y);}
		public Vector2D(Vector2D v) {super(v.x, v.y);}
	}
	
	public class ScrollDescriptor
	{
		public Vector2D consumed;
		public Vector2D delta;
		
		/**
		 * Both vectors start at (0, 0) rather than null, so a new descriptor can be read without
		 * null checks.
		 */
		public ScrollDescriptor() {
			consumed = new Vector2D(0, 0);
			delta = new Vector2D(0, 0);
		}
	}
	
	ScrollDescriptor canScroll(Vector2D delta);
	Vector2D allowScroll(final Vector2D delta);
	/**
	 * The consumed vector and descriptor let an implementation compare the requested delta with
	 * what is already done and report how much it actually scrolled.
	 */
	Vector2D doScroll(Vector2D delta, Vector2D consumed, ScrollDescriptor descriptor);
	
	boolean onUp(MotionEvent e);
    boolean onDown(MotionEvent e);
    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
    void onLongPress(MotionEvent e);
    void onShowPress(MotionEvent e);
    boolean onSingleTapUp(MotionEvent e);
    void onCancel();
	
	/**
	 * Defaults for every callback: canScroll and doScroll return null, allowScroll passes the
	 * delta through unchanged, the event callbacks return false or do nothing. Subclasses override
	 * only the gestures they handle.
	 */
	public static class SimpleOnGestureListener implements OnGestureListener, GestureDetector.OnDoubleTapListener
	{
		/**
		 * Tries to find whatever scroll position is closest to encapsulating
		 * most of the requested scroll delta. This works hand-in-hand with
		 * {@link SimpleOnGestureListener#doScroll(OnGestureListener.Vector2D, OnGestureListener.Vector2D, OnGestureListener.ScrollDescriptor)}
		 * in order to determine how much of the requested scroll will be executed.
		 * 
		 * @param delta -> The desired scroll delta or rather the full desired scroll
		 * 
		 * @return The closest scroll that can be made to the intended scroll
		 */
		@Override
		public ScrollDescriptor canScroll(Vector2D delta) {return null;}
		
		/**
		 * Modifies the users intentions for scrolling and allows it to be
		 * used in a way better suited for the calling class. This method
		 * is intended to be used to modify scrolling based on the constraints
		 * of that controller. (such as allowable scrolling directions)
		 * 
		 * @param delta -> Full desired scroll delta
		 * 
		 * @return The scroll delta allowed to use with the method for
		 * 			adding
		 */
		@Override
		public Vector2D allowScroll(final Vector2D delta) {return delta;}
		
		/**
		 * This method does the actual scrolling and returns the actual amount
		 * scrolled, which can be used with the next calls to
		 * {@link SimpleOnGestureListener#canScroll(OnGestureListener.Vector2D)}.
		 * 
		 * @param delta -> The desired scroll distance
		 * @param consumed -> The amount of scroll that needs fulfilled
		 * 
		 * @return The delta that is actually scrolled
		 */
		@Override
		public Vector2D doScroll(Vector2D delta, Vector2D consumed, ScrollDescriptor descriptor) {return null;}
		
	    @Override
		public void onCancel() {}
	    
	    @Override
		public boolean onDown(MotionEvent e) {return false;}
	    
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {return false;}
	    
	    @Override
		public void onLongPress(MotionEvent e) {}
	    
	    @Override
		public void onShowPress(MotionEvent e) {}
	    
	    @Override
		public boolean onSingleTapUp(MotionEvent e) {return false;}

		@Override
		public boolean onUp(MotionEvent e) {return false;}

		/**
		 * Returning false from the double-tap listener callbacks reports the event as not
		 * consumed.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {return false;}

		@Override
		public boolean onDoubleTap(MotionEvent e) {return false;}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {return false;}
	}
}
