/*
 * A view group showing one state of a multi-state overlay; it builds its child overlay views
 * lazily and scales their measurement and layout. The first `onInView`, `onNear`, `onFar` or
 * `onOutside` event creates the children, once, from the state's portrait or landscape list. Every
 * lifecycle event is forwarded to the children. The state's own visibility becomes a blocker on
 * each child. Two `ContentReadyHandler`s watch the children: one sets this view's ready state, the
 * other lifts a shared visibility blocker. The owner drives focus and pausing through
 * `onStateTransitionBegin` and registers children with the binding service.
 */
package com.belrerel.android.momentum.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belrerel.android.momentum.analytics.overlays.ITrackableOverlay;
import com.belrerel.android.momentum.analytics.overlays.OverlayTracker;
import com.belrerel.android.momentum.content.ContentReadyHandler;
import com.belrerel.android.momentum.content.IContent;
import com.belrerel.android.momentum.content.IPlayableContent;
import com.belrerel.android.momentum.content.IScalableContent;
import com.belrerel.android.momentum.content.LoadPriority;
import com.belrerel.android.momentum.content.delegates.ContentLifecycleDelegate;
import com.belrerel.android.momentum.content.delegates.IContentLifecycle;
import com.belrerel.android.momentum.content.overlays.binding.OverlayBindingActionService;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.MultiStateOverlay;
import com.belrerel.android.momentum.foliomodel.Overlay;
import com.belrerel.android.momentum.folioview.controller.FolioViewUtils;
import com.belrerel.android.momentum.folioview.controller.WindowLocation;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.Orientation;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a single State of a MultiStateOverlay. It will create its child overlays
 * upon lifecycle events and forward along all lifecycle functions to children.
 * 
 */
public class StateView extends ViewGroup implements IContent, IScalableContent
{
	/**
	 * Kept only so children added later can be given the same scaling through the `addView`
	 * override.
	 */
	private float _anchorScalingFactor = 1.0f;
	/**
	 * Multiplies child sizes and margins in `onMeasure` and `onLayout`; at 0.5 a 200-pixel-wide
	 * child is measured 100 wide.
	 */
	private float _scalingFactor = 1.0f;
	/**
	 * Null until `setScalingFactor` or `setViewportWhenScaled` supplies a viewport; passed as-is
	 * to late-added children.
	 */
	private Rect _childViewport = null;

	OverlayFactory _overlayFactory;

	FolioViewUtils _folioViewUtils;

	ThreadUtils _threadUtils;

	private final Article _article;
	/**
	 * The state model: its id is this view's name, its child lists define the children, and its
	 * parent's bounds give this view's size.
	 */
	private final MultiStateOverlay.State _overlay;
	private final Orientation _orientation;
	/**
	 * Set as the tracker parent of every child view that is an `ITrackableOverlay`.
	 */
	private final OverlayTracker _parentTracker;
	/**
	 * Filled once by `initializeChildOverlays`. The list object itself also serves as the
	 * visibility blocker key shared by all children.
	 */
	private final List<IContent> _children;
	private final ContentLifecycleDelegate _lifecycleDelegate;

	/**
	 * Guards `initializeChildOverlays` so children are created only once per view.
	 */
	private boolean _isLoaded = false;
	/**
	 * Stored in fields so the handlers stay referenced by this view after
	 * `initializeChildOverlays` returns.
	 */
	private ContentReadyHandler _partialReadyHandler = null;
	private ContentReadyHandler _fullReadyHandler = null;

	/**
	 * `dataStore` is final because the anonymous lifecycle delegate captures it to create children
	 * on the first positional event.
	 */
	StateView(Context context, Article article, MultiStateOverlay.State overlay, final IOverlayDataStore dataStore,
			Orientation orientation, OverlayFactory overlayFactory, FolioViewUtils folioViewUtils,
			ThreadUtils threadUtils, OverlayTracker parentTracker, SignalFactory signalFactory)
	{
		super(context);

		_article = article;
		_overlay = overlay;
		_orientation = orientation;
		_overlayFactory = overlayFactory;
		_folioViewUtils = folioViewUtils;
		_threadUtils = threadUtils;
		_parentTracker = parentTracker;
		_children = new ArrayList<IContent>();

		// Each override calls super first, then logs, then forwards the event to the children.
		// Only the four positional events may create the children; `onExitFar`, `onFocus` and
		// `onUnfocus` reach only children that already exist.
		_lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, signalFactory)
		{
			@Override
			public void onInView()
			{
				super.onInView();

				DpsLog.v(DpsLogCategory.MSO, "StateView onInView() article:%s, state:%s",
						_article.getId(), _overlay.id);

				// Runs before the loop so the children exist to receive this same event; after the
				// first call it does nothing.
				initializeChildOverlays(dataStore);

				for(IContent content : _children)
				{
					content.getLifecycleDelegate().onInView();
				}
			}

			@Override
			public void onNear(int velocity, WindowLocation location)
			{
				super.onNear(velocity, location);

				DpsLog.v(DpsLogCategory.MSO, "StateView onNear(%d) article:%s, state:%s", velocity,
						_article.getId(), _overlay.id);

				initializeChildOverlays(dataStore);

				for(IContent content : _children)
				{
					content.getLifecycleDelegate().onNear(velocity, location);
				}
			}

			@Override
			public void onFar(int velocity, WindowLocation location)
			{
				super.onFar(velocity, location);

				DpsLog.v(DpsLogCategory.MSO, "StateView onFar(%d) article:%s, state:%s", velocity,
						_article.getId(), _overlay.id);

				initializeChildOverlays(dataStore);

				for(IContent content : _children)
				{
					content.getLifecycleDelegate().onFar(velocity, location);
				}
			}

			@Override
			public void onOutside()
			{
				super.onOutside();

				DpsLog.v(DpsLogCategory.MSO, "StateView onOutside() article:%s, state:%s",
						_article.getId(), _overlay.id);

				initializeChildOverlays(dataStore);

				for(IContent content : _children)
				{
					content.getLifecycleDelegate().onOutside();
				}
			}

			@Override
			public void onExitFar()
			{
				super.onExitFar();

				DpsLog.v(DpsLogCategory.MSO, "StateView onExitFar() article:%s, state:%s",
						_article.getId(), _overlay.id);

				// No children are created here, so if no positional event has arrived yet the loop
				// is empty.
				for(IContent content : _children)
				{
					content.getLifecycleDelegate().onExitFar();
				}
			}

			@Override
			public void onFocus()
			{
				super.onFocus();

				DpsLog.v(DpsLogCategory.MSO, "StateView onFocus() article:%s, state:%s",
						_article.getId(), _overlay.id);

				for(IContent content : _children)
				{
					content.getLifecycleDelegate().onFocus();
				}
			}

			@Override
			public void onUnfocus()
			{
				super.onUnfocus();

				DpsLog.v(DpsLogCategory.MSO, "StateView onUnfocus() article:%s, state:%s",
						_article.getId(), _overlay.id);

				for(IContent content : _children)
				{
					content.getLifecycleDelegate().onUnfocus();
				}
			}

			// Turns this state's visibility into a blocker keyed by this `StateView` on every
			// child. Only `VISIBLE` and `INVISIBLE` are accepted; `GONE` or any other value
			// throws.
			@Override
			protected void setContentVisibility(Object blocker, int visibility)
			{
				switch(visibility)
				{
					case View.VISIBLE:
						for(IContent content : _children)
							content.getLifecycleDelegate().removeVisibilityBlocker(StateView.this);
						break;

					case View.INVISIBLE:
						for(IContent content : _children)
							content.getLifecycleDelegate().addVisibilityBlocker(StateView.this);
						break;

					default:
						throw new IllegalStateException("Unhandled visibility type: " + visibility);
				}

				// The children are updated before the base delegate records the change.
				super.setContentVisibility(blocker, visibility);
			}
		};
	}

	public String getName()
	{
		return _overlay.id;
	}

	/**
	 * Synchronized on this view and guarded by `_isLoaded`, so two lifecycle events cannot both
	 * build the children.
	 */
	private synchronized void initializeChildOverlays(IOverlayDataStore dataStore)
	{
		if(!_isLoaded)
		{
			_isLoaded = true;

			boolean isPortrait = _orientation == Orientation.PORTRAIT;
			// A null list for the current orientation leaves `_children` empty.
			List<Overlay> childOverlayList =
					(isPortrait ? _overlay.portraitChildren : _overlay.landscapeChildren);

			if(childOverlayList != null)
			{
				for(Overlay childOverlay : childOverlayList)
				{
					// The factory may return null for an overlay; such overlays are skipped and
					// get no view.
					IOverlayView overlayView =
							_overlayFactory.contentForOverlay(getContext(), _article, childOverlay,
									dataStore, _orientation);

					if(overlayView != null)
					{
						_children.add(overlayView);

						View childView = overlayView.getView();
						Rect bounds = _folioViewUtils.getCurrentOverlayBounds(childOverlay,
								_orientation);

						// These params only carry unscaled size and offset: width and height come
						// from the bounds, and the margins hold left and top. `onMeasure` and
						// `onLayout` read them back and multiply by `_scalingFactor`.
						RelativeLayout.LayoutParams layout =
								new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
						layout.leftMargin = bounds.left;
						layout.topMargin = bounds.top;

						// This call reaches the `addView` override below, which gives scalable
						// children the current scaling before they are attached.
						addView(childView, layout);

						if(childView instanceof ITrackableOverlay)
							((ITrackableOverlay)childView).getTracker().setParent(_parentTracker);
					}
				}
			}

			// With nothing to wait for, the state reports `FULL` at once.
			if(_children.isEmpty())
			{
				_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
			}
			else
			{
				// Block the children's visibility until all of them are fully ready.
				for(IContent child : _children)
				{
					// The same list object is removed as the blocker in the `FULL` handler below;
					// a different object would leave the children blocked.
					child.getLifecycleDelegate().addVisibilityBlocker(_children);
				}

				// Detect when they're all loaded so we can set our lifecycle loaded state as well.
				_partialReadyHandler =
						new ContentReadyHandler(this, _children,
								new ContentReadyHandler.ContentReadyListener()
								{
									// Called through the handler set up with `ReadyState.PARTIAL`.
									// This state then reports `FULL` to its owner, while the
									// children stay blocked until the `FULL` handler fires.
									@Override
									public void onShowContent(Object blocker)
									{
										_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
									}

									@Override
									public void onHideContent(Object blocker)
									{
										// Reverts this state to `NONE`, so the owner sees it as
										// not ready again.
										_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
									}
								}, IContentLifecycle.ReadyState.PARTIAL, _threadUtils);

				// Detect when they're all fully ready and stop blocking visibility from the list.
				_fullReadyHandler =
						new ContentReadyHandler(this, _children,
								new ContentReadyHandler.ContentReadyListener()
								{
									// Lifts the blocker added at creation, so the children can
									// show only once the `FULL`-level handler is satisfied.
									@Override
									public void onShowContent(Object blocker)
									{
										for(IContent child : _children)
										{
											child.getLifecycleDelegate().removeVisibilityBlocker(_children);
										}
									}

									@Override
									public void onHideContent(Object blocker)
									{
										// Restores the shared blocker, keeping the children hidden
										// again until they are fully ready.
										for(IContent child : _children)
										{
											child.getLifecycleDelegate().addVisibilityBlocker(_children);
										}
									}
								}, IContentLifecycle.ReadyState.FULL, _threadUtils);
			}
		}
	}

	/**
	 * Registers all children views with the binding service.
	 */
	void registerChildrenForBinding(OverlayBindingActionService bindingService)
	{
		// The cast holds because `_children` only receives the `IOverlayView`s returned by
		// `contentForOverlay`.
		for(IContent content : _children)
		{
			IOverlayView view = (IOverlayView)content;
			bindingService.registerOverlay(view.getArticle(), view.getData(), view.getView());
		}
	}

	/**
	 * Unregisters all children views from the binding service.
	 */
	void unregisterChildrenForBinding(OverlayBindingActionService bindingService)
	{
		for(IContent content : _children)
		{
			IOverlayView view = (IOverlayView)content;
			bindingService.unregisterOverlay(view.getArticle(), view.getData());
		}
	}

	/**
	 * Tells `onStateTransitionBegin` whether this state is gaining, losing or keeping its inactive
	 * role.
	 */
	enum ActiveStateChange
	{
		BECOME_ACTIVE,
		BECOME_INACTIVE,
		NONE
	}

	/**
	 * Called by whoever owns this StateView object (MultiStateOverlayView) to signify that a state
	 * change is beginning, and to manage the focus and playback state of this object and its
	 * content.
	 * 
	 * @param activeStateChange
	 *            Type of active state change occurring.
	 */
	void onStateTransitionBegin(ActiveStateChange activeStateChange)
	{
		// `BECOME_INACTIVE` only pauses playable children and leaves focus unchanged; `NONE`
		// unfocuses without pausing.
		switch(activeStateChange)
		{
		// If the view is going to become active, focus it.
			case BECOME_ACTIVE:
				_lifecycleDelegate.onFocus();
				break;

			// If the view is becoming inactive, pause any playable content.
			case BECOME_INACTIVE:
				for(IContent itemContent : _children)
				{
					if(itemContent instanceof IPlayableContent)
					{
						((IPlayableContent)itemContent).getPlayDelegate().pause();
					}
				}

				break;

			// Otherwise, unfocus it.
			case NONE:
				_lifecycleDelegate.onUnfocus();
				break;
		}
	}

	@Override
	public ContentLifecycleDelegate getLifecycleDelegate()
	{
		return _lifecycleDelegate;
	}

	@Override
	public View getView()
	{
		return this;
	}

	/**
	 * Only the children's layers change, not this view's. The result is true if any child reports
	 * true and false when there are no children; `SlideshowAnimator` calls this during a
	 * crossfade.
	 */
	@Override
	public boolean setLayerType(int layerType)
	{
		boolean result = false;

		for(IContent content : _children)
		{
			IOverlayView overlayView = (IOverlayView)content;
			// The non-short-circuit `|=` makes every child receive the call even after one returns
			// true.
			result |= overlayView.setLayerType(layerType);
		}

		return result;
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState)
	{
		// The sum of the children's estimates; 0 when there are no children.
		int estimate = 0;

		for(IContent content : _children)
		{
			estimate += content.getMemoryEstimate(lifecycleState);
		}

		return estimate;
	}

	@Override
	public void setScalingFactor(float anchorScalingFactor, float scalingFactor,
			Rect viewportWhenScaled, boolean force)
	{
		// Unless `force` is set, an unchanged factor skips the whole update, including a new
		// anchor factor or viewport passed in the same call.
		if(force || scalingFactor != _scalingFactor)
		{
			_anchorScalingFactor = anchorScalingFactor;
			_childViewport = viewportWhenScaled;
			_scalingFactor = scalingFactor;

			// Walks the attached child views rather than `_children`, and forwards only to those
			// that are `IScalableContent`.
			int cc = getChildCount();
			for(int i = 0; i < cc; ++i)
			{
				View child = getChildAt(i);
				if(child instanceof IScalableContent)
				{
					IScalableContent scalingChild = (IScalableContent)child;
					scalingChild.setScalingFactor(anchorScalingFactor, scalingFactor,
							viewportWhenScaled, force);
				}
			}

			requestLayout();
		}
	}

	@Override
	public void setViewportWhenScaled(Rect viewportWhenScaled, boolean force)
	{
		// Unlike `setScalingFactor`, this always stores the viewport, forwards it and requests
		// layout.
		_childViewport = viewportWhenScaled;

		int cc = getChildCount();
		for(int i = 0; i < cc; ++i)
		{
			View child = getChildAt(i);
			if(child instanceof IScalableContent)
			{
				IScalableContent scalingChild = (IScalableContent)child;
				scalingChild.setViewportWhenScaled(_childViewport, force);
			}
		}

		requestLayout();
	}

	/**
	 * `ViewGroup`'s shorter `addView` overloads end here. `force` is true so a new child adopts
	 * the current scaling even if its own factor already matches.
	 */
	@Override
	public void addView(View child, int index, android.view.ViewGroup.LayoutParams params)
	{
		if(child instanceof IScalableContent)
		{
			IScalableContent catchUpChild = (IScalableContent)child;
			catchUpChild.setScalingFactor(_anchorScalingFactor, _scalingFactor, _childViewport, true);
		}

		super.addView(child, index, params);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec)
	{
		// Each child is measured exactly at its unscaled param size times the factor; width 100 at
		// 1.5 gives 150.
		for(IContent content : _children)
		{
			View view = content.getView();
			ViewGroup.LayoutParams params = view.getLayoutParams();

			int width = Math.round(_scalingFactor * params.width);
			int height = Math.round(_scalingFactor * params.height);

			view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}

		// This view's size comes from the parent overlay's bounds, not from the children.
		Rect parentBounds = _folioViewUtils.getCurrentOverlayBounds(_overlay.parent, _orientation);

		int width = Math.round(_scalingFactor * parentBounds.width());
		int height = Math.round(_scalingFactor * parentBounds.height());

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean isChanged, int left, int top, int right, int bottom)
	{
		for(IContent content : _children)
		{
			View child = content.getView();

			// Children with gone visibility are not laid out.
			if(child.getVisibility() != GONE)
			{
				LayoutParams viewParams = child.getLayoutParams();

				// Children added by `initializeChildOverlays` carry `RelativeLayout` params; a
				// child with other params is left unpositioned.
				if(viewParams instanceof RelativeLayout.LayoutParams)
				{
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)viewParams;

					int offsetLeft = Math.round(params.leftMargin * _scalingFactor);
					int offsetTop = Math.round(params.topMargin * _scalingFactor);
					// Right and bottom are rounded from the scaled far edge rather than from left
					// plus scaled width. For example, left 10 and width 15 at scale 1.5 give 15
					// and round(37.5) = 38.
					int offsetRight = Math.round((params.leftMargin + params.width) * _scalingFactor);
					int offsetBottom = Math.round((params.topMargin + params.height) * _scalingFactor);

					child.layout(offsetLeft, offsetTop, offsetRight, offsetBottom);
				}
			}
		}
	}

	/**
	 * Resets the alpha value of this state to its initial state for caching and reuse.
	 */
	void resetToInitialState()
	{
		// Only alpha is reset, which undoes the alpha fade that `SlideshowAnimator` applies.
		setAlpha(1.0f);
	}
}
