/*
 * Stacks up to three content views (an optional background, a required foreground and an optional
 * viewport) as full-size children, and fades the foreground in over the background. The composite
 * lifecycle delegate forwards lifecycle events to the children first. Its ready state is taken
 * from the foreground, falling back to the background when the foreground has nothing. Foreground
 * readiness drives the fade: reaching FULL removes this view's visibility blocker, which requests
 * the crossfade, while any lower state cancels it. Fades run only on the UI thread; requests from
 * other threads are posted, or deferred until attach when the view has no handler yet.
 */
package com.belrerel.android.momentum.content;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.content.delegates.ContentLifecycleDelegate;
import com.belrerel.android.momentum.content.delegates.IContentLifecycle;
import com.belrerel.android.momentum.folioview.controller.WindowLocation;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.UiUtils;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class CrossfadeView extends ViewGroup implements IContent, IScalableContent, OnImmediateScreenChangeListener
{
	/**
	 * Injected right after super(context) in the constructor, before any step that uses it.
	 */
	@Inject
	ThreadUtils _threadUtils;

	/**
	 * _backgroundView and _viewportView may be null, while _foregroundView never is, because the
	 * constructor rejects a null foreground.
	 */
	protected final IContent _backgroundView;
	protected final IContent _foregroundView;
	protected final IContent _viewportView;
	/**
	 * Fade length in milliseconds. Zero or less shows the foreground without animation, and a
	 * negative value also drops a crossfade that was deferred until attach.
	 */
	private final int _crossfadeDuration;
	private Signal.Handler<IContent> _backgroundReadyHandler = null;
	protected final ContentLifecycleDelegate _lifecycleDelegate;
	/**
	 * Null when there is no background, since its only job is to manage the background's
	 * visibility blocker.
	 */
	private final Signal.Handler<Integer> _foregroundChangingVisibilityHandler;
	private final Signal.Handler<IContent> _foregroundReadyHandler;
	/**
	 * Set when a crossfade is requested off the UI thread while getHandler() is null, and consumed
	 * by onAttachedToWindow. The object also serves as the lock around that check-and-post.
	 */
	private final AtomicBoolean _needsCrossfadeOnAttach = new AtomicBoolean(false);
	/**
	 * True from a crossfade request until the fade ends or is cancelled. While it is true, the
	 * foreground turning VISIBLE does not hide the background.
	 */
	private final AtomicBoolean _crossfadeToForegroundInitiated = new AtomicBoolean(false);

	/**
	 * Last scale applied, starting at 1.0. setScalingFactor skips a call that repeats it unless
	 * isSubViewScaling forces it.
	 */
	private float _viewportViewScale = 1.0f;
	/**
	 * Scratch rects reused under the view's lock by both scaling methods: this view's bounds, and
	 * the rect derived from them for the viewport child.
	 */
	private final Rect _viewPositionRect = new Rect(0, 0, 0, 0);
	private final Rect _viewportRect = new Rect(0, 0, 0, 0);

	public CrossfadeView(final Context context, final LoadPriority.ContentType contentType, final IContent backgroundView, final IContent foregroundView, final IContent viewportView, final SignalFactory signalFactory, final int crossfadeDuration)
	{
		super(context);
		((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
		if (foregroundView == null)
		{
			throw new IllegalArgumentException("Foreground view was null");
		}
		// The viewport is later cast to IScalableContent, so its type is checked up front.
		if (viewportView != null && !(viewportView instanceof IScalableContent))
		{
			throw new IllegalArgumentException("Viewport view must implement IScalableContent");
		}
		_backgroundView = backgroundView;
		_foregroundView = foregroundView;
		_viewportView = viewportView;
		_crossfadeDuration = crossfadeDuration;
		// Each transition is passed to the background, foreground and viewport before the base
		// delegate handles it, so children change state first.
		_lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory)
		{
			@Override
			public void onInView()
			{
				if (_backgroundView != null)
				{
					_backgroundView.getLifecycleDelegate().onInView();
				}
				_foregroundView.getLifecycleDelegate().onInView();
				if (_viewportView != null)
				{
					_viewportView.getLifecycleDelegate().onInView();
				}
				super.onInView();
			}

			@Override
			public void onNear(final int currentItem, final WindowLocation windowLocation)
			{
				if (_backgroundView != null)
				{
					_backgroundView.getLifecycleDelegate().onNear(currentItem, windowLocation);
				}
				_foregroundView.getLifecycleDelegate().onNear(currentItem, windowLocation);
				if (_viewportView != null)
				{
					_viewportView.getLifecycleDelegate().onNear(currentItem, windowLocation);
				}
				super.onNear(currentItem, windowLocation);
			}

			@Override
			public void onFar(final int currentItem, final WindowLocation windowLocation)
			{
				if (_backgroundView != null)
				{
					_backgroundView.getLifecycleDelegate().onFar(currentItem, windowLocation);
				}
				_foregroundView.getLifecycleDelegate().onFar(currentItem, windowLocation);
				if (_viewportView != null)
				{
					_viewportView.getLifecycleDelegate().onFar(currentItem, windowLocation);
				}
				// Children may have changed readiness on moving far, so the composite state is
				// recomputed before the base handling.
				CrossfadeView.this.updateReadyState();
				super.onFar(currentItem, windowLocation);
			}

			@Override
			public void onOutside()
			{
				if (_backgroundView != null)
				{
					_backgroundView.getLifecycleDelegate().onOutside();
				}
				_foregroundView.getLifecycleDelegate().onOutside();
				if (_viewportView != null)
				{
					_viewportView.getLifecycleDelegate().onOutside();
				}
				// Leaving the window resets the composite to NONE outright instead of deriving it
				// from the children.
				setReadyState(IContentLifecycle.ReadyState.NONE);
				super.onOutside();
			}

			@Override
			public void onExitFar()
			{
				if (_backgroundView != null)
				{
					_backgroundView.getLifecycleDelegate().onExitFar();
				}
				_foregroundView.getLifecycleDelegate().onExitFar();
				if (_viewportView != null)
				{
					_viewportView.getLifecycleDelegate().onExitFar();
				}
				setReadyState(IContentLifecycle.ReadyState.NONE);
				super.onExitFar();
			}

			@Override
			public boolean addVisibilityBlocker(final Object blocker)
			{
				// Blockers reach the viewport and foreground but not the background, whose blocker
				// this view manages itself. Only the foreground's result is returned.
				if (_viewportView != null)
				{
					_viewportView.getLifecycleDelegate().addVisibilityBlocker(blocker);
				}
				return _foregroundView.getLifecycleDelegate().addVisibilityBlocker(blocker);
			}

			@Override
			public boolean removeVisibilityBlocker(final Object blocker)
			{
				if (_viewportView != null)
				{
					_viewportView.getLifecycleDelegate().removeVisibilityBlocker(blocker);
				}
				boolean sendNotification = false;
				// A true result from the foreground requests the crossfade and is passed back;
				// otherwise false is returned.
				if (_foregroundView.getLifecycleDelegate().removeVisibilityBlocker(blocker))
				{
					sendNotification = true;
					CrossfadeView.this.postCrossfadeToForegroundView();
				}
				return sendNotification;
			}
		};
		// If the foreground is below FULL, any fade in progress is cancelled and this view blocks
		// the foreground's visibility. At FULL the blocker is removed, which starts the fade
		// through the delegate above. Either way the composite state is refreshed.
		_foregroundReadyHandler = new Signal.Handler<IContent>()
		{
			@Override
			public void onDispatch(final IContent view)
			{
				if (view.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL)
				{
					postCancelCrossfadeToForegroundView();
					_lifecycleDelegate.addVisibilityBlocker(CrossfadeView.this);
				}
				else
				{
					_lifecycleDelegate.removeVisibilityBlocker(CrossfadeView.this);
				}
				updateReadyState();
			}
		};
		_foregroundView.getLifecycleDelegate().addReadyToDisplayHandler(_foregroundReadyHandler);
		if (_backgroundView != null)
		{
			// Added first so it draws beneath the others, because child order is drawing order.
			// The int overload treats the argument as an index, and MATCH_PARENT equals -1, which
			// appends.
			addView(_backgroundView.getView(), LayoutParams.MATCH_PARENT);
			_backgroundReadyHandler = new Signal.Handler<IContent>()
			{
				@Override
				public void onDispatch(final IContent view)
				{
					updateReadyState();
				}
			};
			_backgroundView.getLifecycleDelegate().addReadyToDisplayHandler(_backgroundReadyHandler);
			// When the foreground becomes VISIBLE outside a crossfade, the background is hidden
			// with a blocker. When the foreground becomes INVISIBLE, that blocker is lifted so the
			// background shows again. Other values such as GONE change nothing.
			_foregroundChangingVisibilityHandler = new Signal.Handler<Integer>()
			{
				@Override
				public void onDispatch(final Integer visibility)
				{
					switch (visibility)
					{
					case VISIBLE:
						if (!_crossfadeToForegroundInitiated.get())
						{
							_backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
						}
						break;

					case INVISIBLE:
						_backgroundView.getLifecycleDelegate().removeVisibilityBlocker(CrossfadeView.this);
						break;

					default:
						break;
					}
				}
			};
			_foregroundView.getLifecycleDelegate().getChangingVisibilitySignal().add(_foregroundChangingVisibilityHandler);
		}
		else
		{
			_foregroundChangingVisibilityHandler = null;
		}

		addView(_foregroundView.getView(), LayoutParams.MATCH_PARENT);

		if (_viewportView != null)
		{
			addView(_viewportView.getView(), LayoutParams.MATCH_PARENT);
		}
	}

	@Override
	public IContentLifecycle getLifecycleDelegate()
	{
		return _lifecycleDelegate;
	}

	@Override
	public void onImmediateScreenEnter()
	{
		// if the background view implements the interface and the foreground is not ready to display, notify
		// the background view of immediate screen enter
		if (_backgroundView instanceof OnImmediateScreenChangeListener)
		{
			if (_foregroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL)
			{
				((OnImmediateScreenChangeListener) _backgroundView).onImmediateScreenEnter();
			}
		}
	}

	@Override
	public void onImmediateScreenExit()
	{
		return;
	}

	/**
	 * Copies the foreground's FULL or PARTIAL state. With the foreground at NONE, a background in
	 * any other state gives PARTIAL, and otherwise NONE. For example, foreground NONE with
	 * background FULL yields PARTIAL.
	 */
	private void updateReadyState()
	{
		switch (_foregroundView.getLifecycleDelegate().getReadyState())
		{
		case FULL:
			_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
			break;

		case PARTIAL:
			_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
			break;

		case NONE:
			if (_backgroundView != null)
			{
				if (_backgroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.NONE)
				{
					_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
				}
				else
				{
					_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
				}
			}
			else
			{
				_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
			}
			break;
		}
	}

	/**
	 * Kept in a field so each post from postCrossfadeToForegroundView reuses one instance.
	 */
	private final Runnable _crossfadeRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			crossfadeToForegroundView();
		}
	};

	/**
	 * Marks the request, then runs it at once on the UI thread or posts it. When getHandler() is
	 * null the view is detached and cannot post, so the request is flagged for onAttachedToWindow
	 * instead.
	 */
	private void postCrossfadeToForegroundView()
	{
		_crossfadeToForegroundInitiated.set(true);
		if (_threadUtils.isMainThread())
		{
			crossfadeToForegroundView();
		}
		else
		{
			// The lock keeps the handler check and the flag update atomic with respect to
			// onAttachedToWindow, so a request cannot slip in between the check and the attach.
			synchronized (_needsCrossfadeOnAttach)
			{
				if (getHandler() == null)
				{
					_needsCrossfadeOnAttach.set(true);
				}
				else
				{
					_threadUtils.postOnUiThread(_crossfadeRunnable, 0, true);
				}
			}
		}
	}

	/**
	 * Starts a 0-to-1 alpha fade on the foreground only while a request is still pending. A cancel
	 * in between clears the flag, so a queued run does nothing. Throws when called off the UI
	 * thread.
	 */
	private void crossfadeToForegroundView()
	{
		if (_threadUtils.isMainThread())
		{
			if (_crossfadeToForegroundInitiated.get())
			{
				if (_crossfadeDuration > 0)
				{
					final AlphaAnimation crossfadeAnimation = new AlphaAnimation(0.0f, 1.0f);
					crossfadeAnimation.setDuration(_crossfadeDuration);
					// Fill-after keeps the final opaque alpha once the animation ends instead of
					// reverting.
					crossfadeAnimation.setFillAfter(true);
					crossfadeAnimation.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart(final Animation animation)
						{
						}

						@Override
						public void onAnimationRepeat(final Animation animation)
						{
						}

						@Override
						public void onAnimationEnd(final Animation animation)
						{
							// Once fully faded in, the foreground covers everything, so the
							// background is hidden behind this view's blocker and the request is
							// marked finished.
							if (_backgroundView != null)
							{
								_backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
							}
							_crossfadeToForegroundInitiated.set(false);
						}
					});
					crossfadeAnimation.setStartTime(AnimationUtils.currentAnimationTimeMillis());
					_foregroundView.getView().setAnimation(crossfadeAnimation);
				}
				else
				{
					// With no positive duration the request ends at once and the background is not
					// blocked here.
					_crossfadeToForegroundInitiated.set(false);
				}
			}
		}
		else
		{
			throw new RuntimeException("Crossfading must be performed on the ui thread");
		}
	}

	/**
	 * Mirrors postCrossfadeToForegroundView. It cancels at once on the UI thread or posts the
	 * cancel; while detached it clears the deferred flag so attach will not start a fade.
	 */
	private void postCancelCrossfadeToForegroundView()
	{
		if (_threadUtils.isMainThread())
		{
			cancelCrossfadeToForegroundView();
		}
		else
		{
			synchronized (_needsCrossfadeOnAttach)
			{
				if (getHandler() == null)
				{
					_needsCrossfadeOnAttach.set(false);
				}
				else
				{
					post(new Runnable()
					{
						@Override
						public void run()
						{
							cancelCrossfadeToForegroundView();
						}
					});
				}
			}
		}
	}

	private void cancelCrossfadeToForegroundView()
	{
		if (_threadUtils.isMainThread())
		{
			// getAndSet ends the request and clears the animation only if one was pending, so
			// repeated cancels do nothing.
			if (_crossfadeToForegroundInitiated.getAndSet(false))
			{
				_foregroundView.getView().clearAnimation();
			}
		}
		else
		{
			throw new RuntimeException("Crossfading must be performed on the ui thread");
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		// Replays a request made while detached. This runs on the UI thread, so
		// postCrossfadeToForegroundView starts the fade directly, and re-entering the same lock is
		// allowed.
		synchronized (_needsCrossfadeOnAttach)
		{
			if (_needsCrossfadeOnAttach.getAndSet(false))
			{
				if (_crossfadeDuration >= 0)
				{
					postCrossfadeToForegroundView();
				}
			}
		}
	}

	/**
	 * Ignores zero or negative scales, and repeats of the last scale unless forced. Background and
	 * foreground get the scale with no bounds; the viewport gets a rect that UiUtils computes from
	 * this view's bounds and viewportViewRect. Layout is then requested. For example, a second
	 * call with 1.0 and isSubViewScaling false does nothing.
	 */
	@Override
	public void setScalingFactor(final float scaleBase, final float viewportViewScale, final Rect viewportViewRect, final boolean isSubViewScaling)
	{
		// Holding the view's lock serializes use of the shared scratch rects with
		// setViewportWhenScaled.
		synchronized (this)
		{
			if ((isSubViewScaling || viewportViewScale != _viewportViewScale) && viewportViewScale > 0f)
			{
				_viewportViewScale = viewportViewScale;
				if (_backgroundView != null)
				{
					((IScalableContent)_backgroundView).setScalingFactor(scaleBase, viewportViewScale, null, isSubViewScaling);
				}
				((IScalableContent)_foregroundView).setScalingFactor(scaleBase, viewportViewScale, null, isSubViewScaling);
				if (_viewportView != null)
				{
					_viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
					UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, viewportViewRect, _viewportRect);
					((IScalableContent)_viewportView).setScalingFactor(scaleBase, viewportViewScale, _viewportRect, isSubViewScaling);
				}
				requestLayout();
			}
		}
	}

	@Override
	public void setViewportWhenScaled(final Rect viewportViewRect, final boolean isSubViewScaling)
	{
		synchronized (this)
		{
			// Only the viewport child takes the visible rect, so the other children are left
			// alone.
			if (_viewportView != null)
			{
				_viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
				UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, viewportViewRect, _viewportRect);
				((IScalableContent)_viewportView).setViewportWhenScaled(_viewportRect, isSubViewScaling);
			}
		}
	}

	@Override
	public View getView()
	{
		return this;
	}

	@Override
	public boolean setLayerType(final int layerType)
	{
		return false;
	}

	/**
	 * Sums the estimates of the children that are present for the given state; the container adds
	 * nothing of its own.
	 */
	@Override
	public int getMemoryEstimate(final IContentLifecycle.LifecycleState memoryLifecycleState)
	{
		int viewMemoryEstimate = _foregroundView.getMemoryEstimate(memoryLifecycleState);
		if (_backgroundView != null)
		{
			viewMemoryEstimate += _backgroundView.getMemoryEstimate(memoryLifecycleState);
		}
		if (_viewportView != null)
		{
			viewMemoryEstimate += _viewportView.getMemoryEstimate(memoryLifecycleState);
		}
		return viewMemoryEstimate;
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		// Takes the parent's full size whatever the spec mode, and offers each child at most that
		// size.
		final int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int measureHeight = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(measureWidth, measureHeight);

		for (int i = 0; i < getChildCount(); ++i)
		{
			final View child = getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(measureWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(measureHeight, MeasureSpec.AT_MOST));
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
	{
		final int width = getWidth();
		final int height = getHeight();

		for (int i = 0; i < getChildCount(); ++i)
		{
			final View child = getChildAt(i);
			// Each visible child covers the whole view so the layers overlap exactly; GONE
			// children are skipped.
			if (child.getVisibility() != GONE)
			{
				child.layout(0, 0, width, height);
			}
		}
	}
}
