package com.belrerel.android.momentum.content.overlays;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.SignalFactory;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import javax.inject.Inject;

/**
 * This class constructs and manages an animation to crossfade between two views. This class will
 * implement an Animator.AnimatorListener to execute a handler upon completion of the animation.
 */
public class SlideshowAnimator implements Animator.AnimatorListener
{
	@Inject
	AnimatorSetFactory _animatorSetFactory;

	private boolean _isCanceled = false;
	private boolean _isTerminated = false;

	private final MultiStateOverlayView _msoView;
	private final StateView _fadeInView;
	private final StateView _fadeOutView;
	private final AnimatorSet _animatorSet;
	private final boolean _needsSoftwareRendering;
	private final Object _synchronizer;

	private Signal.Handler<StateView> _handler;

	/**
	 * Constructs a new SlideshowAnimator object for the given views, setting up a crossfade using the
	 * given animation factory with the given duration in milliseconds. An external synchronizer must
	 * be given to enforce that the class does not operate after being cancelled.
	 * 
	 * @param msoView
	 *            {@link MultiStateOverlayView}
	 * @param fadeInView
	 *            StateView to fade in
	 * @param fadeOutView
	 *            StateView to fade out
	 * @param duration
	 *            Duration of the fade in milliseconds
	 * @param synchronizer
	 *            Synchronization object
	 */
	public SlideshowAnimator(MultiStateOverlayView msoView, StateView fadeInView,
			StateView fadeOutView, int duration, SignalFactory signalFactory,
			Object synchronizer)
	{
		// The injected factory is used a few lines below, so injection has to run before anything
		// else in the constructor.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		// Either view may be null on its own, which gives a one-sided fade, but not both.
		if(fadeInView == null && fadeOutView == null)
		{
			throw new InvalidParameterException("Cannot create a crossfade animation without "
					+ "at least one view object.");
		}

		_msoView = msoView;
		_fadeInView = fadeInView;
		_fadeOutView = fadeOutView;
		_synchronizer = synchronizer;
		_animatorSet = _animatorSetFactory.createAnimatorSet();

		ArrayList<Animator> animations = new ArrayList<Animator>();

		if(_fadeInView != null)
		{
			ObjectAnimator fadeInAnimation = ObjectAnimator.ofFloat(_fadeInView, "alpha", 0.0f, 1.0f);
			fadeInAnimation.setDuration(duration);
			animations.add(fadeInAnimation);
		}

		if(_fadeOutView != null)
		{
			ObjectAnimator fadeOutAnimation = ObjectAnimator.ofFloat(_fadeOutView, "alpha", 1.0f, 0.0f);
			fadeOutAnimation.setDuration(duration);
			animations.add(fadeOutAnimation);
		}

		// The listener is added before start(), so finishing the animation reaches terminate(true)
		// through onAnimationEnd.
		_animatorSet.addListener(this);
		_animatorSet.playTogether(animations);

		// Software layers are switched on only for API level 15. On every other level the views'
		// layer types are never touched.
		if(Build.VERSION.SDK_INT == 15)
			_needsSoftwareRendering = true;
		else
			_needsSoftwareRendering = false;
	}

	/**
	 * Sets the handler to be called upon animation completion.
	 * 
	 * @param handler
	 *            Handler
	 */
	public void setAnimationsCompleteHandler(Signal.Handler<StateView> handler)
	{
		_handler = handler;
	}

	public void start()
	{
		synchronized(_synchronizer)
		{
			// After a cancel or a completed run, start() does nothing, so a terminated animator
			// can't be restarted.
			if(!_isTerminated)
			{
				if(_fadeInView != null)
				{
					// On API level 15 the crossfade is rendered with software layers.
					if(_needsSoftwareRendering)
						_fadeInView.setLayerType(View.LAYER_TYPE_SOFTWARE);

					// Lifts this overlay's visibility block on the incoming view before the fade
					// begins, so it can show while its alpha rises.
					_fadeInView.getLifecycleDelegate().removeVisibilityBlocker(_msoView);
				}

				if(_fadeOutView != null)
				{
					if(_needsSoftwareRendering)
						_fadeOutView.setLayerType(View.LAYER_TYPE_SOFTWARE);
				}

				_animatorSet.start();
			}
		}
	}

	/**
	 * Cancels the current animation.
	 */
	public void cancel()
	{
		terminate(false);
	}

	/**
	 * Returns true if and only if the animation was canceled.
	 * 
	 * @return True if canceled
	 */
	public boolean isCanceled()
	{
		return _isCanceled;
	}

	private void terminate(boolean isComplete)
	{
		synchronized(_synchronizer)
		{
			// After a cancel, every later call does nothing. A completion does not set
			// _isCanceled, so only a cancel makes this one-shot.
			if(!_isCanceled)
			{
				_isTerminated = true;

				if(!isComplete)
				{
					// This must be set before end(). end() calls onAnimationEnd on this thread,
					// and the monitor is re-entrant. That call then finds _isCanceled true, so the
					// handler is not dispatched for a cancelled run.
					_isCanceled = true;

					if(_animatorSet.isRunning())
						_animatorSet.end();

					// Hardware layers are put back only on the cancel path.
					if(_fadeInView != null)
					{
						if(_needsSoftwareRendering)
							_fadeInView.setLayerType(View.LAYER_TYPE_HARDWARE);
					}

					if(_fadeOutView != null)
					{
						if(_needsSoftwareRendering)
							_fadeOutView.setLayerType(View.LAYER_TYPE_HARDWARE);
					}
				}

				// On both cancel and completion, the outgoing view is blocked again by this
				// overlay.
				if(_fadeOutView != null)
					_fadeOutView.getLifecycleDelegate().addVisibilityBlocker(_msoView);

				// The handler receives the incoming view, which is null for a fade-out-only
				// animation.
				if(isComplete && _handler != null)
				{
					_handler.onDispatch(_fadeInView);
				}
			}
		}
	}

	@Override
	public void onAnimationStart(Animator animation)
	{
	}

	@Override
	public void onAnimationRepeat(Animator animation)
	{
	}

	@Override
	public void onAnimationEnd(Animator animation)
	{
		terminate(true);
	}

	@Override
	public void onAnimationCancel(Animator animation)
	{
	}
}
