package com.belrerel.android.momentum.folioview.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.content.IScalableContent;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.folioview.gesture.HasOnDoubleTapListener;
import com.belrerel.android.momentum.folioview.gesture.HasOnGestureListener;
import com.belrerel.android.momentum.folioview.gesture.OnGestureListener;
import com.belrerel.android.momentum.utils.factories.ScrollerFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Scrolls and scales one content view in two dimensions. The content is a grid of chunks (articles
 * of a folio, tiles of an article) given in unscaled units; its children are placed by their
 * RelativeLayout margins and sizes in those units and laid out at the current scale. Scroll
 * positions given to and reported by this view are unscaled as well.
 *
 * This view takes no touches itself: FolioViewGestureListener hands it scrolls, flings, taps and
 * pinches through getOnGestureListener, getOnDoubleTapListener and the scale callbacks. With a
 * snapping type, a released or flung scroll comes to rest on a chunk boundary along that axis,
 * as long as the content is not zoomed past its default scale.
 */
public class ScrollView2D extends ViewGroup implements HasOnGestureListener, HasOnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener
{
	public interface ScrollListener
	{
		/**
		 * @param scrollView the scroll view that moved
		 * @param l the new left edge of the viewport, unscaled
		 * @param t the new top edge of the viewport, unscaled
		 * @param oldl the previous left edge, unscaled
		 * @param oldt the previous top edge, unscaled
		 */
		void onScrollChanged(View scrollView, int l, int t, int oldl, int oldt);
	}

	/**
	 * The axis along which a scroll comes to rest on chunk boundaries.
	 */
	public enum SnappingType
	{
		NONE,
		HORIZONTAL_ONLY,
		VERTICAL_ONLY
	}

	/**
	 * Whether a fling that reaches the end of the content may run past it and spring back.
	 */
	public enum OverscrollType
	{
		NONE,
		BOUNCE
	}

	/**
	 * An edge of the viewport, for getChunkIndex.
	 */
	public enum ViewportRegion
	{
		LEFT,
		RIGHT,
		TOP,
		BOTTOM
	}

	/**
	 * Taps on this view. A listener that returns false leaves the tap to this view and then to the
	 * views around it.
	 */
	public interface ScrollView2DGestureListener
	{
		boolean onSingleTapConfirmed(MotionEvent e);

		boolean onDoubleTap(MotionEvent e);
	}

	/** Without scaling limits, the content zooms up to this many times its default scale. */
	private static final float DEFAULT_MAX_SCALE_FACTOR = 3.0f;
	/** A double tap on unzoomed content zooms to this many times its default scale. */
	private static final float DOUBLE_TAP_SCALE_FACTOR = 2.0f;
	/** A pinch that ends this close to the default scale returns to it exactly. */
	private static final float DEFAULT_SCALE_TOLERANCE = 0.02f;
	private static final int SNAP_DURATION_MS = 300;
	/** How far a bouncing fling may run past the end, as a share of the viewport. */
	private static final float BOUNCE_SHARE = 0.1f;

	@Inject
	ScrollerFactory _scrollerFactory;

	private final ContentView _contentView;
	private final OverScroller _scroller;
	private final List<ScrollListener> _scrollListeners = new ArrayList<ScrollListener>();
	private final ScrollGestureListener _onGestureListener = new ScrollGestureListener();
	private ScrollView2DGestureListener _gestureListener = null;

	// Content, in unscaled units
	private SnappingType _snappingType = SnappingType.NONE;
	private int _chunkWidth = 0;
	private int _chunkHeight = 0;
	private float _horizontalChunks = 1.0f;
	private float _verticalChunks = 1.0f;

	// Scale
	private float _scale = 1.0f;
	private float _defaultScale = 1.0f;
	private float _minScale = 1.0f;
	private float _maxScale = DEFAULT_MAX_SCALE_FACTOR;
	/** Set once setScalingLimits is called; until then the limits follow the default scale. */
	private boolean _hasScalingLimits = false;
	/** The viewport given with the scale, used for the size until this view is laid out. */
	private final Rect _givenViewport = new Rect();
	private float _lastFocusX = 0.0f;
	private float _lastFocusY = 0.0f;

	// Behaviour
	private boolean _scrollingEnabled = true;
	private boolean _scalingEnabled = true;
	private boolean _doubletapEnabled = true;
	private OverscrollType _horizontalOverscrollType = OverscrollType.BOUNCE;
	private OverscrollType _verticalOverscrollType = OverscrollType.BOUNCE;

	// Gesture state
	private boolean _scrolledThisGesture = false;
	private boolean _flingStarted = false;
	/** Whether the current gesture runs mostly across; null until it first moves. */
	private Boolean _gestureIsHorizontal = null;

	// The last position reported to the scroll listeners, unscaled
	private int _reportedX = 0;
	private int _reportedY = 0;

	public ScrollView2D(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_scroller = _scrollerFactory.createOverScroller(context);
		_contentView = new ContentView(context);
		super.addView(_contentView, -1, generateDefaultLayoutParams());
		// Scroll bars are drawn by this view itself.
		setWillNotDraw(false);
	}

	// Listeners

	public void addScrollListener(ScrollListener listener)
	{
		_scrollListeners.add(listener);
	}

	public void setGestureListener(ScrollView2DGestureListener gestureListener)
	{
		_gestureListener = gestureListener;
	}

	@Override
	public OnGestureListener getOnGestureListener()
	{
		return _onGestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
	{
		return _onGestureListener;
	}

	// Content

	/**
	 * The view that holds the scrolled children; views added to this scroll view go into it.
	 */
	public ViewGroup getContentView()
	{
		return _contentView;
	}

	@Override
	public void addView(View child, int index, LayoutParams params)
	{
		_contentView.addView(child, index, params);
	}

	@Override
	public void removeView(View view)
	{
		_contentView.removeView(view);
	}

	/**
	 * Sets the size of the content as a number of chunks of the given size, in unscaled units. A
	 * fractional count ends the content with a part of a chunk.
	 */
	public void setDimensionsOfScrollableContent(SnappingType snappingType, int chunkWidth, float horizontalChunks, int chunkHeight, float verticalChunks)
	{
		_snappingType = snappingType;
		_chunkWidth = chunkWidth;
		_horizontalChunks = horizontalChunks;
		_chunkHeight = chunkHeight;
		_verticalChunks = verticalChunks;
		requestLayout();
		setScrollPosition(getScrollX(), getScrollY());
	}

	/**
	 * @return the index of the chunk at the given edge of the viewport, within the chunks there are
	 */
	public int getChunkIndex(ViewportRegion region)
	{
		int index;
		switch (region)
		{
			case LEFT:
				// A pixel of tolerance, so a position rounded onto a boundary counts as its chunk.
				index = chunkAt(getScrollX() + 1, _chunkWidth, _horizontalChunks);
				break;
			case RIGHT:
				index = Math.max(chunkAt(getScrollX() + getViewportWidth() - 1, _chunkWidth, _horizontalChunks), getChunkIndex(ViewportRegion.LEFT));
				break;
			case TOP:
				index = chunkAt(getScrollY() + 1, _chunkHeight, _verticalChunks);
				break;
			case BOTTOM:
				index = Math.max(chunkAt(getScrollY() + getViewportHeight() - 1, _chunkHeight, _verticalChunks), getChunkIndex(ViewportRegion.TOP));
				break;
			default:
				throw new IllegalArgumentException("Unhandled region " + region);
		}
		return index;
	}

	private int chunkAt(int scaledPosition, int chunkSize, float chunks)
	{
		if (chunkSize <= 0)
		{
			return 0;
		}
		int index = (int) Math.floor(scaledPosition / (chunkSize * _scale));
		return Math.max(0, Math.min(index, getChunkCount(chunks) - 1));
	}

	private static int getChunkCount(float chunks)
	{
		return Math.max(1, (int) Math.ceil(chunks));
	}

	// Behaviour

	public void setScrollingEnabled(boolean scrollingEnabled)
	{
		_scrollingEnabled = scrollingEnabled;
	}

	public void setScalingEnabled(boolean scalingEnabled)
	{
		_scalingEnabled = scalingEnabled;
	}

	public void setDoubletapEnabled(boolean doubletapEnabled)
	{
		_doubletapEnabled = doubletapEnabled;
	}

	public void setHorizontalOverscrollType(OverscrollType overscrollType)
	{
		_horizontalOverscrollType = overscrollType;
	}

	public void setVerticalOverscrollType(OverscrollType overscrollType)
	{
		_verticalOverscrollType = overscrollType;
	}

	// Scrolling

	/**
	 * Scrolls to the given unscaled position, taken at the current scale.
	 */
	public void scrollToScaledPosition(int x, int y)
	{
		setScrollPosition(Math.round(x * _scale), Math.round(y * _scale));
	}

	/**
	 * Ends a running scroll animation at once, at the position it was heading for.
	 */
	public void finishAnimation()
	{
		if (!_scroller.isFinished())
		{
			_scroller.abortAnimation();
			setScrollPosition(_scroller.getFinalX(), _scroller.getFinalY());
			onScrollSettled();
		}
	}

	@Override
	public void computeScroll()
	{
		if (_scroller.computeScrollOffset())
		{
			// A bouncing fling may run past the ends, so the position is not clamped here.
			super.scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
			if (_scroller.isFinished())
			{
				onScrollSettled();
			}
			else
			{
				postInvalidateOnAnimation();
			}
		}
	}

	/**
	 * Scrolls to the given position in scaled pixels, kept within the content.
	 */
	private void setScrollPosition(int x, int y)
	{
		super.scrollTo(clamp(x, 0, getMaxScrollX()), clamp(y, 0, getMaxScrollY()));
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		awakenScrollBars();
		reportScrollPosition();
	}

	/**
	 * Tells the listeners the unscaled position, when it is not the one they were told last.
	 */
	private void reportScrollPosition()
	{
		int x = Math.round(getScrollX() / _scale);
		int y = Math.round(getScrollY() / _scale);
		if (x != _reportedX || y != _reportedY)
		{
			int oldX = _reportedX;
			int oldY = _reportedY;
			_reportedX = x;
			_reportedY = y;
			for (ScrollListener listener : new ArrayList<ScrollListener>(_scrollListeners))
			{
				listener.onScrollChanged(this, x, y, oldX, oldY);
			}
		}
	}

	/**
	 * Called when the content comes to rest. Zoomed content is told the part now shown.
	 */
	private void onScrollSettled()
	{
		if (isZoomed())
		{
			Rect viewport = getVisibleContentRect();
			for (int i = 0; i < _contentView.getChildCount(); i++)
			{
				View child = _contentView.getChildAt(i);
				if (child instanceof IScalableContent)
				{
					((IScalableContent) child).setViewportWhenScaled(viewport, false);
				}
			}
		}
	}

	/**
	 * Brings the content to rest: on the nearest chunk boundary when snapping, where it is
	 * otherwise.
	 */
	private void settle(boolean animated)
	{
		if (isSnapping())
		{
			int targetX = getScrollX();
			int targetY = getScrollY();
			if (_snappingType == SnappingType.HORIZONTAL_ONLY)
			{
				targetX = getSnapPosition(Math.round(getScrollX() / (_chunkWidth * _scale)), _chunkWidth, _horizontalChunks, getMaxScrollX());
			}
			else
			{
				targetY = getSnapPosition(Math.round(getScrollY() / (_chunkHeight * _scale)), _chunkHeight, _verticalChunks, getMaxScrollY());
			}
			if (targetX != getScrollX() || targetY != getScrollY())
			{
				if (animated)
				{
					animateTo(targetX, targetY);
					return;
				}
				setScrollPosition(targetX, targetY);
			}
		}
		onScrollSettled();
	}

	/**
	 * Starts the motion that follows a fling with the given scroll velocity (the opposite of the
	 * finger's). Snapping content moves one chunk in the fling's direction.
	 *
	 * @return false when the content cannot move that way, so the fling is left to others
	 */
	private boolean fling(float velocityX, float velocityY)
	{
		if (isSnapping())
		{
			int targetX = getScrollX();
			int targetY = getScrollY();
			if (_snappingType == SnappingType.HORIZONTAL_ONLY)
			{
				targetX = getFlingSnapPosition(getScrollX(), velocityX, _chunkWidth, _horizontalChunks, getMaxScrollX());
			}
			else
			{
				targetY = getFlingSnapPosition(getScrollY(), velocityY, _chunkHeight, _verticalChunks, getMaxScrollY());
			}
			if (targetX == getScrollX() && targetY == getScrollY())
			{
				return false;
			}
			animateTo(targetX, targetY);
		}
		else
		{
			boolean canMoveX = (velocityX > 0 && getScrollX() < getMaxScrollX()) || (velocityX < 0 && getScrollX() > 0);
			boolean canMoveY = (velocityY > 0 && getScrollY() < getMaxScrollY()) || (velocityY < 0 && getScrollY() > 0);
			if (!canMoveX && !canMoveY)
			{
				return false;
			}
			int overX = _horizontalOverscrollType == OverscrollType.NONE ? 0 : Math.round(getViewportWidth() * BOUNCE_SHARE);
			int overY = _verticalOverscrollType == OverscrollType.NONE ? 0 : Math.round(getViewportHeight() * BOUNCE_SHARE);
			_scroller.fling(getScrollX(), getScrollY(), Math.round(velocityX), Math.round(velocityY),
					0, getMaxScrollX(), 0, getMaxScrollY(), overX, overY);
			postInvalidateOnAnimation();
		}
		return true;
	}

	private int getFlingSnapPosition(int position, float velocity, int chunkSize, float chunks, int maxScroll)
	{
		float scaledChunk = chunkSize * _scale;
		int index;
		if (velocity > 0)
		{
			// The next boundary past the position; a pixel of tolerance for rounded positions.
			index = (int) Math.floor((position + 1) / scaledChunk) + 1;
		}
		else if (velocity < 0)
		{
			index = (int) Math.ceil((position - 1) / scaledChunk) - 1;
		}
		else
		{
			index = Math.round(position / scaledChunk);
		}
		return getSnapPosition(index, chunkSize, chunks, maxScroll);
	}

	private int getSnapPosition(int index, int chunkSize, float chunks, int maxScroll)
	{
		int chunk = clamp(index, 0, getChunkCount(chunks) - 1);
		return clamp(Math.round(chunk * chunkSize * _scale), 0, maxScroll);
	}

	private void animateTo(int x, int y)
	{
		_scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY(), SNAP_DURATION_MS);
		postInvalidateOnAnimation();
	}

	private boolean isSnapping()
	{
		if (_snappingType == SnappingType.HORIZONTAL_ONLY)
		{
			return _chunkWidth > 0 && !isZoomed();
		}
		if (_snappingType == SnappingType.VERTICAL_ONLY)
		{
			return _chunkHeight > 0 && !isZoomed();
		}
		return false;
	}

	// Scaling

	/**
	 * Sets the default scale and the current scale. The viewport is the visible part of the
	 * content at that scale; it stands in for this view's size until it is laid out. Without
	 * scaling limits, the content may then zoom from the default scale up to a few times it.
	 *
	 * @param force passed on to scalable children: apply even an unchanged scale
	 */
	public void setScalingFactor(float defaultScale, float scale, Rect viewport, boolean force)
	{
		_defaultScale = defaultScale;
		if (!_hasScalingLimits)
		{
			_minScale = defaultScale;
			_maxScale = defaultScale * DEFAULT_MAX_SCALE_FACTOR;
		}
		if (viewport != null)
		{
			_givenViewport.set(viewport);
		}
		applyScale(scale, 0, 0, 0, 0);
		notifyScalableChildren(force);
	}

	/**
	 * Sets how far the content may be zoomed out and in, and the default scale.
	 *
	 * @param resetScale whether the content goes to the default scale now
	 */
	public void setScalingLimits(float minScale, float maxScale, float defaultScale, boolean resetScale)
	{
		_hasScalingLimits = true;
		_minScale = minScale;
		_maxScale = maxScale;
		_defaultScale = defaultScale;
		if (resetScale)
		{
			applyScale(defaultScale, 0, 0, 0, 0);
			notifyScalableChildren(true);
		}
	}

	/**
	 * Returns the content to its default scale around the middle of the viewport, at rest.
	 */
	public void setScaleToDefault()
	{
		if (_scale != _defaultScale)
		{
			_scroller.forceFinished(true);
			float centerX = getViewportWidth() / 2.0f;
			float centerY = getViewportHeight() / 2.0f;
			applyScale(_defaultScale, centerX, centerY, centerX, centerY);
			notifyScalableChildren(false);
			settle(false);
		}
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector)
	{
		if (!_scalingEnabled)
		{
			return false;
		}
		_scroller.forceFinished(true);
		_lastFocusX = toLocalX(detector.getFocusX());
		_lastFocusY = toLocalY(detector.getFocusY());
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector)
	{
		float scale = Math.max(_minScale, Math.min(_maxScale, _scale * detector.getScaleFactor()));
		float focusX = toLocalX(detector.getFocusX());
		float focusY = toLocalY(detector.getFocusY());
		// The content under the fingers follows them while it grows or shrinks.
		applyScale(scale, _lastFocusX, _lastFocusY, focusX, focusY);
		_lastFocusX = focusX;
		_lastFocusY = focusY;
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector)
	{
		if (Math.abs(_scale - _defaultScale) < _defaultScale * DEFAULT_SCALE_TOLERANCE)
		{
			applyScale(_defaultScale, _lastFocusX, _lastFocusY, _lastFocusX, _lastFocusY);
		}
		notifyScalableChildren(false);
		settle(true);
	}

	/**
	 * Changes the scale, moving the content point under the old focus (in view coordinates) to the
	 * new focus.
	 */
	private void applyScale(float scale, float oldFocusX, float oldFocusY, float focusX, float focusY)
	{
		float ratio = scale / _scale;
		int x = Math.round((getScrollX() + oldFocusX) * ratio - focusX);
		int y = Math.round((getScrollY() + oldFocusY) * ratio - focusY);
		_scale = scale;
		requestLayout();
		_contentView.requestLayout();
		setScrollPosition(x, y);
		// The unscaled position may change while the scaled one does not.
		reportScrollPosition();
	}

	private void notifyScalableChildren(boolean force)
	{
		Rect viewport = getVisibleContentRect();
		for (int i = 0; i < _contentView.getChildCount(); i++)
		{
			View child = _contentView.getChildAt(i);
			if (child instanceof IScalableContent)
			{
				((IScalableContent) child).setScalingFactor(_defaultScale, _scale, viewport, force);
			}
		}
	}

	private boolean isZoomed()
	{
		return _scale > _defaultScale;
	}

	/**
	 * @return the visible part of the content, in the content view's coordinates
	 */
	private Rect getVisibleContentRect()
	{
		return new Rect(getScrollX(), getScrollY(), getScrollX() + getViewportWidth(), getScrollY() + getViewportHeight());
	}

	private float toLocalX(float screenX)
	{
		int[] location = new int[2];
		getLocationOnScreen(location);
		return screenX - location[0];
	}

	private float toLocalY(float screenY)
	{
		int[] location = new int[2];
		getLocationOnScreen(location);
		return screenY - location[1];
	}

	// Sizes

	private int getViewportWidth()
	{
		return getWidth() > 0 ? getWidth() : _givenViewport.width();
	}

	private int getViewportHeight()
	{
		return getHeight() > 0 ? getHeight() : _givenViewport.height();
	}

	private int getScaledContentWidth()
	{
		return Math.round(_chunkWidth * _horizontalChunks * _scale);
	}

	private int getScaledContentHeight()
	{
		return Math.round(_chunkHeight * _verticalChunks * _scale);
	}

	private int getMaxScrollX()
	{
		return Math.max(0, getScaledContentWidth() - getViewportWidth());
	}

	private int getMaxScrollY()
	{
		return Math.max(0, getScaledContentHeight() - getViewportHeight());
	}

	private static int clamp(int value, int min, int max)
	{
		return Math.max(min, Math.min(max, value));
	}

	@Override
	protected int computeHorizontalScrollRange()
	{
		return getScaledContentWidth();
	}

	@Override
	protected int computeVerticalScrollRange()
	{
		return getScaledContentHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		_contentView.measure(MeasureSpec.makeMeasureSpec(getScaledContentWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getScaledContentHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		_contentView.layout(0, 0, _contentView.getMeasuredWidth(), _contentView.getMeasuredHeight());
		// Now that the viewport size is known, the position is kept within the content.
		if (_scroller.isFinished())
		{
			setScrollPosition(getScrollX(), getScrollY());
		}
	}

	/**
	 * Scrolls, flings and taps handed over by FolioViewGestureListener.
	 */
	private class ScrollGestureListener extends OnGestureListener.SimpleOnGestureListener
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			// A moving content is caught where it is.
			_scroller.forceFinished(true);
			_scrolledThisGesture = false;
			_flingStarted = false;
			_gestureIsHorizontal = null;
			return true;
		}

		@Override
		public OnGestureListener.Vector2D allowScroll(final OnGestureListener.Vector2D delta)
		{
			if (_gestureIsHorizontal == null && (delta.x != 0 || delta.y != 0))
			{
				_gestureIsHorizontal = Math.abs(delta.x) >= Math.abs(delta.y);
			}
			// Unzoomed snapping content moves along its snapping axis only, and only with gestures
			// that start out along that axis, so a page and its folio do not move together.
			if (isSnapping())
			{
				boolean horizontal = _snappingType == SnappingType.HORIZONTAL_ONLY;
				if (_gestureIsHorizontal != null && _gestureIsHorizontal != horizontal)
				{
					return new OnGestureListener.Vector2D(0, 0);
				}
				return horizontal ? new OnGestureListener.Vector2D(delta.x, 0) : new OnGestureListener.Vector2D(0, delta.y);
			}
			return delta;
		}

		@Override
		public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D delta)
		{
			if (!_scrollingEnabled)
			{
				return null;
			}
			int x = clamp(getScrollX() + delta.x, 0, getMaxScrollX()) - getScrollX();
			int y = clamp(getScrollY() + delta.y, 0, getMaxScrollY()) - getScrollY();
			if (x == 0 && y == 0)
			{
				return null;
			}
			OnGestureListener.ScrollDescriptor descriptor = new OnGestureListener.ScrollDescriptor();
			descriptor.delta = new OnGestureListener.Vector2D(x, y);
			descriptor.consumed = new OnGestureListener.Vector2D(x, y);
			return descriptor;
		}

		@Override
		public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D delta, OnGestureListener.Vector2D consumed, OnGestureListener.ScrollDescriptor descriptor)
		{
			OnGestureListener.Vector2D move = descriptor != null ? descriptor.delta : delta;
			int oldX = getScrollX();
			int oldY = getScrollY();
			setScrollPosition(oldX + move.x, oldY + move.y);
			OnGestureListener.Vector2D scrolled = new OnGestureListener.Vector2D(getScrollX() - oldX, getScrollY() - oldY);
			if (scrolled.x != 0 || scrolled.y != 0)
			{
				_scrolledThisGesture = true;
			}
			return scrolled;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			// Only the view that moved with this gesture takes its fling.
			if (!_scrolledThisGesture || !_scrollingEnabled)
			{
				return false;
			}
			_flingStarted = fling(-velocityX, -velocityY);
			return _flingStarted;
		}

		@Override
		public boolean onUp(MotionEvent e)
		{
			if (!_flingStarted && _scroller.isFinished())
			{
				settle(true);
			}
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			return _gestureListener != null && _gestureListener.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			if (_gestureListener != null && _gestureListener.onDoubleTap(e))
			{
				return true;
			}
			if (_doubletapEnabled && _scalingEnabled)
			{
				// Zoomed content goes back to its default scale; unzoomed content zooms in on the
				// tapped point.
				_scroller.forceFinished(true);
				if (isZoomed())
				{
					setScaleToDefault();
				}
				else
				{
					float x = toLocalX(e.getX());
					float y = toLocalY(e.getY());
					applyScale(Math.min(_defaultScale * DOUBLE_TAP_SCALE_FACTOR, _maxScale), x, y, x, y);
					notifyScalableChildren(false);
					onScrollSettled();
				}
				DpsLog.v(DpsLogCategory.GESTURE, "ScrollView2D double tap, scale %f", _scale);
				return true;
			}
			return false;
		}
	}

	/**
	 * Lays its children out like RelativeLayout margins and sizes in unscaled units, at the scroll
	 * view's scale. Scalable children are given the scale as they are added.
	 */
	private class ContentView extends ViewGroup
	{
		ContentView(Context context)
		{
			super(context);
		}

		@Override
		public void addView(View child, int index, LayoutParams params)
		{
			if (child instanceof IScalableContent)
			{
				((IScalableContent) child).setScalingFactor(_defaultScale, _scale, getVisibleContentRect(), true);
			}
			super.addView(child, index, params);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			for (int i = 0; i < getChildCount(); i++)
			{
				View child = getChildAt(i);
				if (child.getVisibility() != GONE)
				{
					Rect rect = getScaledRect(child);
					child.measure(MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY));
				}
			}
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			for (int i = 0; i < getChildCount(); i++)
			{
				View child = getChildAt(i);
				if (child.getVisibility() != GONE)
				{
					Rect rect = getScaledRect(child);
					child.layout(rect.left, rect.top, rect.right, rect.bottom);
				}
			}
		}

		/**
		 * The child's place at the current scale. Each edge is rounded once, so neighbours meet.
		 * A size given as match_parent is the whole content.
		 */
		private Rect getScaledRect(View child)
		{
			MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
			float width = params.width >= 0 ? params.width : _chunkWidth * _horizontalChunks;
			float height = params.height >= 0 ? params.height : _chunkHeight * _verticalChunks;
			return new Rect(Math.round(params.leftMargin * _scale), Math.round(params.topMargin * _scale),
					Math.round((params.leftMargin + width) * _scale), Math.round((params.topMargin + height) * _scale));
		}

		@Override
		protected boolean checkLayoutParams(LayoutParams p)
		{
			return p instanceof MarginLayoutParams;
		}

		@Override
		protected LayoutParams generateLayoutParams(LayoutParams p)
		{
			return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
		}

		@Override
		protected LayoutParams generateDefaultLayoutParams()
		{
			return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}

		@Override
		public LayoutParams generateLayoutParams(AttributeSet attrs)
		{
			return new MarginLayoutParams(getContext(), attrs);
		}
	}
}
