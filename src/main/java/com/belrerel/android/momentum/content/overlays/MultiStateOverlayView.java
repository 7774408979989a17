package com.belrerel.android.momentum.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belrerel.android.momentum.analytics.overlays.ITrackableOverlay;
import com.belrerel.android.momentum.analytics.overlays.OverlayStartTracker;
import com.belrerel.android.momentum.analytics.overlays.OverlayTracker;
import com.belrerel.android.momentum.content.IContent;
import com.belrerel.android.momentum.content.IScalableContent;
import com.belrerel.android.momentum.content.delegates.IContentLifecycle;
import com.belrerel.android.momentum.content.overlays.binding.IBindableOverlayView;
import com.belrerel.android.momentum.content.overlays.binding.IOverlayActionTarget;
import com.belrerel.android.momentum.content.overlays.binding.OverlayBindingActionService;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.ChangeStateOverlayAction;
import com.belrerel.android.momentum.foliomodel.IOverlayBinding;
import com.belrerel.android.momentum.foliomodel.MatchOverlayBinding;
import com.belrerel.android.momentum.foliomodel.MultiStateOverlay;
import com.belrerel.android.momentum.foliomodel.NextStateOverlayAction;
import com.belrerel.android.momentum.foliomodel.OnEventOverlayBinding;
import com.belrerel.android.momentum.foliomodel.OverlayAction;
import com.belrerel.android.momentum.foliomodel.PauseOverlayAction;
import com.belrerel.android.momentum.foliomodel.PlaySlideshowOverlayAction;
import com.belrerel.android.momentum.foliomodel.ResetOverlayAction;
import com.belrerel.android.momentum.foliomodel.SetPropertyOverlayAction;
import com.belrerel.android.momentum.foliomodel.StopOverlayAction;
import com.belrerel.android.momentum.foliomodel.parser.OverlayType;
import com.belrerel.android.momentum.folioview.controller.WindowLocation;
import com.belrerel.android.momentum.folioview.gesture.HasOnDoubleTapListener;
import com.belrerel.android.momentum.folioview.gesture.HasOnGestureListener;
import com.belrerel.android.momentum.folioview.gesture.OnGestureListener;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.Orientation;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.ActivityLifecycleService;
import com.belrerel.android.momentum.utils.UiUtils;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows one state of a multi-state overlay (a container or a slideshow) at a time. Every state is
 * a StateView; the ones not shown are blocked from visibility with this view as the blocker, and
 * a change of state crossfades through a SlideshowAnimator. States change through actions
 * (change state, next state, play slideshow, stop or pause the slideshow, reset), swipes and match bindings on the "state"
 * property; each change dispatches that property. All work on the views runs on the UI thread.
 */
public class MultiStateOverlayView extends ViewGroup implements IBindableOverlayView, IOverlayActionTarget, ITrackableOverlay,
		IScalableContent, HasOnGestureListener, HasOnDoubleTapListener
{
	/** The property that match bindings and set property actions use: the id of the state shown. */
	private static final String STATE_PROPERTY = "state";

	/**
	 * Builds the task that plays a slideshow for one PlaySlideshow action.
	 */
	public static class PlaySlideshowTaskFactory
	{
		PlaySlideshowTask createTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action, IOverlayActionTarget.ExecutionDelegate delegate)
		{
			return new PlaySlideshowTask(view, action, delegate);
		}
	}

	/**
	 * Plays a slideshow on the UI thread: every delayInMs it moves one state on (from the last
	 * state round to the first), with the action's transition. loopCount is the number of passes
	 * (negative plays until stopped, zero counts as one). With stopAtEnd it stops on the last state
	 * of its final pass, otherwise back on the first state after its final pass. reverseDirection
	 * plays the states backwards.
	 */
	static class PlaySlideshowTask implements Runnable
	{
		private final MultiStateOverlayView _view;
		private final PlaySlideshowOverlayAction _action;
		private final IOverlayActionTarget.ExecutionDelegate _delegate;
		private int _completedPasses = 0;
		private boolean _stopped = false;

		PlaySlideshowTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action, IOverlayActionTarget.ExecutionDelegate delegate)
		{
			_view = view;
			_action = action;
			_delegate = delegate;
		}

		void start()
		{
			_view.postDelayed(this, _action.delayInMs);
		}

		@Override
		public void run()
		{
			if (_stopped)
			{
				return;
			}

			final int direction = _action.reverseDirection ? -1 : 1;
			if (_view.isLastState(direction))
			{
				// This step goes round to the first state: a pass is complete.
				_completedPasses++;
			}
			_view.moveToNeighbourState(direction, true, _action.stateTransitionDurationInMs, null);

			boolean finished = false;
			if (_action.loopCount >= 0)
			{
				final int passes = Math.max(_action.loopCount, 1);
				finished = _action.stopAtEnd
						? (_completedPasses >= passes - 1 && _view.isLastState(direction))
						: (_completedPasses >= passes);
			}

			if (finished)
			{
				_stopped = true;
				_view.onSlideshowFinished(this);
				_delegate.done();
			}
			else
			{
				_view.postDelayed(this, _action.stateTransitionDurationInMs + _action.delayInMs);
			}
		}

		void stop()
		{
			if (!_stopped)
			{
				_stopped = true;
				_view.removeCallbacks(this);
				_delegate.cancel();
			}
		}
	}

	private final Article _article;
	private final MultiStateOverlay _overlay;
	private final IOverlayDataStore _dataStore;
	private final PlaySlideshowTaskFactory _playSlideshowTaskFactory;
	private final SignalFactory _signalFactory;
	private final ThreadUtils _threadUtils;
	private final OverlayStartTracker _tracker;
	private final OverlayLifecycleDelegate _lifecycleDelegate;

	private final SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
	private final SignalFactory.SignalImpl<Event> _eventSignal;

	/** The states in the overlay's order. */
	private final List<StateView> _stateViews = new ArrayList<StateView>();
	private final Map<String, StateView> _stateViewsById = new HashMap<String, StateView>();

	/** The state shown; null while the overlay is hidden until triggered. */
	private StateView _currentState = null;

	/** Passed to every SlideshowAnimator, which does nothing after it is cancelled under it. */
	private final Object _animationLock = new Object();
	private SlideshowAnimator _animator = null;
	/** The state the running animator fades out. */
	private StateView _fadingOutState = null;
	/** Told when the running state change is done. */
	private IOverlayActionTarget.ExecutionDelegate _transitionDelegate = null;

	private PlaySlideshowTask _slideshowTask = null;

	/** How far the current swipe went along the swipe axis, in pixels. */
	private int _swipeDistance = 0;
	private boolean _swipeHandled = false;

	/** The ready state of this overlay follows the state shown. */
	private final Signal.Handler<IContent> _stateReadyHandler = new Signal.Handler<IContent>()
	{
		@Override
		public void onDispatch(final IContent content)
		{
			if (content == _currentState)
			{
				updateReadyState();
			}
		}
	};

	public MultiStateOverlayView(final Article article,
								 final MultiStateOverlay overlay,
								 final IOverlayDataStore dataStore,
								 final Context context,
								 final Orientation orientation,
								 final OverlayFactory overlayFactory,
								 final ActivityLifecycleService activityLifecycleService,
								 final PlaySlideshowTaskFactory playSlideshowTaskFactory,
								 final SignalFactory signalFactory,
								 final ThreadUtils threadUtils,
								 final OverlayBindingActionService bindingService)
	{
		super(context);

		_article = article;
		_overlay = overlay;
		_dataStore = dataStore;
		_playSlideshowTaskFactory = playSlideshowTaskFactory;
		_signalFactory = signalFactory;
		_threadUtils = threadUtils;
		_tracker = new OverlayStartTracker(overlay, article, OverlayType.SLIDESHOW);
		_propertyChangeSignal = signalFactory.createSignal();
		_eventSignal = signalFactory.createSignal();

		if (overlay.contentDescriptionForAutomation != null)
		{
			setContentDescription(overlay.contentDescriptionForAutomation);
		}

		// Every state starts blocked by this overlay; only the current one is let through.
		for (MultiStateOverlay.State state : overlay.states.values())
		{
			final StateView stateView = overlayFactory.createStateView(context, article, state, dataStore, orientation, _tracker);
			stateView.getLifecycleDelegate().addVisibilityBlocker(this);
			stateView.getLifecycleDelegate().addReadyToDisplayHandler(_stateReadyHandler);
			_stateViews.add(stateView);
			_stateViewsById.put(state.id, stateView);
			addView(stateView);
		}

		// The state kept from an earlier view of this overlay wins over the initial one.
		final Object storedStateId = dataStore.retrieveDataForOverlay(overlay);
		_currentState = (storedStateId instanceof String && _stateViewsById.containsKey(storedStateId))
				? _stateViewsById.get(storedStateId)
				: getInitialState();
		if (_currentState != null)
		{
			_currentState.getLifecycleDelegate().removeVisibilityBlocker(this);
		}

		// ENTERVIEW is dispatched through the auto start: once the overlay is in view, focused and
		// unblocked, and again only after it was unfocused.
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, bindingService, true, 0, null, activityLifecycleService, signalFactory)
		{
			@Override
			public void onInView()
			{
				// The states go first, so their children exist when this overlay registers them
				// for binding.
				for (StateView stateView : _stateViews)
				{
					stateView.getLifecycleDelegate().addReadyToDisplayHandler(_stateReadyHandler);
					stateView.getLifecycleDelegate().onInView();
				}
				super.onInView();
				_tracker.trackView();
			}

			@Override
			public void onNear(final int position, final WindowLocation location)
			{
				for (StateView stateView : _stateViews)
				{
					stateView.getLifecycleDelegate().addReadyToDisplayHandler(_stateReadyHandler);
					stateView.getLifecycleDelegate().onNear(position, location);
				}
				super.onNear(position, location);
			}

			@Override
			public void onFar(final int position, final WindowLocation location)
			{
				for (StateView stateView : _stateViews)
				{
					stateView.getLifecycleDelegate().addReadyToDisplayHandler(_stateReadyHandler);
					stateView.getLifecycleDelegate().onFar(position, location);
				}
				super.onFar(position, location);
			}

			@Override
			public void onOutside()
			{
				for (StateView stateView : _stateViews)
				{
					stateView.getLifecycleDelegate().onOutside();
				}
				super.onOutside();
			}

			@Override
			public void onExitFar()
			{
				stopSlideshow();
				// The state shown survives the view: a later view of the overlay starts on it.
				_dataStore.storeDataForOverlay(_overlay, _currentState == null ? null : _currentState.getName());
				for (StateView stateView : _stateViews)
				{
					stateView.getLifecycleDelegate().onExitFar();
				}
				super.onExitFar();
			}

			@Override
			public void onFocus()
			{
				// Only the state shown is focused.
				if (_currentState != null)
				{
					_currentState.getLifecycleDelegate().onFocus();
				}
				super.onFocus();
			}

			@Override
			public void onUnfocus()
			{
				stopSlideshow();
				for (StateView stateView : _stateViews)
				{
					stateView.getLifecycleDelegate().onUnfocus();
				}
				super.onUnfocus();
				_tracker.trackStop();
			}

			@Override
			public void onAutoStart()
			{
				dispatchEvent(OnEventOverlayBinding.Type.ENTERVIEW);
			}
		};

		updateReadyState();
	}

	// ======================
	// IOverlayView
	// ======================

	@Override
	public MultiStateOverlay getData()
	{
		return _overlay;
	}

	@Override
	public Article getArticle()
	{
		return _article;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate()
	{
		return _lifecycleDelegate;
	}

	@Override
	public View getView()
	{
		return this;
	}

	@Override
	public boolean setLayerType(final int layerType)
	{
		boolean result = false;
		for (StateView stateView : _stateViews)
		{
			result |= stateView.setLayerType(layerType);
		}
		return result;
	}

	@Override
	public int getMemoryEstimate(final IContentLifecycle.LifecycleState lifecycleState)
	{
		int estimate = 0;
		for (StateView stateView : _stateViews)
		{
			estimate += stateView.getMemoryEstimate(lifecycleState);
		}
		return estimate;
	}

	@Override
	public OverlayTracker getTracker()
	{
		return _tracker;
	}

	// ======================
	// IBindableOverlayView
	// ======================

	@Override
	public Signal<PropertyChange> getPropertyChangeSignal()
	{
		return _propertyChangeSignal;
	}

	@Override
	public Signal<Event> getEventSignal()
	{
		return _eventSignal;
	}

	@Override
	public void registerChildrenForBinding(final OverlayBindingActionService service)
	{
		for (StateView stateView : _stateViews)
		{
			stateView.registerChildrenForBinding(service);
		}
	}

	@Override
	public void unregisterChildrenForBinding(final OverlayBindingActionService service)
	{
		for (StateView stateView : _stateViews)
		{
			stateView.unregisterChildrenForBinding(service);
		}
	}

	/**
	 * A match binding that sets the "state" attribute shows the state named by its value for a
	 * match or for no match.
	 */
	@Override
	public void handleMatch(final MatchOverlayBinding binding, final boolean isMatch)
	{
		if (STATE_PROPERTY.equals(binding.attributeToSet))
		{
			final String stateId = isMatch ? binding.valueToSetIfMatch : binding.valueToSetIfNoMatch;
			if (stateId != null)
			{
				_threadUtils.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						final StateView target = _stateViewsById.get(stateId);
						if (target != null)
						{
							changeState(target, _overlay.stateTransitionDuration, null);
						}
					}
				});
			}
		}
	}

	// ======================
	// IOverlayActionTarget
	// ======================

	/**
	 * Called from a binding task thread; the action runs on the UI thread. The delegate is told
	 * when the state change (or the slideshow) is done.
	 */
	@Override
	public void executeAction(final OverlayAction action, final IOverlayActionTarget.ExecutionDelegate delegate, final OnEventOverlayBinding.Type triggeringEvent)
	{
		_threadUtils.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				performAction(action, delegate, triggeringEvent);
			}
		});
	}

	private void performAction(final OverlayAction action, final IOverlayActionTarget.ExecutionDelegate delegate, final OnEventOverlayBinding.Type triggeringEvent)
	{
		if (action instanceof ChangeStateOverlayAction)
		{
			changeStateById(((ChangeStateOverlayAction) action).state, delegate, triggeringEvent);
		}
		else if (action instanceof SetPropertyOverlayAction && STATE_PROPERTY.equals(((SetPropertyOverlayAction) action).propertyName))
		{
			changeStateById(((SetPropertyOverlayAction) action).propertyValue, delegate, triggeringEvent);
		}
		else if (action instanceof NextStateOverlayAction)
		{
			final NextStateOverlayAction nextStateAction = (NextStateOverlayAction) action;
			_tracker.trackStart(triggeringEvent == OnEventOverlayBinding.Type.ENTERVIEW);
			// Past the last state it goes round only for a circular overlay, and never with stopAtEnd.
			if (!moveToNeighbourState(nextStateAction.isForwardDirection ? 1 : -1,
					_overlay.circularViewEnabled && !nextStateAction.stopAtEnd,
					_overlay.stateTransitionDuration, delegate))
			{
				delegate.done();
			}
		}
		else if (action instanceof PlaySlideshowOverlayAction)
		{
			final PlaySlideshowOverlayAction playAction = (PlaySlideshowOverlayAction) action;
			if (playAction.toggle && _slideshowTask != null)
			{
				// A toggle stops the slideshow that plays.
				stopSlideshow();
				delegate.done();
			}
			else
			{
				stopSlideshow();
				_tracker.trackStart(triggeringEvent == OnEventOverlayBinding.Type.ENTERVIEW);
				_slideshowTask = _playSlideshowTaskFactory.createTask(this, playAction, delegate);
				_slideshowTask.start();
			}
		}
		else if (action instanceof StopOverlayAction || action instanceof PauseOverlayAction)
		{
			// Stop and pause end a slideshow that plays; the state shown stays.
			stopSlideshow();
			delegate.done();
		}
		else if (action instanceof ResetOverlayAction)
		{
			stopSlideshow();
			changeState(getInitialState(), 0, delegate);
		}
		else
		{
			DpsLog.d(DpsLogCategory.MSO, "MultiStateOverlayView %s ignores action %s", _overlay.id, action.getClass().getSimpleName());
			delegate.done();
		}
	}

	private void changeStateById(final String stateId, final IOverlayActionTarget.ExecutionDelegate delegate, final OnEventOverlayBinding.Type triggeringEvent)
	{
		final StateView target = _stateViewsById.get(stateId);
		if (target == null)
		{
			DpsLog.w(DpsLogCategory.MSO, "MultiStateOverlayView %s has no state %s", _overlay.id, stateId);
			delegate.done();
		}
		else
		{
			_tracker.trackStart(triggeringEvent == OnEventOverlayBinding.Type.ENTERVIEW);
			changeState(target, _overlay.stateTransitionDuration, delegate);
		}
	}

	// ======================
	// States
	// ======================

	/** The default state (or the first one), or none while hidden until triggered. */
	private StateView getInitialState()
	{
		StateView initialState = null;
		if (!_overlay.hiddenUntilTriggered)
		{
			if (_overlay.defaultState != null)
			{
				initialState = _stateViewsById.get(_overlay.defaultState.id);
			}
			if (initialState == null && !_stateViews.isEmpty())
			{
				initialState = _stateViews.get(0);
			}
		}
		return initialState;
	}

	/** Whether the state shown is the last one in the given direction (1 forwards, -1 backwards). */
	boolean isLastState(final int direction)
	{
		final int index = _stateViews.indexOf(_currentState);
		return index >= 0 && index == (direction > 0 ? _stateViews.size() - 1 : 0);
	}

	/**
	 * Moves one state in the given direction (1 forwards, -1 backwards). Without a state shown it
	 * starts from the first (or last) state.
	 *
	 * @return false when there is no state to move to
	 */
	boolean moveToNeighbourState(final int direction, final boolean wrap, final int transitionDuration, final IOverlayActionTarget.ExecutionDelegate delegate)
	{
		final int count = _stateViews.size();
		if (count == 0)
		{
			return false;
		}

		final int index = _stateViews.indexOf(_currentState);
		int next;
		if (index < 0)
		{
			next = direction > 0 ? 0 : count - 1;
		}
		else
		{
			next = index + direction;
			if (next < 0 || next >= count)
			{
				if (!wrap)
				{
					return false;
				}
				next = (next + count) % count;
			}
		}

		changeState(_stateViews.get(next), transitionDuration, delegate);
		return true;
	}

	/**
	 * Shows target (none when null), crossfading over transitionDuration milliseconds when it is
	 * above zero. A change still running is cut short first.
	 */
	private void changeState(final StateView target, final int transitionDuration, final IOverlayActionTarget.ExecutionDelegate delegate)
	{
		if (target == _currentState)
		{
			if (delegate != null)
			{
				delegate.done();
			}
			return;
		}

		if (_animator != null)
		{
			_animator.cancel();
			_animator = null;
			finishTransition(_fadingOutState);
		}

		final StateView previousState = _currentState;
		_currentState = target;
		_transitionDelegate = delegate;

		DpsLog.d(DpsLogCategory.MSO, "MultiStateOverlayView %s: state %s -> %s", _overlay.id,
				previousState == null ? null : previousState.getName(), target == null ? null : target.getName());

		if (previousState != null)
		{
			previousState.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_INACTIVE);
		}
		if (target != null && _lifecycleDelegate.isFocused())
		{
			target.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
		}

		if (transitionDuration > 0)
		{
			_fadingOutState = previousState;
			_animator = new SlideshowAnimator(this, target, previousState, transitionDuration, _signalFactory, _animationLock);
			_animator.setAnimationsCompleteHandler(new Signal.Handler<StateView>()
			{
				@Override
				public void onDispatch(final StateView fadedInState)
				{
					_animator = null;
					finishTransition(previousState);
				}
			});
			_animator.start();
		}
		else
		{
			if (target != null)
			{
				target.getLifecycleDelegate().removeVisibilityBlocker(this);
			}
			if (previousState != null)
			{
				previousState.getLifecycleDelegate().addVisibilityBlocker(this);
			}
			finishTransition(previousState);
		}

		updateReadyState();
		dispatchStateProperty();
	}

	/**
	 * The state faded out (now hidden) loses focus and gets its alpha back for its next showing;
	 * whoever asked for the change is told it is done.
	 */
	private void finishTransition(final StateView fadedOutState)
	{
		_fadingOutState = null;
		if (fadedOutState != null && fadedOutState != _currentState)
		{
			if (_lifecycleDelegate.isFocused())
			{
				fadedOutState.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
			}
			fadedOutState.resetToInitialState();
		}

		if (_transitionDelegate != null)
		{
			final IOverlayActionTarget.ExecutionDelegate delegate = _transitionDelegate;
			_transitionDelegate = null;
			delegate.done();
		}
	}

	private void stopSlideshow()
	{
		if (_slideshowTask != null)
		{
			final PlaySlideshowTask task = _slideshowTask;
			_slideshowTask = null;
			task.stop();
		}
	}

	void onSlideshowFinished(final PlaySlideshowTask task)
	{
		if (_slideshowTask == task)
		{
			_slideshowTask = null;
		}
	}

	private void updateReadyState()
	{
		// Nothing to load while hidden.
		_lifecycleDelegate.setReadyState(_currentState == null
				? IContentLifecycle.ReadyState.FULL
				: _currentState.getLifecycleDelegate().getReadyState());
	}

	private void dispatchStateProperty()
	{
		final PropertyChange change = new PropertyChange();
		change.view = this;
		change.name = STATE_PROPERTY;
		change.value = _currentState == null ? null : _currentState.getName();
		_propertyChangeSignal.dispatch(change);
	}

	private void dispatchEvent(final OnEventOverlayBinding.Type type)
	{
		final Event event = new Event();
		event.type = type;
		event.view = this;
		_eventSignal.dispatch(event);
	}

	/** Whether this overlay's own bindings (no target) act on the event. */
	private boolean hasOwnEventBinding(final OnEventOverlayBinding.Type type)
	{
		for (IOverlayBinding binding : _overlay.bindings)
		{
			if (binding instanceof OnEventOverlayBinding
					&& ((OnEventOverlayBinding) binding).type == type
					&& ((OnEventOverlayBinding) binding).target == null)
			{
				return true;
			}
		}
		return false;
	}

	// ======================
	// Gestures
	// ======================

	@Override
	public OnGestureListener getOnGestureListener()
	{
		return _gestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
	{
		return _gestureListener;
	}

	private boolean isHorizontalSwipe()
	{
		return _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL
				|| _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE;
	}

	/**
	 * The state direction for a scroll distance along the swipe axis: a swipe to the left (or up)
	 * goes forwards, and backwards for the reverse behaviours.
	 */
	private int swipeDirection(final int distance)
	{
		final boolean reverse = _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE
				|| _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE;
		final int direction = distance > 0 ? 1 : -1;
		return reverse ? -direction : direction;
	}

	private boolean canSwipe(final int direction)
	{
		return _stateViews.size() > 1 && (_overlay.circularViewEnabled || !isLastState(direction));
	}

	private void swipe(final int direction)
	{
		_tracker.trackStart(false);
		moveToNeighbourState(direction, _overlay.circularViewEnabled, _overlay.stateTransitionDuration, null);
	}

	private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener()
	{
		@Override
		public boolean onDown(final MotionEvent e)
		{
			_swipeDistance = 0;
			_swipeHandled = false;
			return _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
		}

		/**
		 * Takes a scroll along the swipe axis when there is a state to go to; any other scroll is
		 * left to the page.
		 */
		@Override
		public OnGestureListener.ScrollDescriptor canScroll(final OnGestureListener.Vector2D delta)
		{
			if (_overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.NONE)
			{
				return null;
			}

			final int along = isHorizontalSwipe() ? delta.x : delta.y;
			final int across = isHorizontalSwipe() ? delta.y : delta.x;
			if (along == 0 || Math.abs(along) <= Math.abs(across) || !canSwipe(swipeDirection(along)))
			{
				return null;
			}

			final OnGestureListener.ScrollDescriptor descriptor = new OnGestureListener.ScrollDescriptor();
			descriptor.delta = new OnGestureListener.Vector2D(delta);
			descriptor.consumed = new OnGestureListener.Vector2D(delta);
			return descriptor;
		}

		@Override
		public OnGestureListener.Vector2D doScroll(final OnGestureListener.Vector2D delta, final OnGestureListener.Vector2D consumed, final OnGestureListener.ScrollDescriptor descriptor)
		{
			_swipeDistance += isHorizontalSwipe() ? delta.x : delta.y;
			return delta;
		}

		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY)
		{
			if (_overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.NONE || _swipeDistance == 0)
			{
				return false;
			}
			// A fling moves the other way to the scroll distance: a fling to the left has a
			// negative velocity.
			final float along = isHorizontalSwipe() ? velocityX : velocityY;
			final int direction = swipeDirection(along < 0 ? 1 : -1);
			_swipeHandled = true;
			_swipeDistance = 0;
			if (canSwipe(direction))
			{
				swipe(direction);
			}
			return true;
		}

		@Override
		public boolean onUp(final MotionEvent e)
		{
			// A swipe over a quarter of the overlay changes the state.
			final int size = isHorizontalSwipe() ? getWidth() : getHeight();
			final boolean handled = !_swipeHandled && _swipeDistance != 0;
			if (handled && Math.abs(_swipeDistance) >= size / 4)
			{
				final int direction = swipeDirection(_swipeDistance);
				if (canSwipe(direction))
				{
					swipe(direction);
				}
			}
			_swipeDistance = 0;
			_swipeHandled = false;
			return handled;
		}

		@Override
		public boolean onSingleTapConfirmed(final MotionEvent e)
		{
			dispatchEvent(OnEventOverlayBinding.Type.CLICK);
			return hasOwnEventBinding(OnEventOverlayBinding.Type.CLICK);
		}

		@Override
		public boolean onDoubleTap(final MotionEvent e)
		{
			dispatchEvent(OnEventOverlayBinding.Type.DOUBLECLICK);
			return hasOwnEventBinding(OnEventOverlayBinding.Type.DOUBLECLICK);
		}
	};

	// ======================
	// Scaling and layout
	// ======================

	/**
	 * The states lie over this view at its origin, so they get the viewport in this view's
	 * coordinates.
	 */
	@Override
	public void setScalingFactor(final float scaleBase, final float scale, final Rect bounds, final boolean isSubViewScaling)
	{
		final Rect viewport = toOwnViewport(bounds);
		for (StateView stateView : _stateViews)
		{
			stateView.setScalingFactor(scaleBase, scale, viewport, isSubViewScaling);
		}
		requestLayout();
	}

	@Override
	public void setViewportWhenScaled(final Rect viewportRect, final boolean isSubViewScaling)
	{
		final Rect viewport = toOwnViewport(viewportRect);
		for (StateView stateView : _stateViews)
		{
			stateView.setViewportWhenScaled(viewport, isSubViewScaling);
		}
	}

	/** A viewport in the parent's coordinates, moved into this view's; null stays null. */
	private Rect toOwnViewport(final Rect parentViewport)
	{
		Rect viewport = null;
		if (parentViewport != null)
		{
			viewport = new Rect();
			UiUtils.setChildViewportRectRelativeToParentViewportRect(new Rect(getLeft(), getTop(), getRight(), getBottom()), parentViewport, viewport);
		}
		return viewport;
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		// Each state sizes itself from the overlay bounds and the scale.
		for (StateView stateView : _stateViews)
		{
			stateView.measure(widthMeasureSpec, heightMeasureSpec);
		}
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
	{
		for (StateView stateView : _stateViews)
		{
			stateView.layout(0, 0, stateView.getMeasuredWidth(), stateView.getMeasuredHeight());
		}
	}
}
