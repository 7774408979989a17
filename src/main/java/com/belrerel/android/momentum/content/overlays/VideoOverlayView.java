/*
 * Shows a video overlay on an article page, either playing the video inline in a CustomVideoView
 * with custom controls or handing it to a fullscreen activity, as the model's playInContext flag
 * decides. Requests to play, pause, reset and release go through a ContentPlayDelegate subclass,
 * which updates the delegate's state and posts the matching private method to the UI thread. An
 * OverlayLifecycleDelegate subclass drives preparing and unloading as the page nears, enters and
 * leaves view. The view and the shared VideoOverlayViewModel mirror seek time and playing state
 * through signal handlers attached in prepare and detached in unload. Each handler ignores changes
 * whose source is this view's own video view. Overlay actions, gestures and video view callbacks
 * are routed back through the play delegate.
 */
package com.belrerel.android.momentum.content.overlays;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.analytics.overlays.ITrackableOverlay;
import com.belrerel.android.momentum.analytics.overlays.OverlayTracker;
import com.belrerel.android.momentum.analytics.overlays.VideoOverlayTracker;
import com.belrerel.android.momentum.content.IPlayableContent;
import com.belrerel.android.momentum.content.MediaPlaybackManager;
import com.belrerel.android.momentum.content.delegates.ContentPlayDelegate;
import com.belrerel.android.momentum.content.delegates.IContentLifecycle;
import com.belrerel.android.momentum.content.delegates.IPlayable;
import com.belrerel.android.momentum.content.overlays.binding.IOverlayActionTarget;
import com.belrerel.android.momentum.content.overlays.binding.OverlayBindingActionService;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.Dimension;
import com.belrerel.android.momentum.foliomodel.OnEventOverlayBinding;
import com.belrerel.android.momentum.foliomodel.OverlayAction;
import com.belrerel.android.momentum.foliomodel.PauseOverlayAction;
import com.belrerel.android.momentum.foliomodel.StartOverlayAction;
import com.belrerel.android.momentum.foliomodel.StopOverlayAction;
import com.belrerel.android.momentum.foliomodel.VideoOverlay;
import com.belrerel.android.momentum.folioview.controller.WindowLocation;
import com.belrerel.android.momentum.folioview.gesture.FolioViewGestureDetector;
import com.belrerel.android.momentum.folioview.gesture.HasOnDoubleTapListener;
import com.belrerel.android.momentum.folioview.gesture.HasOnGestureListener;
import com.belrerel.android.momentum.folioview.gesture.OnGestureListener;
import com.belrerel.android.momentum.folioview.model.ContentViewModel;
import com.belrerel.android.momentum.folioview.model.FolioViewModel;
import com.belrerel.android.momentum.folioview.model.VideoOverlayViewModel;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.Orientation;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.ActivityLifecycleService;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

public class VideoOverlayView extends FrameLayout implements ITrackableOverlay, IPlayableContent,
		CustomVideoView.OnErrorListener, CustomVideoView.OnFinishedListener, CustomVideoView.OnPlayStateChangeListener,
		CustomVideoView.OnReadyListener, IOverlayView, IOverlayActionTarget, HasOnDoubleTapListener, HasOnGestureListener {

	/**
	 * True only for the duration of launchFullScreenActivity; while it is set, release skips
	 * tracking a video stop.
	 */
	private boolean _launchingFullScreen;

	/**
	 * Stays null when the model does not play in context, since initView only looks it up in that
	 * case.
	 */
	private CustomVideoView _videoView = null;

	private CustomVideoControls _videoControls = null;

	private View _videoContainer = null;

	/**
	 * True while the seek and playing handlers are registered on the view model, so prepare does
	 * not add them twice and unload only removes them when present.
	 */
	private boolean _listeningToViewModel = false;

	private final VideoOverlayTracker _tracker;

	private final Article _article;

	private final VideoOverlayViewModel _videoViewModel;

	private final Orientation _orientation;

	private final ContentPlayDelegate _playDelegate;

	private final OverlayLifecycleDelegate _lifecycleDelegate;

	@Inject
	BackgroundExecutor _executor;

	@Inject
	FolioViewGestureDetector _gestureDetector;

	@Inject
	MediaPlaybackManager _mediaManager;

	@Inject
	ThreadUtils _threadUtils;

	@Inject
	FolioViewModel _folioViewModel;

	/**
	 * Pending start action; it is completed in onFinishedPlaying and cancelled when a newer start
	 * arrives, on reset, or on error.
	 */
	private IOverlayActionTarget.ExecutionDelegate _currentExecutionDelegate = null;

	/**
	 * Set when play actually starts while in view and cleared on reset; onReady uses it to decide
	 * whether to restore the model's seek time, and a tap uses it to choose between toggling and
	 * starting.
	 */
	private boolean _hasPlayedSinceLastReset = false;

	public VideoOverlayView(Context context, Article article, VideoOverlayViewModel videoViewModel, Orientation orientation,
			OverlayBindingActionService overlayBindingActionService, ActivityLifecycleService activityLifecycleService,
			SignalFactory signalFactory) {
		super(context);
		_article = article;
		_videoViewModel = videoViewModel;
		_orientation = orientation;

		// Injection must happen before the delegates below are built, because they read
		// _threadUtils and the injected _executor.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_tracker = _videoViewModel.getTracker();

		// initView uses the bounds for the current orientation; if the model lacks them, nothing
		// is inflated and the child view fields stay null.
		initView();

		if (_videoViewModel.model.contentDescriptionForAutomation != null) {
			setContentDescription(_videoViewModel.model.contentDescriptionForAutomation);
		}

		// Each override lets the base delegate update its state first, and only when that reports
		// a change posts the matching private method of this view to the UI thread, so callers may
		// be on any thread.
		_playDelegate = new ContentPlayDelegate(this) {
			@Override
			public boolean play() {
				boolean shouldContinue = super.play();

				// An overlay that does not play in context proceeds even when the base play
				// declines, because it launches the fullscreen activity instead.
				if (shouldContinue || !_videoViewModel.model.playInContext) {
					_threadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							VideoOverlayView.this.play();
						}
					});
					return true;
				}

				return false;
			}

			@Override
			public boolean pause() {
				if (super.pause()) {
					_threadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							VideoOverlayView.this.pause();
						}
					});
					return true;
				}

				return false;
			}

			@Override
			public void release() {
				super.release();
				// Release posts unconditionally, since the base method returns no result to check.
				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						VideoOverlayView.this.release();
					}
				});
			}

			@Override
			public boolean reset() {
				if (super.reset()) {
					_threadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							VideoOverlayView.this.reset();
						}
					});
					return true;
				}

				return false;
			}

			@Override
			public boolean changeVolume(float volume) {
				return super.changeVolume(volume);
			}
		};

		// autoStart and autoStartDelay come straight from the model.
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, overlayBindingActionService,
				videoViewModel.model.autoStart, videoViewModel.model.autoStartDelay, _executor, activityLifecycleService, signalFactory) {
			@Override
			public void onNear(int lastSeen, WindowLocation currentWindowLocation) {
				super.onNear(lastSeen, currentWindowLocation);

				// Nearing and entering view both call prepare; because prepare checks
				// _listeningToViewModel, a second call does nothing.
				VideoOverlayView.this.prepare();
			}

			@Override
			public void onInView() {
				super.onInView();

				VideoOverlayView.this._tracker.trackView();

				VideoOverlayView.this.prepare();
			}

			@Override
			public void onAutoStart() {
				// An automatic start is tracked with true, while a start through the private play
				// tracks false.
				VideoOverlayView.this._tracker.trackStart(true);
				VideoOverlayView.this.getPlayDelegate().play();
			}

			@Override
			public void onExitFar() {
				super.onExitFar();
				VideoOverlayView.this.unload();
			}

			@Override
			public void onUnfocus() {
				super.onUnfocus();
				// Losing focus resets playback, which rewinds and hides inline video, before
				// unloading; leaving the far range only unloads.
				VideoOverlayView.this._playDelegate.reset();
				VideoOverlayView.this.unload();

			}

			@Override
			public IContentLifecycle.ReadyState getReadyState() {
				return IContentLifecycle.ReadyState.FULL;
			}

			@Override
			public boolean addVisibilityBlocker(Object visibilityBlocker) {
				// A blocker is only registered when the play state is not PLAYING; while playing,
				// the request is turned down with false.
				if (VideoOverlayView.this._playDelegate.getPlayState() != IPlayable.PlayState.PLAYING) {
					return super.addVisibilityBlocker(visibilityBlocker);
				} else {
					return false;
				}
			}
		};

		// Resumes playback when the shared view model already records the overlay as playing.
		if (_videoViewModel.isPlaying()) {
			_playDelegate.play();
		}
	}

	private void initView() {
		Rect bounds = null;

		// Any orientation other than PORTRAIT uses the landscape bounds.
		if (_orientation == Orientation.PORTRAIT) {
			bounds = _videoViewModel.model.portraitBounds;
		} else {
			bounds = _videoViewModel.model.landscapeBounds;
		}

		if (bounds == null) {
			DpsLog.e(DpsLogCategory.OVERLAYS, "VideoOverlayView: called for non-existent orientation");
		} else {

			// The overlay takes the authored size, for example bounds from (10,20) to (330,260)
			// give a 320 by 240 layout.
			this.setLayoutParams(new FrameLayout.LayoutParams(bounds.width(), bounds.height()));

			inflate(getContext(), R.layout.view_video_overlay, this);

			_videoControls = (CustomVideoControls) findViewById(R.id.video_controls);

			if (_videoViewModel.model.playInContext) {
				_videoView = (CustomVideoView) findViewById(R.id.video_view);

				_videoView.setDataUri(_videoViewModel.model.uri);
				_videoView.addOnFinishedListener(this);
				_videoView.addOnReadyListener(this);
				_videoView.addOnErrorListener(this);
				_videoView.addOnPlayStateChangeListener(this);

				_videoView.setSize(new Dimension(bounds.width(), bounds.height()));

				_videoControls.setCustomVideoView(_videoView);

				_videoControls.getTogglePlayClickedSignal().add(_togglePlayClickedHandler);

				_videoControls.getFullscreenClickedSignal().add(_fullScreenClickedHandler);

				_videoView.getCreatingMediaPlayerSignal().add(_creatingMediaPlayerHandler);
			}

			// Container and controls start hidden; playVideo shows the container and a tap can
			// show the controls.
			_videoContainer = findViewById(R.id.video_container);
			_videoContainer.setVisibility(View.INVISIBLE);
			_videoControls.setVisibility(View.INVISIBLE);
		}

	}

	private final Signal.Handler<IPlayable.PlayState> _togglePlayClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
		@Override
		public void onDispatch(IPlayable.PlayState value) {
			if (value == IPlayable.PlayState.PLAYING) {
				// Check to see if the video is in the "finished state" and reset the seek position if necessary.
				if (_videoView.getProgress() == _videoViewModel.getFinishedSeekTime()) {
					_videoView.seekTo(0, true);
				}
				_playDelegate.play();
			} else if (value == IPlayable.PlayState.PAUSED) {
				_playDelegate.pause();
			} else {
				// Only PLAYING and PAUSED are expected from the toggle; any other state is
				// rejected with an exception.
				throw new IllegalArgumentException("Unexpected play state: " + value);
			}
		}
	};

	private final Signal.Handler<Void> _fullScreenClickedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void value) {
			launchFullScreenActivity();
		}
	};

	private final Signal.Handler<CustomVideoView> _creatingMediaPlayerHandler = new Signal.Handler<CustomVideoView>() {
		@Override
		public void onDispatch(CustomVideoView value) {
			// Creating a media player claims media focus for this overlay through the playback
			// manager.
			_mediaManager.setFocusContent(VideoOverlayView.this);
		}
	};

	private void prepare() {
		// Handlers are only needed for inline playback.
		if (_videoViewModel.model.playInContext && !_listeningToViewModel) {
			_videoViewModel.getSeekTimeChangedSignal().add(_seekChangedHandler);
			_videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);

			_listeningToViewModel = true;
		}
	}

	private final Signal.Handler<CustomVideoView> _seekChangedHandler = new Signal.Handler<CustomVideoView>() {
		@Override
		public void onDispatch(CustomVideoView value) {
			// Changes published by this view carry its own video view as source and are skipped,
			// so they are not applied twice.
			if (value != VideoOverlayView.this._videoView) {
				// When another view reports the finished seek time and the overlay hides when
				// finished, it resets; otherwise the inline video and the seek bar move to the new
				// time.
				if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()
						&& _videoViewModel.model.hideWhenFinishedPlaying) {
					_playDelegate.reset();
				} else {
					int seekTime = _videoViewModel.getSeekTime();
					_videoView.seekTo(seekTime, true);
					_videoControls.setSeekBarProgress(seekTime);
				}
			}
		}
	};

	private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
		@Override
		public void onDispatch(Object value) {
			if (value != VideoOverlayView.this._videoView) {
				// Both the model's playing flag and inline playback are required to play; anything
				// else pauses.
				if (_videoViewModel.isPlaying() && _videoViewModel.model.playInContext) {
					_playDelegate.play();
				} else {
					_playDelegate.pause();
				}
			}
		}
	};

	public void unload() {
		if (_videoViewModel.model.playInContext) {
			// The video view is closed whether or not the handlers were registered.
			_videoView.close();

			if (_listeningToViewModel) {
				_videoViewModel.getSeekTimeChangedSignal().remove(_seekChangedHandler);
				_videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
				_listeningToViewModel = false;
			}
		}
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public boolean setLayerType(int layerType) {
		// Declines every layer type change by returning false.
		return false;
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState nextLifecycleState) {
		// Reports no memory cost to the lifecycle, whatever the next state.
		return 0;
	}

	private void play() {
		// Play is ignored unless the lifecycle state is IN_VIEW.
		if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
			_tracker.trackStart(false);
			_hasPlayedSinceLastReset = true;
			_lifecycleDelegate.manuallyStart();

			if (_videoViewModel.model.playInContext) {
				playVideo();
			} else {
				launchFullScreenActivity();
			}
		}
	}

	private void launchFullScreenActivity() {
		// Starts from the model's flag; for inline playback a prepared video view overrides it
		// with its actual state, and an overlay that does not play in context always goes
		// fullscreen as playing.
		boolean isPlaying = _videoViewModel.isPlaying();

		if (_videoViewModel.model.playInContext) {
			if (_videoView.isPrepared()) {
				isPlaying = (_videoView.getState() == CustomVideoView.State.PLAYING);
			}

			_videoView.pause();
		} else {
			isPlaying = true;
		}

		_launchingFullScreen = true;
		_mediaManager.setFocusContent(null);
		// Both values are stored without dispatch, so this view's own handlers do not react; the
		// folio view model is then given this overlay's view model before the activity starts.
		_videoViewModel.setPlaying(isPlaying, _videoView, ContentViewModel.DispatchChange.NO);
		_videoViewModel.setSeekTime(_videoControls.getSeekBarProgress(), _videoView, ContentViewModel.DispatchChange.NO);
		_folioViewModel.setFullscreenVideoOverlay(_videoViewModel);

		Intent intent = new Intent(getContext(), FullscreenVideoActivity.class);
		// REORDER_TO_FRONT brings an already running fullscreen activity forward instead of
		// stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		getContext().startActivity(intent);

		_launchingFullScreen = false;
	}

	private void playVideo() {
		_videoContainer.setVisibility(View.VISIBLE);
		// A start is only tracked here when the player is already prepared; otherwise onReady
		// tracks it once the player is ready and playing.
		if (this._videoView.getState() != CustomVideoView.State.UNPREPARED) {
			_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
		}

		_videoView.play();
	}

	private void pause() {
		if (_videoViewModel.model.playInContext) {
			_videoView.pause();
		}

		// Dispatching with the inline view as source lets other views follow the pause while this
		// view's own handler skips it.
		_videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.YES);
	}

	private void release() {
		if (_videoViewModel.model.playInContext) {
			if (_videoView.getState() != CustomVideoView.State.UNPREPARED && !_launchingFullScreen) {
				_tracker.trackVideoStop(_videoView.getProgress());
			}
			_videoView.unprepare();
		}
	}

	private void reset() {
		// A pending start action is cancelled, since a reset ends playback without the video
		// finishing.
		if (_currentExecutionDelegate != null) {
			_currentExecutionDelegate.cancel();
			_currentExecutionDelegate = null;
		}

		_hasPlayedSinceLastReset = false;

		if (_videoViewModel.model.playInContext) {
			_tracker.trackVideoStop(_videoView.getProgress());
			_videoView.pause();
			_videoView.seekTo(0, false);

			_videoControls.setVisibility(View.INVISIBLE);
			_videoContainer.setVisibility(View.INVISIBLE);
		}

		// The view model is reset in both inline and fullscreen modes.
		_videoViewModel.reset();
	}

	@Override
	public void onFinishedPlaying() {
		if (_videoViewModel.model.playInContext) {
			_tracker.trackVideoStop(_videoView.getProgress());
		}

		// The position where playback ended becomes the finished seek time, which the toggle and
		// seek handlers compare against to detect a finished video.
		_videoViewModel.setFinishedSeekTime(_videoView.getProgress());

		// A pending start action completes only when playback ends, while pause and stop actions
		// complete at once. It completes before the reset below, which would cancel it.
		if (_currentExecutionDelegate != null) {
			_currentExecutionDelegate.done();
			_currentExecutionDelegate = null;
		}

		// Overlays that hide when finished are reset; others pause at the end.
		if (_videoViewModel.model.hideWhenFinishedPlaying) {
			_playDelegate.reset();
		} else {
			_playDelegate.pause();
		}
	}

	@Override
	public VideoOverlay getData() {
		return _videoViewModel.model;
	}

	@Override
	public Article getArticle() {
		return _article;
	}

	@Override
	public void onReady() {
		// Tracks a start only when the inline player is ready and already playing, covering plays
		// requested before it was prepared.
		if (_videoViewModel.model.playInContext && _videoView.getState() == CustomVideoView.State.READY && _videoView.isPlaying()) {
			_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
		}

		// Before any play since the last reset, the video moves to the model's seek time, for
		// example model at 5000 and progress 0 seeks to 5000; after a play the player keeps its
		// own position.
		if (!_hasPlayedSinceLastReset) {
			if (_videoViewModel.getSeekTime() != _videoView.getProgress()) {
				_videoView.seekTo(_videoViewModel.getSeekTime(), true);
			}
		}
	}

	@Override
	public void executeAction(OverlayAction action, IOverlayActionTarget.ExecutionDelegate delegate,
			OnEventOverlayBinding.Type triggeringEvent) {
		if (action instanceof StartOverlayAction) {
			// A start only takes effect when inline video is not already playing; a previous
			// pending start is cancelled and replaced by the new delegate.
			if (!_videoViewModel.model.playInContext || !_videoView.isPlaying()) {
				if (_currentExecutionDelegate != null) {
					_currentExecutionDelegate.cancel();
				}

				_currentExecutionDelegate = delegate;

				// Posted so the play runs on the UI thread after this call returns.
				post(new Runnable() {
					@Override
					public void run() {
						_playDelegate.play();
					}
				});
			}
		} else if (action instanceof PauseOverlayAction) {
			post(new Runnable() {
				@Override
				public void run() {
					_playDelegate.pause();
				}
			});

			// Pause and stop report done at once, before the posted action runs.
			delegate.done();
		} else if (action instanceof StopOverlayAction) {
			post(new Runnable() {
				@Override
				public void run() {
					_playDelegate.reset();
				}
			});

			delegate.done();
		}
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _gestureListener;
	}

	private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// A press suspends the controls' auto-hide timer, and onUp turns it back on.
			if (_videoControls.getVisibility() == View.VISIBLE) {
				_videoControls.setHideTimerEnabled(false);
			}

			return true;
		}

		@Override
		public boolean onUp(MotionEvent e) {
			if (_videoControls.getVisibility() == View.VISIBLE) {
				_videoControls.setHideTimerEnabled(true);
			}

			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// With allowPause off, an inline autostart video ignores taps; any other combination
			// only logs a warning and carries on.
			if (!_videoViewModel.model.allowPause) {
				if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart) {
					return false;
				}
				DpsLog.w(DpsLogCategory.VIDEO, "video properties invalid: allowPause == false preconditions not met");
			}

			// Once inline video has played, a tap toggles the controls when showControlsByDefault
			// is set and otherwise toggles playback; before any play, or when the overlay does not
			// play in context, a tap starts playback.
			if (_videoViewModel.model.playInContext && _hasPlayedSinceLastReset) {
				if (!_videoViewModel.model.allowPause) {
					if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart) {
						return false;
					}
					DpsLog.w(DpsLogCategory.VIDEO, "Video authoring is incorrect: video does not support allowPause == false");
				}
				if (_videoViewModel.model.showControlsByDefault) {
					_tracker.trackStart(false);
					boolean isShowing = _videoControls.getVisibility() == View.VISIBLE;
					_videoControls.setVisibility(isShowing ? View.INVISIBLE : View.VISIBLE);
					if (_videoControls.getVisibility() == View.VISIBLE) {
						_videoControls.setHideTimerEnabled(true);
					}
				} else {
					if (_videoView.getState() == CustomVideoView.State.PLAYING) {
						_playDelegate.pause();
					} else {
						_playDelegate.play();
					}
				}
			} else {
				_playDelegate.play();
			}

			return true;
		}

	};

	@Override
	public OverlayTracker getTracker() {
		return _tracker;
	}

	@Override
	public OverlayLifecycleDelegate getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	@Override
	public IPlayable getPlayDelegate() {
		return _playDelegate;
	}

	@Override
	public void onError(MediaPlayer mediaPlayer, int what, int extra) {
		DpsLog.e(DpsLogCategory.VIDEO, "An error occurred rendering video overlay (what=%d, extra=%d) (id = %s)", what, extra,
				_videoViewModel.model.id);

		if (_currentExecutionDelegate != null) {
			_currentExecutionDelegate.cancel();
			_currentExecutionDelegate = null;
		}

		// The overlay is only unloaded and rewound when the delegate accepted the pause.
		if (_playDelegate.pause()) {
			unload();
			_videoView.seekTo(0, false);
		}
	}

	@Override
	public void onPlayStateChange(CustomVideoView.OnPlayStateChangeListener.Playing playing) {
		// Mirrors the video view's own play state changes into the delegate and tracks each pause
		// or resume at the current progress.
		if (_videoViewModel.model.playInContext) {
			if (playing == CustomVideoView.OnPlayStateChangeListener.Playing.NO) {
				_playDelegate.pause();
				_tracker.trackVideoPause(_videoView.getProgress());
			} else {
				_playDelegate.play();
				_tracker.trackVideoResume(_videoView.getProgress());
			}
		}
	}

	// On API 16, invalidates the playing video shortly after the UI goes fullscreen so it doesn't freeze.
	@Override
	public void onWindowSystemUiVisibilityChanged(int visibility) {
		if (Build.VERSION.SDK_INT == 16) {
			if (_videoView != null && _videoView.isPlaying()) {
				// Only acts when the new visibility includes the fullscreen flag; the invalidate
				// runs 400 ms later, after the change.
				if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
					postDelayed(new Runnable() {
						@Override
						public void run() {
							DpsLog.d(DpsLogCategory.ACTIVITY, "Invalidating video to prevent freezing.");
							_videoView.invalidate();
						}
					}, 400L);
				}
			}
		}
	}
}
