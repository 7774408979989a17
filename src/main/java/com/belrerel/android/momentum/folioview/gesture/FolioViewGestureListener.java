package com.belrerel.android.momentum.folioview.gesture;

import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The one listener of the central gesture detector. Events arrive in screen coordinates; each
 * gesture is handed to the views under its first touch, from the root set by setRoot down.
 *
 * - A down goes to every view under the touch that implements HasOnGestureListener, the deepest
 *   first. The deepest one that returns true claims the gesture; views below it drop out, and the
 *   claiming view and the views above it receive the rest of the gesture.
 * - A scroll is offered to those views the deepest first: each may narrow it (allowScroll), says
 *   how much of it it can take (canScroll) and takes it (doScroll); what is left goes on up. Once a
 *   view has taken some, only the part along the gesture's main direction (across or down, as
 *   it first moved) goes on.
 * - Flings and tap-ups go up until a view takes them; ups go to all of them.
 * - Single and double taps go up through the views that implement HasOnDoubleTapListener; a tap
 *   none of them takes goes to the listener set with setUnhandledOnDoubleTapListener. A single tap
 *   whose tap-up a view took goes nowhere.
 * - A pinch goes to the deepest view under its focus that implements
 *   ScaleGestureDetector.OnScaleGestureListener and accepts it in onScaleBegin.
 *
 * A view that is not visible is passed over, unless it is a VisibilityOverrider acting visible.
 */
@Singleton
public class FolioViewGestureListener extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener
{
	private View _root = null;
	private GestureDetector.OnDoubleTapListener _unhandledOnDoubleTapListener = null;

	/** The views receiving the current gesture, the deepest first. */
	private final List<View> _gestureViews = new ArrayList<View>();
	private ScaleGestureDetector.OnScaleGestureListener _scaleListener = null;

	/** Parts of a pixel of scroll not handed out yet. */
	private float _scrollRemainderX = 0.0f;
	private float _scrollRemainderY = 0.0f;
	/** Whether the current gesture first moved mostly across; null until it moves. */
	private Boolean _gestureIsHorizontal = null;
	/** Whether a view took the current gesture's tap-up: a tap a view acted on is no other view's tap. */
	private boolean _tapUpTaken = false;

	@Inject
	public FolioViewGestureListener()
	{
	}

	/**
	 * Sets the view whose hierarchy receives the gestures.
	 */
	public void setRoot(View root)
	{
		_root = root;
		_gestureViews.clear();
		_scaleListener = null;
	}

	/**
	 * Sets the listener for the taps no view takes.
	 */
	public void setUnhandledOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener)
	{
		_unhandledOnDoubleTapListener = listener;
	}

	// Gestures

	@Override
	public boolean onDown(MotionEvent e)
	{
		_scrollRemainderX = 0.0f;
		_scrollRemainderY = 0.0f;
		_gestureIsHorizontal = null;
		_tapUpTaken = false;

		List<View> views = new ArrayList<View>();
		collectViewsAt(e.getX(), e.getY(), HasOnGestureListener.class, views);

		// Every view gets the down; the deepest that claims it decides where the gesture starts.
		int claimIndex = -1;
		for (int i = 0; i < views.size(); i++)
		{
			OnGestureListener listener = ((HasOnGestureListener) views.get(i)).getOnGestureListener();
			if (listener != null && listener.onDown(e) && claimIndex < 0)
			{
				claimIndex = i;
			}
		}

		_gestureViews.clear();
		if (claimIndex >= 0)
		{
			_gestureViews.addAll(views.subList(claimIndex, views.size()));
		}
		DpsLog.v(DpsLogCategory.GESTURE, "onDown: %d of %d views take the gesture", _gestureViews.size(), views.size());
		return claimIndex >= 0;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		_scrollRemainderX += distanceX;
		_scrollRemainderY += distanceY;
		int x = (int) _scrollRemainderX;
		int y = (int) _scrollRemainderY;
		_scrollRemainderX -= x;
		_scrollRemainderY -= y;
		if (_gestureIsHorizontal == null && (x != 0 || y != 0))
		{
			_gestureIsHorizontal = Math.abs(x) >= Math.abs(y);
		}

		OnGestureListener.Vector2D remaining = new OnGestureListener.Vector2D(x, y);
		boolean scrolled = false;
		for (OnGestureListener listener : getGestureListeners())
		{
			if (remaining.x == 0 && remaining.y == 0)
			{
				break;
			}
			OnGestureListener.Vector2D allowed = listener.allowScroll(new OnGestureListener.Vector2D(remaining));
			if (allowed == null)
			{
				continue;
			}
			OnGestureListener.ScrollDescriptor descriptor = listener.canScroll(allowed);
			if (descriptor == null)
			{
				continue;
			}
			OnGestureListener.Vector2D done = listener.doScroll(allowed, descriptor.consumed, descriptor);
			if (done != null)
			{
				remaining.x -= done.x;
				remaining.y -= done.y;
				if (done.x != 0 || done.y != 0)
				{
					scrolled = true;
					// A page moving down does not also move its folio across, and so on.
					if (_gestureIsHorizontal)
					{
						remaining.y = 0;
					}
					else
					{
						remaining.x = 0;
					}
				}
			}
		}
		return scrolled;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		for (OnGestureListener listener : getGestureListeners())
		{
			if (listener.onFling(e1, e2, velocityX, velocityY))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Called by the gesture detector on every up, after any fling.
	 */
	public boolean onUp(MotionEvent e)
	{
		boolean handled = false;
		for (OnGestureListener listener : getGestureListeners())
		{
			handled |= listener.onUp(e);
		}
		return handled;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		for (OnGestureListener listener : getGestureListeners())
		{
			if (listener.onSingleTapUp(e))
			{
				_tapUpTaken = true;
				return true;
			}
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
		for (OnGestureListener listener : getGestureListeners())
		{
			listener.onShowPress(e);
		}
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
		for (OnGestureListener listener : getGestureListeners())
		{
			listener.onLongPress(e);
		}
	}

	// Taps

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		if (_tapUpTaken)
		{
			return true;
		}
		for (GestureDetector.OnDoubleTapListener listener : getDoubleTapListeners())
		{
			if (listener.onSingleTapConfirmed(e))
			{
				return true;
			}
		}
		return _unhandledOnDoubleTapListener != null && _unhandledOnDoubleTapListener.onSingleTapConfirmed(e);
	}

	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		for (GestureDetector.OnDoubleTapListener listener : getDoubleTapListeners())
		{
			if (listener.onDoubleTap(e))
			{
				return true;
			}
		}
		return _unhandledOnDoubleTapListener != null && _unhandledOnDoubleTapListener.onDoubleTap(e);
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e)
	{
		for (GestureDetector.OnDoubleTapListener listener : getDoubleTapListeners())
		{
			if (listener.onDoubleTapEvent(e))
			{
				return true;
			}
		}
		return _unhandledOnDoubleTapListener != null && _unhandledOnDoubleTapListener.onDoubleTapEvent(e);
	}

	// Pinches

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector)
	{
		_scaleListener = null;
		List<View> views = new ArrayList<View>();
		collectViewsAt(detector.getFocusX(), detector.getFocusY(), ScaleGestureDetector.OnScaleGestureListener.class, views);
		for (View view : views)
		{
			ScaleGestureDetector.OnScaleGestureListener listener = (ScaleGestureDetector.OnScaleGestureListener) view;
			if (listener.onScaleBegin(detector))
			{
				_scaleListener = listener;
				break;
			}
		}
		return _scaleListener != null;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector)
	{
		return _scaleListener != null && _scaleListener.onScale(detector);
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector)
	{
		if (_scaleListener != null)
		{
			_scaleListener.onScaleEnd(detector);
			_scaleListener = null;
		}
	}

	// Views

	private List<OnGestureListener> getGestureListeners()
	{
		List<OnGestureListener> listeners = new ArrayList<OnGestureListener>();
		for (View view : _gestureViews)
		{
			OnGestureListener listener = ((HasOnGestureListener) view).getOnGestureListener();
			if (listener != null)
			{
				listeners.add(listener);
			}
		}
		return listeners;
	}

	private List<GestureDetector.OnDoubleTapListener> getDoubleTapListeners()
	{
		List<GestureDetector.OnDoubleTapListener> listeners = new ArrayList<GestureDetector.OnDoubleTapListener>();
		for (View view : _gestureViews)
		{
			if (view instanceof HasOnDoubleTapListener)
			{
				GestureDetector.OnDoubleTapListener listener = ((HasOnDoubleTapListener) view).getOnDoubleTapListener();
				if (listener != null)
				{
					listeners.add(listener);
				}
			}
		}
		return listeners;
	}

	/**
	 * Collects the views of the given type under the screen point, the deepest first.
	 */
	private void collectViewsAt(float screenX, float screenY, Class<?> type, List<View> views)
	{
		if (_root == null || !isActingVisible(_root))
		{
			return;
		}
		int[] location = new int[2];
		_root.getLocationOnScreen(location);
		float x = screenX - location[0];
		float y = screenY - location[1];
		if (x >= 0 && y >= 0 && x < _root.getWidth() && y < _root.getHeight())
		{
			collectViewsAt(_root, x, y, type, views);
		}
	}

	/**
	 * The point is in the view's own coordinates and within it. Children are tried from the top
	 * down; the first whose part of the hierarchy holds a view of the type is followed.
	 */
	private boolean collectViewsAt(View view, float x, float y, Class<?> type, List<View> views)
	{
		boolean found = false;
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			float[] point = new float[2];
			for (int i = group.getChildCount() - 1; i >= 0 && !found; i--)
			{
				View child = group.getChildAt(i);
				if (!isActingVisible(child))
				{
					continue;
				}
				point[0] = x + group.getScrollX() - child.getLeft();
				point[1] = y + group.getScrollY() - child.getTop();
				Matrix matrix = child.getMatrix();
				if (!matrix.isIdentity())
				{
					Matrix inverse = new Matrix();
					matrix.invert(inverse);
					inverse.mapPoints(point);
				}
				if (point[0] >= 0 && point[1] >= 0 && point[0] < child.getWidth() && point[1] < child.getHeight())
				{
					found = collectViewsAt(child, point[0], point[1], type, views);
				}
			}
		}
		if (type.isInstance(view))
		{
			views.add(view);
			found = true;
		}
		return found;
	}

	private static boolean isActingVisible(View view)
	{
		return view.getVisibility() == View.VISIBLE
				|| (view instanceof VisibilityOverrider && ((VisibilityOverrider) view).actingVisible());
	}
}
