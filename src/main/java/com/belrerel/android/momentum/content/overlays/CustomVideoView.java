package com.belrerel.android.momentum.content.overlays;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.Dimension;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.MediaUtils;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

/**
 * Plays one video through a MediaPlayer onto a TextureView, so it scrolls and scales with the
 * page. prepare() creates the player and prepares it in the background; play() before the player
 * is ready makes it start once it is. The view keeps the video's aspect ratio inside its bounds.
 * Used on the UI thread only.
 */
public class CustomVideoView extends TextureView implements TextureView.SurfaceTextureListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener
{
	public interface OnReadyListener
	{
		void onReady();
	}

	public interface OnErrorListener
	{
		void onError(MediaPlayer mediaPlayer, int what, int extra);
	}

	public interface OnFinishedListener
	{
		void onFinishedPlaying();
	}

	public interface OnProgressListener
	{
		void onProgress(int progress);
	}

	public interface OnPlayStateChangeListener
	{
		enum Playing { YES, NO }

		void onPlayStateChange(Playing playing);
	}

	/**
	 * UNPREPARED: no player. PREPARING: the player is being prepared. READY: prepared and not
	 * playing. PLAYING: playing.
	 */
	public enum State
	{
		UNPREPARED, PREPARING, READY, PLAYING
	}

	/** How often progress listeners hear the position while playing, in milliseconds. */
	private static final long PROGRESS_INTERVAL = 250L;

	@Inject
	SignalFactory _signalFactory;
	@Inject
	MediaUtils _mediaUtils;

	private final SignalFactory.SignalImpl<CustomVideoView> _creatingMediaPlayerSignal;

	private final CopyOnWriteArrayList<OnReadyListener> _readyListeners = new CopyOnWriteArrayList<OnReadyListener>();
	private final CopyOnWriteArrayList<OnErrorListener> _errorListeners = new CopyOnWriteArrayList<OnErrorListener>();
	private final CopyOnWriteArrayList<OnFinishedListener> _finishedListeners = new CopyOnWriteArrayList<OnFinishedListener>();
	private final CopyOnWriteArrayList<OnProgressListener> _progressListeners = new CopyOnWriteArrayList<OnProgressListener>();
	private final CopyOnWriteArrayList<OnPlayStateChangeListener> _playStateChangeListeners = new CopyOnWriteArrayList<OnPlayStateChangeListener>();

	private Uri _dataUri = null;
	private Dimension _size = null;
	private MediaPlayer _mediaPlayer = null;
	private Surface _surface = null;
	private State _state = State.UNPREPARED;
	/** Set by play() and cleared by pause(); the player starts when it becomes ready. */
	private boolean _playWhenReady = false;
	/** The position while there is no prepared player; applied once the player is ready. */
	private int _position = 0;
	private int _duration = 0;
	private int _videoWidth = 0;
	private int _videoHeight = 0;

	private final Runnable _progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (_state == State.PLAYING)
			{
				dispatchProgress(getProgress());
				postDelayed(this, PROGRESS_INTERVAL);
			}
		}
	};

	public CustomVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Injection has to run first, because the signal is created from the injected factory.
		((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
		_creatingMediaPlayerSignal = _signalFactory.createSignal();
		setSurfaceTextureListener(this);
	}

	// ================
	// Listeners
	// ================

	public void addOnReadyListener(OnReadyListener listener)
	{
		_readyListeners.addIfAbsent(listener);
	}

	public void removeOnReadyListener(OnReadyListener listener)
	{
		_readyListeners.remove(listener);
	}

	public void addOnErrorListener(OnErrorListener listener)
	{
		_errorListeners.addIfAbsent(listener);
	}

	public void addOnFinishedListener(OnFinishedListener listener)
	{
		_finishedListeners.addIfAbsent(listener);
	}

	public void addOnProgressListener(OnProgressListener listener)
	{
		_progressListeners.addIfAbsent(listener);
	}

	public void removeOnProgressListener(OnProgressListener listener)
	{
		_progressListeners.remove(listener);
	}

	public void addOnPlayStateChangeListener(OnPlayStateChangeListener listener)
	{
		_playStateChangeListeners.addIfAbsent(listener);
	}

	public void removeOnPlayStateChangeListener(OnPlayStateChangeListener listener)
	{
		_playStateChangeListeners.remove(listener);
	}

	/**
	 * Dispatched with this view just before a new MediaPlayer is created for it.
	 */
	public Signal<CustomVideoView> getCreatingMediaPlayerSignal()
	{
		return _creatingMediaPlayerSignal;
	}

	// ================
	// Setup
	// ================

	public void setDataUri(Uri uri)
	{
		_dataUri = uri;
	}

	/**
	 * Sets the box the video is fitted into when the parent leaves the size open.
	 */
	public void setSize(Dimension size)
	{
		_size = size;
		requestLayout();
	}

	// ================
	// Playback
	// ================

	/**
	 * Creates the player and prepares it in the background; the ready listeners hear when it is
	 * done. Does nothing while a player exists.
	 */
	public void prepare()
	{
		if (_mediaPlayer != null || _dataUri == null)
		{
			return;
		}

		_creatingMediaPlayerSignal.dispatch(this);

		_mediaPlayer = _mediaUtils.getMediaPlayer();
		_mediaPlayer.setOnPreparedListener(this);
		_mediaPlayer.setOnCompletionListener(this);
		_mediaPlayer.setOnErrorListener(this);
		_mediaPlayer.setOnVideoSizeChangedListener(this);
		try
		{
			_mediaPlayer.setDataSource(getContext(), _dataUri);
			if (_surface != null)
			{
				_mediaPlayer.setSurface(_surface);
			}
			_state = State.PREPARING;
			_mediaPlayer.prepareAsync();
		}
		catch (Exception e)
		{
			DpsLog.e(DpsLogCategory.VIDEO, e, "Failed to prepare video %s", _dataUri);
			final MediaPlayer failedPlayer = _mediaPlayer;
			releasePlayer();
			_playWhenReady = false;
			dispatchError(failedPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	/**
	 * Releases the player. The position is kept for the next prepare.
	 */
	public void unprepare()
	{
		if (_mediaPlayer == null)
		{
			return;
		}

		final boolean wasPlaying = (_state == State.PLAYING);
		if (isPrepared())
		{
			_position = _mediaPlayer.getCurrentPosition();
		}
		releasePlayer();
		if (wasPlaying)
		{
			dispatchPlayStateChange(OnPlayStateChangeListener.Playing.NO);
		}
	}

	public boolean isPrepared()
	{
		return _state == State.READY || _state == State.PLAYING;
	}

	/**
	 * Plays now when the player is ready, or once it is; an unprepared view is prepared first.
	 */
	public void play()
	{
		_playWhenReady = true;
		if (_state == State.READY)
		{
			start();
		}
		else if (_state == State.UNPREPARED)
		{
			prepare();
		}
	}

	public void pause()
	{
		_playWhenReady = false;
		if (_state == State.PLAYING)
		{
			_mediaPlayer.pause();
			_state = State.READY;
			removeCallbacks(_progressRunnable);
			dispatchPlayStateChange(OnPlayStateChangeListener.Playing.NO);
		}
	}

	/**
	 * Moves to msec. Without a prepared player the position is applied once it is ready.
	 *
	 * @param notifyProgress whether the progress listeners hear the new position
	 */
	public void seekTo(int msec, boolean notifyProgress)
	{
		if (isPrepared())
		{
			_mediaPlayer.seekTo(msec);
		}
		else
		{
			_position = msec;
		}

		if (notifyProgress)
		{
			dispatchProgress(msec);
		}
	}

	/** The length in milliseconds, known once the player is ready; 0 before. */
	public int getDuration()
	{
		return _duration;
	}

	/** The position in milliseconds. */
	public int getProgress()
	{
		return isPrepared() ? _mediaPlayer.getCurrentPosition() : _position;
	}

	public State getState()
	{
		return _state;
	}

	/** Whether the video plays or is to play as soon as its player is ready. */
	public boolean isPlaying()
	{
		return _playWhenReady;
	}

	/**
	 * Stops and releases everything; the view starts over from the beginning if used again.
	 */
	public void close()
	{
		_playWhenReady = false;
		unprepare();
		_position = 0;
	}

	private void start()
	{
		_mediaPlayer.start();
		_state = State.PLAYING;
		dispatchPlayStateChange(OnPlayStateChangeListener.Playing.YES);
		removeCallbacks(_progressRunnable);
		post(_progressRunnable);
	}

	private void releasePlayer()
	{
		removeCallbacks(_progressRunnable);
		_mediaPlayer.release();
		_mediaPlayer = null;
		_state = State.UNPREPARED;
	}

	// ================
	// MediaPlayer callbacks
	// ================

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		if (mediaPlayer != _mediaPlayer)
		{
			return;
		}

		_state = State.READY;
		_duration = _mediaPlayer.getDuration();
		if (_position > 0)
		{
			_mediaPlayer.seekTo(_position);
		}

		// The ready listeners may seek or play; a play asked for earlier starts after them.
		for (OnReadyListener listener : _readyListeners)
		{
			listener.onReady();
		}

		if (_playWhenReady && _state == State.READY)
		{
			start();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		if (mediaPlayer != _mediaPlayer)
		{
			return;
		}

		_playWhenReady = false;
		_state = State.READY;
		removeCallbacks(_progressRunnable);
		dispatchProgress(getProgress());
		dispatchPlayStateChange(OnPlayStateChangeListener.Playing.NO);
		for (OnFinishedListener listener : _finishedListeners)
		{
			listener.onFinishedPlaying();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		if (mediaPlayer != _mediaPlayer)
		{
			return true;
		}

		DpsLog.e(DpsLogCategory.VIDEO, "Video error (what=%d, extra=%d) for %s", what, extra, _dataUri);
		// The player is unusable after an error; a later prepare creates a new one.
		final boolean wasPlaying = (_state == State.PLAYING);
		releasePlayer();
		_playWhenReady = false;
		// The error goes first, so that its listeners still see the video as playing.
		dispatchError(mediaPlayer, what, extra);
		if (wasPlaying)
		{
			dispatchPlayStateChange(OnPlayStateChangeListener.Playing.NO);
		}
		// Handled, so no completion follows.
		return true;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height)
	{
		_videoWidth = width;
		_videoHeight = height;
		requestLayout();
	}

	// ================
	// Surface
	// ================

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height)
	{
		_surface = new Surface(surfaceTexture);
		if (_mediaPlayer != null)
		{
			_mediaPlayer.setSurface(_surface);
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height)
	{
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
	{
		if (_mediaPlayer != null)
		{
			_mediaPlayer.setSurface(null);
		}
		if (_surface != null)
		{
			_surface.release();
			_surface = null;
		}
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture)
	{
	}

	// ================
	// Layout
	// ================

	/**
	 * Takes the space given (or the size set, when the parent leaves it open) and shrinks one side
	 * so the video keeps its aspect ratio.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = getDefaultSize(_size != null ? _size.width : getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(_size != null ? _size.height : getSuggestedMinimumHeight(), heightMeasureSpec);

		if (_videoWidth > 0 && _videoHeight > 0 && width > 0 && height > 0)
		{
			// For example, a 640x360 video in a 400x400 box becomes 400x225.
			if ((long) _videoWidth * height > (long) width * _videoHeight)
			{
				height = Math.round((float) width * _videoHeight / _videoWidth);
			}
			else
			{
				width = Math.round((float) height * _videoWidth / _videoHeight);
			}
		}

		setMeasuredDimension(width, height);
	}

	// ================
	// Dispatch
	// ================

	private void dispatchProgress(int progress)
	{
		for (OnProgressListener listener : _progressListeners)
		{
			listener.onProgress(progress);
		}
	}

	private void dispatchPlayStateChange(OnPlayStateChangeListener.Playing playing)
	{
		for (OnPlayStateChangeListener listener : _playStateChangeListeners)
		{
			listener.onPlayStateChange(playing);
		}
	}

	private void dispatchError(MediaPlayer mediaPlayer, int what, int extra)
	{
		for (OnErrorListener listener : _errorListeners)
		{
			listener.onError(mediaPlayer, what, extra);
		}
	}
}
