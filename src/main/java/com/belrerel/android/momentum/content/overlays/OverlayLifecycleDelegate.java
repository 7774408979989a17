/*
 * Extends the content lifecycle with overlay registration in a binding-action service and an
 * optional delayed auto-start. Registration happens on onInView, onNear and onFar and is undone on
 * onExitFar, which also detaches the activity-paused handler. An auto-start is tried when the
 * overlay comes into view, gains focus or loses a visibility blocker. It runs a DelayedStarter
 * that calls the empty onAutoStart hook only if the content is still in view, focused and
 * unblocked. Moving near or far, leaving, a manual start or a FolioActivity pause cancels a
 * starter that hasn't fired.
 */
package com.belrerel.android.momentum.content.overlays;

import android.app.Activity;

import com.belrerel.android.momentum.content.LoadPriority;
import com.belrerel.android.momentum.content.delegates.ContentLifecycleDelegate;
import com.belrerel.android.momentum.content.delegates.IContentLifecycle;
import com.belrerel.android.momentum.content.overlays.binding.OverlayBindingActionService;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.Overlay;
import com.belrerel.android.momentum.folioview.FolioActivity;
import com.belrerel.android.momentum.folioview.controller.WindowLocation;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

public class OverlayLifecycleDelegate extends ContentLifecycleDelegate
{
	/**
	 * Non-null while a start is pending and also after one has fired. cancelAutoStart clears only
	 * an unfired starter, so a fired one blocks further auto-starts until resetAutoStart drops it.
	 */
	private DelayedStarter _starter;
	private OverlayBindingActionService _bindingService;
	private boolean _autoStart;
	/**
	 * Milliseconds, passed to Object.wait; zero or less means no wait.
	 */
	private int _autoStartDelay;
	private Executor _executor;
	private final ActivityLifecycleService _activityLifecycleService;
	private final Signal.Handler<Activity> _activityPausedHandler;

	public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, boolean autoStart, int autoStartDelay, Executor executor, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory)
	{
		super(content, LoadPriority.ContentType.OVERLAY, signalFactory);
		
		_bindingService = bindingService;
		_autoStart = autoStart;
		_autoStartDelay = autoStartDelay;
		_executor = executor;

		// Without a lifecycle service, pausing the activity can't cancel a pending start; both
		// finals are still assigned, as Java requires, and onExitFar skips the removal.
		if (activityLifecycleService != null)
		{
			_activityLifecycleService = activityLifecycleService;
			
			_activityPausedHandler = new Signal.Handler<Activity>() 
			{
				@Override
	            public void onDispatch(Activity data) 
				{
		            // Only a FolioActivity pausing cancels the start; other activities pausing are
		            // ignored.
		            if (data instanceof FolioActivity) 
		            	cancelAutoStart();
	            }
			};
			_activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
		}
		else
		{
			_activityLifecycleService = null;
			_activityPausedHandler = null;
		}
	}

	public OverlayLifecycleDelegate(IOverlayView content, boolean autoStart, int autoStartDelay, Executor executor, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory)
	{
		this(content, null, autoStart, autoStartDelay, executor, activityLifecycleService, signalFactory);
	}

	/**
	 * Auto-start disabled, with no executor and no lifecycle service.
	 */
	public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, SignalFactory signalFactory)
	{
		this(content, bindingService, false, 0, null, null, signalFactory);
	}

	/**
	 * Registration comes before the base handling and autoStart after it, so that canAutoStart
	 * reads the state the base class leaves behind.
	 */
	@Override
	public void onInView()
	{
		registerWithBindingService();
		
		super.onInView();

		autoStart();
	}
	
	public void onAutoStart()
	{
	}

	/**
	 * Only cancels a pending auto-start; it never calls onAutoStart itself, and out of view it
	 * just logs an error.
	 */
	public void manuallyStart()
	{
		if (_state != IContentLifecycle.LifecycleState.IN_VIEW)
			DpsLog.e(DpsLogCategory.OVERLAYS, "OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW", _content.getClass().getSimpleName(), _state);
		else
			cancelAutoStart();
	}

	@Override
	public void onNear(int distance, WindowLocation windowLocation)
	{
		registerWithBindingService();
		
		super.onNear(distance, windowLocation);

		cancelAutoStart();
	}

	@Override
	public void onFar(int distance, WindowLocation windowLocation)
	{
		registerWithBindingService();
		
		super.onFar(distance, windowLocation);

		cancelAutoStart();
	}

	@Override
	public void onExitFar()
	{
		super.onExitFar();

		cancelAutoStart();
		unregisterWithBindingService();
		
		if (_activityLifecycleService != null)
			_activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
	}

	@Override
	public void onFocus()
	{
		super.onFocus();

		autoStart();
	}

	/**
	 * resetAutoStart drops even a starter that already fired, so the next focus can auto-start
	 * again; the cancel paths keep a fired starter and so prevent a repeat.
	 */
	@Override
	public void onUnfocus()
	{
		super.onUnfocus();

		resetAutoStart();
	}

	@Override
	public boolean removeVisibilityBlocker(Object blocker)
	{
		boolean result = super.removeVisibilityBlocker(blocker);

		// Removing the last blocker may be what allows a start that was held back. A starter that
		// met a blocker never started, so it is dropped and a new one can run.
		if (result)
			cancelAutoStart();
		autoStart();

		return result;
	}

	/**
	 * DelayedStarter repeats these three checks inline rather than calling this method, so an
	 * override here affects only whether a starter is created.
	 */
	protected boolean canAutoStart()
	{
		return _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused && _visibilityBlockers.isEmpty();
	}

	private void autoStart()
	{
		if (_autoStart && _starter == null && canAutoStart())
		{
			// With no delay the starter runs on the executor if there is one, or otherwise
			// synchronously on the calling thread, so onAutoStart may run inside this call. A
			// positive delay requires an executor.
			if (_autoStartDelay <= 0)
			{
				_starter = new DelayedStarter(0);
				if (_executor != null)
					_executor.execute(_starter);
				else
					_starter.run();
			}
			else
			{
				_starter = new DelayedStarter(_autoStartDelay);
				_executor.execute(_starter);
			}
		}
	}

	protected void resetAutoStart()
	{
		if (_starter != null)
		{
			_starter.cancel();
			_starter = null;
		}
	}

	/**
	 * cancel returns false once onAutoStart has run, so a started starter stays in place.
	 */
	private void cancelAutoStart()
	{
		if (_starter != null && _starter.cancel())
			_starter = null;
	}

	private void registerWithBindingService()
	{
		if (_bindingService != null)
		{
			// The constructor takes an IOverlayView, so these casts hold for content passed
			// through it.
			Article article = ((IOverlayView)_content).getArticle();
			Overlay overlay = ((IOverlayView) _content).getData();
			_bindingService.registerOverlay(article, overlay, _content.getView());
		}
	}

	private void unregisterWithBindingService()
 	{
		if (_bindingService != null)
		{
			Article article = ((IOverlayView)_content).getArticle();
			Overlay overlay = ((IOverlayView) _content).getData();
			_bindingService.unregisterOverlay(article, overlay);
		}
	}

	/**
	 * run and cancel synchronize on the starter, so a cancel issued while onAutoStart runs waits
	 * until it returns.
	 */
	private class DelayedStarter implements Runnable
	{
		private int _delay;
		private boolean _canceled = false;
		private boolean _hasStarted = false;
	
		public DelayedStarter(int delay)
		{
			_delay = delay;
		}
	
		@Override
		public synchronized void run()
		{
			if (_delay > 0)
			{
				try
				{
					// wait releases the monitor, so cancel can enter and wake the starter early.
					// An interrupt or a spurious wake-up also ends the wait, and the checks below
					// then decide.
					wait(_delay);
				}
				catch(InterruptedException ex) { }
			}
	
			// State, focus and blockers are checked again because any may have changed during the wait.
			if (!_canceled && _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused && _visibilityBlockers.isEmpty())
			{
				_hasStarted = true;
				onAutoStart();
			}
		}
		
		public synchronized boolean cancel()
		{
			_canceled = true;
			
			// Wake up our wait()
			notifyAll();
			
			// True when onAutoStart has not run, including when this cancel cut the wait short;
			// the caller then drops the starter.
			return !_hasStarted;
		}
	}
}
