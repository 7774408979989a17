/*
 * Plays one video overlay full screen, sharing playback state with the VideoOverlayViewModel that
 * FolioViewModel exposes as its fullscreen overlay. onResume prepares the video view, and onReady
 * seeks to the stored time and may start playback. onPause saves position and playing state
 * without notifying listeners and then unprepares. onDestroy, when the activity is finishing,
 * re-sets those values so the change is dispatched. Tapping the video toggles the controls.
 * Control signals drive play, pause and exit, and the view model's playing-changed signal closes
 * the activity once playback stops. Analytics events go through the overlay's VideoOverlayTracker.
 */
package com.belrerel.android.momentum.content.overlays;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.analytics.overlays.VideoOverlayTracker;
import com.belrerel.android.momentum.content.delegates.IPlayable;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.VideoOverlay;
import com.belrerel.android.momentum.folioview.model.ContentViewModel;
import com.belrerel.android.momentum.folioview.model.FolioViewModel;
import com.belrerel.android.momentum.folioview.model.VideoOverlayViewModel;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.utils.DeviceUtils;
import com.belrerel.android.momentum.utils.DpsActivity;

import javax.inject.Inject;

public class FullscreenVideoActivity extends DpsActivity implements CustomVideoView.OnErrorListener, CustomVideoView.OnFinishedListener, CustomVideoView.OnReadyListener {
	@Inject DeviceUtils			 _deviceUtils;
	@Inject FolioViewModel 		 _folioViewModel;
	private VideoOverlayViewModel _videoViewModel;
	private VideoOverlayTracker	  _tracker;
	
	private CustomVideoView				_videoView  = null;
	private FullscreenCustomVideoControls _videoControls = null;
	
	private final boolean _immersiveModeEnabled;

	/**
	 * onReady auto-starts a video that does not play in context only on the first readiness; later
	 * readiness (after resume or rotation) starts it only if the view model says it was playing.
	 */
	private boolean _isFirstTimeBeingReady      = true;
	/**
	 * Set on every resume so the first user-initiated play afterwards sends the start events once;
	 * cleared when onReady starts playback itself.
	 */
	private boolean _needsAnalyticsStartEvent	= false;

	public FullscreenVideoActivity()
	{
		// Injection happens here rather than through the adapter's get(), so _deviceUtils is
		// already set when the final immersive flag is read on the next line.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		_immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		_videoViewModel = _folioViewModel.getFullscreenVideoOverlay();
		// The fullscreen overlay has to be placed in the FolioViewModel before this activity
		// starts; without it nothing here can run.
		if (_videoViewModel == null) throw new IllegalStateException("View model did not contain the video overlay");
		
		_tracker = _videoViewModel.getTracker();
		_videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);

		final VideoOverlay videoOverlayData = _videoViewModel.model;

		setContentView(R.layout.article_video);

		_videoView = (CustomVideoView) findViewById(R.id.article_video);
		_videoView.setDataUri(videoOverlayData.uri);
		_videoView.addOnReadyListener(this);
		_videoView.addOnFinishedListener(this);
		_videoView.addOnErrorListener(this);
		_videoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Tapping shows or hides the controls only when pausing is allowed; otherwise they
				// stay invisible as set below.
				if (_videoViewModel.model.allowPause) {
					toggleControlVisibility();
				}
			}
		});
		
		_videoControls = (FullscreenCustomVideoControls) findViewById(R.id.article_video_controls);
		_videoControls.setCustomVideoView(_videoView);
		_videoControls.setVisibility(View.INVISIBLE);
		_videoControls.setFullscreenState(CustomVideoControls.FullscreenState.YES);
		_videoControls.getFullscreenClickedSignal().add(_fullscreenButtonClickedHandler);
		_videoControls.getTogglePlayClickedSignal().add(_togglePlayButtonClickedHandler);
		
		// A stored position equal to the one recorded at the end of the last playthrough (see
		// onFinishedPlaying) means the video last ran to its end, so the view model is reset
		// instead of reopening there.
		if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()) _videoViewModel.reset();
	}
	
	@Override
	public void onReady()
	{
		adjustVideoControlsPositionInImmersiveMode();
		
		// Runs each time the video view becomes prepared: after every onResume, including the one
		// that follows a rotation.
		final int seekTime = _videoViewModel.getSeekTime();
        
        _videoView.seekTo(seekTime, true);
        _videoControls.setSeekBarProgress(seekTime);

        // Plays if the view model was playing, or on first readiness when playInContext is false.
        // With playInContext false this sends a start event; with true it sends a resume event,
        // because playback began in the page.
        if (_videoViewModel.isPlaying() || (!_videoViewModel.model.playInContext && _isFirstTimeBeingReady)) {
            _needsAnalyticsStartEvent = false;
            if (!_videoViewModel.model.playInContext) {
            	_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
            } else {
            	_tracker.trackVideoResume(_videoView.getProgress());
            }
        	_videoView.play();
        }
        _isFirstTimeBeingReady = false;
	}
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		adjustVideoControlsPositionInImmersiveMode();
	}

	@Override
	public void onFinishedPlaying()
	{
		_tracker.trackVideoStop(_videoView.getProgress());

		// The finished position is stored before reset so onCreate can later recognise a video
		// that was played to its end.
		_videoViewModel.setFinishedSeekTime(_videoView.getProgress());
		_videoViewModel.reset();
		
		finish();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Progress and state are read only from a prepared view. A rotation or a finish keeps the
		// real playing state so it carries over or back. Going to the background stores "not
		// playing", so the video does not restart on its own.
		if (_videoView.isPrepared()) {
			_videoViewModel.setSeekTime(_videoView.getProgress(), _videoView, ContentViewModel.DispatchChange.NO);
			if (isChangingConfigurations() || this.isFinishing()) {
				_videoViewModel.setPlaying(_videoView.getState() == CustomVideoView.State.PLAYING, _videoView, ContentViewModel.DispatchChange.NO);
			} else {
				_videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.NO);
			}
		}
		if (_videoView.getState() == CustomVideoView.State.PLAYING) {
			_tracker.trackVideoPause(_videoView.getProgress());
			_videoView.pause();
		}
		// Releases the player; onResume prepares it again, which leads back to onReady.
		_videoView.unprepare();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		_needsAnalyticsStartEvent = true;
		_videoView.prepare();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (this.isFinishing()) {
			// Re-sets the already stored values with DispatchChange.YES, so listeners learn the
			// final state only once the activity really ends.
			_videoViewModel.setPlaying(_videoViewModel.isPlaying(), _videoView, ContentViewModel.DispatchChange.YES);
			_videoViewModel.setSeekTime(_videoViewModel.getSeekTime(), _videoView, ContentViewModel.DispatchChange.YES);
			if (!_videoViewModel.model.playInContext) {
				_tracker.trackVideoStop(_videoView.getProgress());
			}
		}
		
		_videoView.close();
		// Detaches the handler so the view model no longer calls into a destroyed activity.
		_videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
	}
	
	@Override
	public void finish() 
	{
		super.finish();
		
		// Disable the transition animation.
		overridePendingTransition(0, 0);
	}
	
	@Override
    protected void onNewIntent(final Intent intent)
    {
		// Recreating runs onCreate again, so the fullscreen overlay now held by the view model is
		// reloaded.
		this.recreate();
    }

	@Override
	public void onError(final MediaPlayer mediaPlayer, final int what, final int extra)
	{
		DpsLog.e(DpsLogCategory.VIDEO, "An error occured while rendering fullscreen video (what=%d, extra=%d).", what, extra);				
		// An error is handled like reaching the end: the stop is tracked, the view model is reset
		// and the activity closes.
		onFinishedPlaying();
	}
	
	@Override
	public boolean dispatchTouchEvent(final MotionEvent event)
	{
		// The event is dispatched first so the controls still receive it. While they are visible,
		// the hide timer is held off from touch down to touch up, so the controls do not vanish
		// under the user's finger.
		final boolean result = super.dispatchTouchEvent(event);

		if (_videoControls.getVisibility() == View.VISIBLE) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				_videoControls.setHideTimerEnabled(false);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				_videoControls.setHideTimerEnabled(true);
			}
		}
		
		return result;
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// If we're not being destroyed and re-created then that means that the user
		// navigated away from the activity, so "progress" tracking needs to stop.
		if (!isChangingConfigurations() && !isFinishing()) {
			_tracker.trackVideoStop(_videoView.getProgress());
		}
	}

	private void toggleControlVisibility()
	{
		_tracker.trackStart(false);

		if (_videoControls.getVisibility() == View.VISIBLE) {
			_videoControls.setHideTimerEnabled(false);
			_videoControls.setVisibility(View.INVISIBLE);
		} else {
			_videoControls.setVisibility(View.VISIBLE);
			_videoControls.setHideTimerEnabled(true);
		}
	}
	
	/**
	 * In immersive mode, positions the FullscreenCustomVideoControls above the soft navigation bar,
	 * within the visible portion of the screen.
	 */
	@SuppressLint("NewApi")
	private void adjustVideoControlsPositionInImmersiveMode()
	{
		if (_immersiveModeEnabled) {
			final Point point = new Point();
			getWindowManager().getDefaultDisplay().getRealSize(point);
			final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, _videoControls.getHeight());
			// Puts the controls just above the soft navigation bar. Example: real height 1920,
			// controls 120, bar 144 gives a top margin of 1656.
			lp.topMargin = point.y - _videoControls.getHeight() - _deviceUtils.getSoftNavigationBarHeight();
			_videoControls.setLayoutParams(lp);
		}
	}


	/**
	 * The fullscreen button in fullscreen mode means leave fullscreen, so it simply finishes.
	 */
	private Signal.Handler<Void> _fullscreenButtonClickedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(final Void param)
		{
			finish();
		}
	};

	private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
		@Override
		public void onDispatch(final Object sender)
		{
			// If the sender is not this handler and the video is no longer playing, dismiss this fullscreen video.
			if ((sender != this) && !_videoViewModel.isPlaying()) {
				_videoView.close();
				FullscreenVideoActivity.this.finish();
			}
		}
	};
	
	private final Signal.Handler<IPlayable.PlayState> _togglePlayButtonClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
		@Override
		public void onDispatch(final IPlayable.PlayState playState)
		{
			if (playState == IPlayable.PlayState.PLAYING) {
				// Only the first play after a resume reports start; later plays report resume
				// only.
				if (_needsAnalyticsStartEvent) {
					_needsAnalyticsStartEvent = false;
					_tracker.trackStart(false);
					_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
				}
				_tracker.trackVideoResume(_videoView.getProgress());
				_videoView.play();
			} else if (playState == IPlayable.PlayState.PAUSED) {
				_tracker.trackVideoPause(_videoView.getProgress());
				_videoView.pause();
			} else {
				// The controls are expected to send only PLAYING or PAUSED.
				throw new IllegalArgumentException("Unexpected play state: " + playState);
			}
		}
	};
}
