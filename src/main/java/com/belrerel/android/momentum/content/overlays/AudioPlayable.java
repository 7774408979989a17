/*
 * Wraps one audio overlay in a play delegate that lazily creates, prepares and releases a
 * MediaPlayer, and tracks its position, duration, audio focus and analytics. The delegate's play()
 * registers this object with the MediaPlaybackManager, as either the background playable or the
 * focus content, and then prepares the player asynchronously. onPrepared seeks to the saved
 * position and starts the audio only if the delegate is still playing. Focus changes, completion,
 * overlay actions and notification controls all route back through the same delegate. A
 * self-reposting runnable reports progress to an optional listener while the player runs, and
 * play, pause, release and reset throw unless called on the main thread.
 */
package com.belrerel.android.momentum.content.overlays;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.analytics.overlays.OverlayTracker;
import com.belrerel.android.momentum.content.IPlayableContent;
import com.belrerel.android.momentum.content.MediaPlaybackManager;
import com.belrerel.android.momentum.content.delegates.ContentPlayDelegate;
import com.belrerel.android.momentum.content.delegates.IPlayable;
import com.belrerel.android.momentum.content.overlays.binding.IOverlayActionTarget;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.AudioOverlay;
import com.belrerel.android.momentum.foliomodel.OnEventOverlayBinding;
import com.belrerel.android.momentum.foliomodel.OverlayAction;
import com.belrerel.android.momentum.foliomodel.PauseOverlayAction;
import com.belrerel.android.momentum.foliomodel.StartOverlayAction;
import com.belrerel.android.momentum.foliomodel.StopOverlayAction;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.utils.MediaUtils;
import com.belrerel.android.momentum.utils.concurrent.CalledFromWrongThreadException;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;

/**
 * Represents a wrapper around an audio overlay that implements a play delegate
 * and keeps track of playback state and media playback components of an audio
 * overlay. This is NOT thread safe and should only be called from the main
 * thread.
 * 
 */
public class AudioPlayable implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        IPlayableContent, IOverlayActionTarget {

    /**
     * Created lazily on the first play() and set back to null by release() and reset(), so a null
     * player means nothing is prepared or holding audio resources.
     */
    private MediaPlayer _mediaPlayer = null;

    /**
     * Playback position in milliseconds. It is kept across release() so the next prepare resumes
     * there, and only reset() zeroes it. Example: released at 42000 ms, the next onPrepared seeks
     * to 42000.
     */
    private int _seekProgress = 0;
    /**
     * Duration in milliseconds, 0 until the first onPrepared reads it from the player.
     */
    private int _duration = 0;

    /**
     * True only between a granted focus request and abandonFocus(), so focus is abandoned at most
     * once per grant.
     */
    private boolean _hasDeviceAudioFocus = false;
    /**
     * Set in onPrepared and cleared whenever the player is dropped. play(), changeVolume and the
     * progress runnable touch the player only when it is true.
     */
    private boolean _isMediaPlayerPrepared = false;

    private ProgressListener _progressListener = null;
    /**
     * Delay between progress reports. onPrepared may lower it below PROGRESS_UPDATE_INTERVAL for
     * short audio.
     */
    private int _progressUpdateInterval = 314;

    private final int _pauseAssetCount;
    private final OverlayTracker _tracker;
    private final ThreadUtils _threadUtils;
    private final MediaUtils _mediaUtils;
    private final AudioManager _audioManager;
    private final MediaPlaybackManager _mediaPlaybackManager;

    private final Article _article;
    private final AudioOverlay _audioOverlay;
    private final IPlayable _playDelegate;

    public AudioPlayable(Article article, AudioOverlay audioOverlay, int pauseAssetCount, OverlayTracker tracker, ThreadUtils threadUtils, MediaUtils mediaUtils,
            MediaPlaybackManager mediaPlaybackManager) {

        _pauseAssetCount = pauseAssetCount;
        _tracker = tracker;
        _threadUtils = threadUtils;
        _mediaUtils = mediaUtils;
        _audioManager = mediaUtils.getAudioManager();
        _mediaPlaybackManager = mediaPlaybackManager;
        _article = article;

        _audioOverlay = audioOverlay;

        // Play delegate that drives the media player of this playable
        _playDelegate = new ContentPlayDelegate(this) {
            @Override
            public boolean play() {
                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call play() on main thread");
                }

                // Acts only when the base delegate accepts the play request; otherwise it returns
                // false without touching the player.
                if (super.play()) {
                    // The start is tracked before the player exists, so it is recorded even if
                    // preparation then fails.
                    _tracker.trackStart(false);

                    // With no player, preparation is asynchronous: play() returns true at once,
                    // and onPrepared starts the audio if the delegate's state is then PLAYING.
                    if (_mediaPlayer == null) {
                        try {
                            DpsLog.d(DpsLogCategory.AUDIO, "Audio media player is null. Preparing player for playback. continuePlayingInBackground=%b, id=%s",
                                    _audioOverlay.continuePlayingInBackground, _audioOverlay.id);

                            // Set the focus content before initializing the media player for playback
                            if (_audioOverlay.continuePlayingInBackground) {
                                // BackgroundAudioService reads this playable back through
                                // getBackgroundAudioPlayable to build its notification.
                                _mediaPlaybackManager.setBackgroundAudioPlayable(AudioPlayable.this);
                            } else {
                                _mediaPlaybackManager.setFocusContent(AudioPlayable.this);
                            }

                            _mediaPlayer = _mediaUtils.getMediaPlayer();

                            _mediaPlayer.setOnCompletionListener(AudioPlayable.this);
                            _mediaPlayer.setOnErrorListener(AudioPlayable.this);
                            _mediaPlayer.setOnPreparedListener(AudioPlayable.this);

                            _mediaPlayer.setDataSource(MainApplication.getAppContext(), _audioOverlay.uri);
                            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            // prepareAsync returns immediately and onPrepared finishes the setup,
                            // which is why the listeners are registered before this call.
                            _mediaPlayer.prepareAsync();
                        } catch (Exception ex) {
                            DpsLog.e(DpsLogCategory.AUDIO, ex, "Failed to setDataSource for overlay %s", _audioOverlay.id);
                            // These are the delegate's own reset() and release(), so a failed
                            // setup zeroes the position, drops the player and gives back any
                            // focus, while play() still returns true.
                            reset();
                            release();
                        }
                    } else if (_isMediaPlayerPrepared && !_mediaPlayer.isPlaying()) {
                        gainFocusAndStartPlaying();
                    }
                } else {
                    return false;
                }

                return true;
            }

            @Override
            public boolean pause() {
                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call pause() on main thread");
                }

                // The tracker stop is recorded whenever the base delegate accepts the pause, even
                // if the player is still preparing or was never started.
                if (super.pause()) {
                    if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
                        DpsLog.d(DpsLogCategory.AUDIO, "Pausing audio overlay: %s", _audioOverlay.id);
                        _mediaPlayer.pause();
                    }

                    _tracker.trackStop();
                } else {
                    return false;
                }

                return true;
            }

            @Override
            public void release() {
                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call release() on main thread");
                }

                super.release();

                if (_mediaPlayer != null) {
                    DpsLog.d(DpsLogCategory.AUDIO, "Releasing audio overlay: %s", _audioOverlay.id);

                    // Ensure that we see onProgress is called
                    if (_progressListener != null) {
                        // Listeners get a not-playing report with the last known position before
                        // the player goes away, since the progress runnable only reposts itself
                        // while the player is playing.
                        _progressListener.onProgress(false, _seekProgress, _duration);
                    }

                    // The position is saved rather than zeroed, so a later play() resumes from
                    // here through onPrepared's seekTo.
                    _seekProgress = _mediaPlayer.getCurrentPosition();

                    _mediaPlayer.release();
                    _mediaPlayer = null;
                    _isMediaPlayerPrepared = false;

                    // Focus is given back only after the player is released, and only if this
                    // object holds it.
                    abandonFocus();
                }
            }

            @Override
            public boolean reset() {
                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call reset() on main thread");
                }

                // The position and the listener report are cleared before super.reset() is asked,
                // so they happen even when the reset is refused and false is returned.
                _seekProgress = 0;
                if (_progressListener != null) {
                    _progressListener.onProgress(false, _seekProgress, _duration);
                }

                if (super.reset()) {
                    DpsLog.d(DpsLogCategory.AUDIO, "Resetting audio overlay: %s", _audioOverlay.id);

                    if (_mediaPlayer != null) {
                        _mediaPlayer.release();
                        _mediaPlayer = null;
                        _isMediaPlayerPrepared = false;

                        abandonFocus();
                    }
                } else {
                    return false;
                }

                return true;
            }

            @Override
            public boolean changeVolume(float level) {
                boolean returnValue = false;

                if (super.changeVolume(level)) {
                    // The level reaches the player only once it is prepared. onPrepared later
                    // applies the delegate's getVolume() to a player that finishes preparing
                    // afterwards.
                    if (_mediaPlayer != null && _isMediaPlayerPrepared) {
                        _mediaPlayer.setVolume(level, level);
                    }

                    returnValue = true;
                }

                return returnValue;
            }
        };
    }

    public void setProgressListener(ProgressListener progressListener) {
        _progressListener = progressListener;

        // Posting with no delay gives the new listener an immediate report, even when nothing is
        // playing.
        if (_progressListener != null) {
            // Don't wait to start listening to progress
            _threadUtils.postOnUiThread(_progressRunnable, 0, true);
        }
    }

    public AudioOverlay getAudioOverlay() {
        return _audioOverlay;
    }

    public Article getArticle() {
        return _article;
    }

    private void gainFocusAndStartPlaying() {
        DpsLog.d(DpsLogCategory.AUDIO, "Gain focus and start playing audio for overlay %s", _audioOverlay.id);

        // Focus is requested on the music stream each time playback starts, which matches the
        // stream type set on the player.
        int res = _audioManager.requestAudioFocus(AudioPlayable.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            _hasDeviceAudioFocus = true;
            _mediaPlayer.start();

            if (_progressListener != null) {
                // Restarts progress reporting, which stopped reposting itself when playback last
                // stopped.
                _threadUtils.postOnUiThread(_progressRunnable, 0, true);
            }
        } else {
            // When focus is refused, the player stays stopped and the delegate is moved to paused
            // through pause().
            _playDelegate.pause();
        }
    }

    private void abandonFocus() {
        if (_hasDeviceAudioFocus) {
            _hasDeviceAudioFocus = false;
            _audioManager.abandonAudioFocus(this);
        }
    }

    public OverlayTracker getTracker() {
        return _tracker;
    }

    public String getDisplayTitle() {
        // Falls back to the overlay id when the article title is null or blank. Either way, the
        // result is trimmed.
        String title = _article.getTitle();
        if (title == null || title.trim().isEmpty()) {
            title = _audioOverlay.id;
        }

        return title.trim();
    }

    public String getDisplaySubtext() {
        String subtext = null;

        // Prefers the folio number, and uses the magazine title when the number is null or blank.
        // With no folio, or when both are null, it returns an empty string. Example: number "  "
        // and title " Spring " give "Spring".
        Folio folio = _article.getFolio();
        if (folio != null) {
            subtext = folio.getFolioNumber();
            if (subtext == null || subtext.trim().isEmpty()) {
                subtext = folio.getMagazineTitle();
            }
        }

        if (subtext == null) {
            subtext = "";
        }

        return subtext.trim();
    }

    public int getDuration() {
        return _duration;
    }

    public int getProgress() {
        return _seekProgress;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

    @Override
    public void executeAction(OverlayAction action, ExecutionDelegate executionDelegate, OnEventOverlayBinding.Type eventType) {
        // Stop is a reset followed by a release, so the position returns to zero. Any other action
        // type is ignored.
        if (action instanceof StartOverlayAction) {
            _playDelegate.play();
        } else if (action instanceof PauseOverlayAction) {
            _playDelegate.pause();
        } else if (action instanceof StopOverlayAction) {
            _playDelegate.reset();
            _playDelegate.release();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        // Callbacks from any player other than the current one are ignored, for example one
        // already released and replaced.
        if (mp != null && _mediaPlayer == mp) {
            DpsLog.d(DpsLogCategory.AUDIO, "Audio finished preparing. %s", _audioOverlay.id);
            _isMediaPlayerPrepared = true;

            _duration = _mediaPlayer.getDuration();
            if (_duration > 0 && _pauseAssetCount > 0) {
                // Aims for at least two reports per pause-asset interval, capped at
                // PROGRESS_UPDATE_INTERVAL. Example: 60000 ms and 100 assets give 60000 / 100 / 2
                // = 300, so 300 ms, while 600000 ms gives 3000, so 314 ms. Integer division can
                // yield 0 for a very short clip.
                _progressUpdateInterval = Math.min(PROGRESS_UPDATE_INTERVAL, _duration / _pauseAssetCount / 2);
            }

            // Seeks to the saved position, so a player recreated after release resumes where it
            // stopped. After a reset the position is 0.
            _mediaPlayer.seekTo(_seekProgress);
            _mediaPlayer.setVolume(_playDelegate.getVolume(), _playDelegate.getVolume());

            // Only a delegate still in PLAYING starts the audio. A pause or reset during
            // preparation leaves the prepared player idle.
            switch (_playDelegate.getPlayState()) {
                case PLAYING:
                    gainFocusAndStartPlaying();
                    break;
                case PAUSED:
                case RESET:
                default:
                    // Nothing to start in these states
                    break;
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != null && _mediaPlayer == mp) {
            DpsLog.d(DpsLogCategory.AUDIO, "Audio play completed. Resetting overlay. %s", _audioOverlay.id);
            // Completion counts as a stop, then rewinds to zero and releases the player, so the
            // next play() prepares a fresh one from the start.
            _tracker.trackStop();
            _playDelegate.reset();
            _playDelegate.release();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        DpsLog.e(DpsLogCategory.AUDIO, "An error occured preparing audio for playback (what=%d, extra=%d) (id = %s)", what, extra, _audioOverlay.id);
        // Returning false makes MediaPlayer call onCompletion next, which resets and releases this
        // playable.
        return false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s", _audioOverlay.id);
                // Ducking lowers the volume to 0.2 without pausing, and AUDIOFOCUS_GAIN restores
                // it to 1.0.
                _playDelegate.changeVolume(0.2f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Pausing the audio overlay. %s", _audioOverlay.id);
                _playDelegate.pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Resetting the audio overlay. %s", _audioOverlay.id);
                // Permanent loss pauses and releases the player but keeps the saved position, so a
                // later play() resumes from it.
                _playDelegate.pause();
                _playDelegate.release();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                DpsLog.d(DpsLogCategory.AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s", _audioOverlay.id);
                _playDelegate.changeVolume(1.0f);
                break;
            default:
                DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s", focusChange, _audioOverlay.id);
                break;
        }
    }

    /**
     * Receives the playing flag, the position and the duration, both in milliseconds.
     */
    public static interface ProgressListener {
        public void onProgress(boolean isPlaying, int progress, int duration);
    }

    /**
     * Upper bound, in milliseconds, for the progress update interval.
     */
    private static final int PROGRESS_UPDATE_INTERVAL = 314;
    private final Runnable _progressRunnable = new Runnable() {
        @Override
        public void run() {

            if (_progressListener != null) {
                boolean isPlaying = false;
                if (_mediaPlayer != null && _isMediaPlayerPrepared) {

                    // A player in the wrong state throws here, and the report then uses the last
                    // saved position with not-playing.
                    try {
                        isPlaying = _mediaPlayer.isPlaying();
                        _seekProgress = _mediaPlayer.getCurrentPosition();
                    } catch (IllegalStateException ise) {
                        // The media player was in an illegal state.
                    }

                    _progressListener.onProgress(isPlaying, _seekProgress, _duration);

                    // Reposts itself only while playing, so a pause ends the loop until
                    // gainFocusAndStartPlaying or setProgressListener posts it again.
                    if (isPlaying) {
                        _threadUtils.postOnUiThread(_progressRunnable, _progressUpdateInterval, true);
                    }

                } else {
                    _progressListener.onProgress(false, _seekProgress, _duration);
                }
            }

            // Records a stop whenever a pass finds no player or a player that is not playing, even
            // with no listener set.
            if (_mediaPlayer == null || !_mediaPlayer.isPlaying()) {
                _tracker.trackStop();
            }
        }
    };
}
