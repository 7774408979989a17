/*
 * Compound overlay with a play/pause button, a fullscreen button and a seek bar that drives a
 * CustomVideoView. The constructor injects a SignalFactory through the application graph, creates
 * two signals and inflates the layout. Button clicks do not control playback themselves: they
 * dispatch signals that other code handles. The attached video view calls back here to size and
 * advance the seek bar and to swap the play icon. Dragging the seek bar pauses and seeks the
 * video. Each interaction restarts a four-second timer that hides the overlay.
 */
package com.belrerel.android.momentum.content.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.content.delegates.IPlayable;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.SignalFactory;

import javax.inject.Inject;

public class CustomVideoControls extends FrameLayout implements SeekBar.OnSeekBarChangeListener, CustomVideoView.OnPlayStateChangeListener, CustomVideoView.OnProgressListener, CustomVideoView.OnReadyListener
{
	// Fields
	protected CustomVideoView _videoView;
	/**
	 * Held until onReady, because before the duration is known the seek bar's max is too small and
	 * setProgress clamps the value; onReady sets max first and then reapplies this.
	 */
	private int _seekToWhenReady = 0;
	/**
	 * Set when a drag starts during playback and cleared when it ends, so only a drag that
	 * interrupted playback resumes it.
	 */
	private boolean _wasPlaying;
	/**
	 * INVISIBLE rather than GONE, so the overlay keeps its layout space.
	 */
	private Runnable _hideControlsRunnable = new Runnable() {

		@Override
		public void run()
		{
			setVisibility(View.INVISIBLE);
		}
	};

	// Signals
	@Inject SignalFactory _signalFactory;
	/**
	 * Carries the state the user asks for, which is the opposite of the current one.
	 */
	private final SignalFactory.SignalImpl<IPlayable.PlayState> _togglePlayClickedSignal;
	private final SignalFactory.SignalImpl<Void> _fullscreenClickedSignal;

	// View references
	private final ImageButton _togglePlayButton;
	private final ImageButton _fullscreenButton;
	private final SeekBar _seekBar;

	public CustomVideoControls(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Inject dependencies
		MainApplication app = (MainApplication) context.getApplicationContext();
		// Must come before the signals are created, since it fills _signalFactory; the application
		// context has to be a MainApplication, or the cast throws.
		app.getApplicationGraph().inject(this);

		// Initialize signals
		_togglePlayClickedSignal = _signalFactory.createSignal();
		_fullscreenClickedSignal = _signalFactory.createSignal();

		// Inflate view
		inflate(getContext(), R.layout.video_player_layout, this);
		_togglePlayButton = (ImageButton) findViewById(R.id.video_togglePlayButton);
		_togglePlayButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Clicks before setCustomVideoView are ignored.
				if (_videoView != null) {

					// Example: while the video plays, a click dispatches PAUSED; the icon changes
					// only when the view reports the new state.
					if (_videoView.isPlaying()) {
						_togglePlayClickedSignal.dispatch(IPlayable.PlayState.PAUSED);
					} else {
						_togglePlayClickedSignal.dispatch(IPlayable.PlayState.PLAYING);
					}

					setHideTimerEnabled(true);
				}
			}
		});
		_fullscreenButton = (ImageButton) findViewById(R.id.video_fullscreenButton);
		_fullscreenButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Void signal, so the payload is null.
				_fullscreenClickedSignal.dispatch(null);
				setHideTimerEnabled(true);
			}
		});

		_seekBar = (SeekBar) findViewById(R.id.video_seekBar);
		_seekBar.setOnSeekBarChangeListener(this);
	}

	public void setCustomVideoView(CustomVideoView videoView)
	{
		// Unhooks the previous view so its callbacks stop updating these controls; the new view
		// must be non-null.
		if (_videoView != null)
		{
			_videoView.removeOnReadyListener(this);
			_videoView.removeOnProgressListener(this);
			_videoView.removeOnPlayStateChangeListener(this);
		}

		_videoView = videoView;
		_videoView.addOnReadyListener(this);
		_videoView.addOnProgressListener(this);
		_videoView.addOnPlayStateChangeListener(this);
	}

	public int getSeekBarProgress()
	{
		return _seekBar.getProgress();
	}

	public void setSeekBarProgress(int progress)
	{
		_seekToWhenReady = progress;
		_seekBar.setProgress(progress);
	}

	// ================
	// Hide timer
	// ================

	public void setHideTimerEnabled(boolean value)
	{
		// Has no effect while hidden, so the overlay must be made visible before the timer is
		// armed.
		if (getVisibility() == VISIBLE)
		{
			if (value)
			{
				// Removing first means repeated calls restart one countdown instead of queuing
				// several hides.
				removeCallbacks(_hideControlsRunnable);
				postDelayed(_hideControlsRunnable, 4000L);
			}
			else
			{
				removeCallbacks(_hideControlsRunnable);
			}
		}
	}

	// ================
	// Fullscreen state
	// ================

	public enum FullscreenState { YES, NO }

	void setFullscreenState(FullscreenState state)
	{
		if (state == null)
		{
			throw new IllegalArgumentException("State must be non-null!");
		}

		if (state == FullscreenState.YES)
		{
			_fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.video_exitfullscreen_button));
		}
		else
		{
			_fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.video_fullscreen_button));
		}
	}

	// =================
	// Signal accessors
	// =================

	Signal<IPlayable.PlayState> getTogglePlayClickedSignal()
	{
		return _togglePlayClickedSignal;
	}

	Signal<Void> getFullscreenClickedSignal()
	{
		return _fullscreenClickedSignal;
	}

	// ==========================
	// CustomVideoView listeners
	// ==========================

	@Override
	public void onReady() {
		if (_videoView != null)
		{
			// Seek bar units become those of getDuration, and seekTo and onProgress use the same
			// scale.
			_seekBar.setMax(_videoView.getDuration());
			_seekBar.setProgress(_seekToWhenReady);
		}
	}

	@Override
	public void onProgress(int progress) {
		_seekBar.setProgress(progress);
	}

	@Override
	public void onPlayStateChange(CustomVideoView.OnPlayStateChangeListener.Playing playing) {

		Resources resources = getResources();

		if (playing == CustomVideoView.OnPlayStateChangeListener.Playing.YES)
		{
			_togglePlayButton.setImageDrawable(resources.getDrawable(R.drawable.video_pause_button));
		}
		else
		{
			_togglePlayButton.setImageDrawable(resources.getDrawable(R.drawable.video_play_button));
		}
	}

	// ===============================
	// OnSeekBarChangeListener methods
	// ===============================

	@Override
	public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {

		// Ignores programmatic changes from onProgress and onReady, which would otherwise feed
		// seeks back into the video.
		if (_videoView != null && fromUser) {
			_videoView.seekTo(_seekBar.getProgress(), true);
			setHideTimerEnabled(true);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

		if (_videoView != null) {

			// Any state other than PLAYING leaves _wasPlaying false, so playback is not resumed
			// afterwards.
			if (_videoView.getState() == CustomVideoView.State.PLAYING) {
				_wasPlaying = true;
			}
			// Pauses for the whole drag so playback does not move the thumb under the finger.
			_videoView.pause();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		if (_videoView != null) {

			if (_wasPlaying) {
				_videoView.play();
			}
			_wasPlaying = false;
		}
	}

}
