/*
 * Keeps at most one focused foreground playable and one background audio playable, and stops the
 * other side when a new one takes over. setFocusContent and setBackgroundAudioPlayable swap the
 * current items through stopPlayables, which pauses and then releases their play delegates.
 * Background play-state changes are mirrored to a background audio service and to a
 * RemoteControlClient, which shows the title, subtext and duration. As a BroadcastReceiver it
 * pauses audio when output becomes noisy and turns media key releases into service actions. A
 * handler on the activity-paused signal releases foreground content when a FolioActivity pauses.
 */
package com.belrerel.android.momentum.content;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.content.delegates.IPlayable;
import com.belrerel.android.momentum.content.overlays.AudioPlayable;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.AudioOverlay;
import com.belrerel.android.momentum.folioview.FolioActivity;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.utils.ActivityLifecycleService;
import com.belrerel.android.momentum.utils.MediaUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class manages the playback of both the tile foreground and background audio. Using this class for playback management will assure that only 1 media playback will exist
 * at any time and will ensure that all lifecycle changes propagate to the current content.
 */
@Singleton
public class MediaPlaybackManager extends BroadcastReceiver
{
	/**
	 * Field-injected and package-visible so the inject adapter can assign it. It is read in the
	 * constructor, so it is null there unless the application graph injects it first.
	 */
	@Inject ActivityLifecycleService _activityLifecycleService;
	@Inject MediaUtils _mediaUtils;

	private IPlayableContent _foregroundPlayable;

	/**
	 * Static, so every instance reads and replaces the same background playable.
	 */
	private static AudioPlayable _backgroundAudioPlayable = null;
	private RemoteControlClient _backgroundAudioRemoteControlClient = null;

	/**
	 * Injects itself from the application graph when an application exists. The paused-signal
	 * subscription is skipped if the service or its signal is missing.
	 */
	@Inject
	public MediaPlaybackManager()
	{
		_foregroundPlayable = null;

		MainApplication application = MainApplication.getApplication();
		if (application != null)
		{
			application.getApplicationGraph().inject(this);
		}

		if (_activityLifecycleService != null && _activityLifecycleService.getActivityPausedSignal() != null)
		{
			_activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
		}
	}

	private final IPlayable.OnPlayStateChangedListener _backgroundAudioPlayStateListener = new IPlayable.OnPlayStateChangedListener()
	{
		@Override
		public void onPlayStateChange(IPlayableContent playable, IPlayable.PlayState playState)
		{
			// Compared by identity, so callbacks from any other playable are ignored.
			if (_backgroundAudioPlayable == playable)
			{
				_mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "UPDATE_BACKGROUND_AUDIO_NOTIFICATION");
				if (_backgroundAudioRemoteControlClient != null)
				{
					// Any state other than PLAYING, including stopped or idle states, is reported
					// as paused.
					_backgroundAudioRemoteControlClient.setPlaybackState(playState == IPlayable.PlayState.PLAYING ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
				}
			}
		}
	};

	/**
	 * Set the controller of the view in focus. This is used to determine what playable content is in focus and which controller to direct play state changes to.
	 *
	 * @param playable the playable content in focus
	 */
	public void setFocusContent(IPlayableContent playable)
	{
		// When new focus arrives, background audio is stopped as well as the old foreground.
		// Clearing focus to null stops only the foreground. stopPlayables already nulls the field,
		// and the next line stores the new value.
		if (_foregroundPlayable != playable)
		{
			stopPlayables(playable != null, true);
			_foregroundPlayable = playable;
		}
	}

	/**
	 * Set the background audio playable content. This contents playable will be controlled but accessible by this controller.
	 *
	 * @param playable the currently background playable audio content
	 */
	public void setBackgroundAudioPlayable(AudioPlayable playable)
	{
		if (_backgroundAudioPlayable != playable)
		{
			// The old background is always paused and released. The foreground is stopped only
			// when a non-null background replaces it.
			stopPlayables(true, playable != null);
			if (_backgroundAudioPlayable != null)
			{
				// Detaching the listener first keeps the released playable from updating the
				// notification or the remote control client.
				_backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(null);
			}

			_backgroundAudioPlayable = playable;

			if (_backgroundAudioPlayable != null)
			{
				_backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(_backgroundAudioPlayStateListener);
				// Fires once by hand so the notification and remote client reflect the new
				// playable's current state right away.
				_backgroundAudioPlayStateListener.onPlayStateChange(_backgroundAudioPlayable, _backgroundAudioPlayable.getPlayDelegate().getPlayState());
			}
		}

		// Runs even when the same playable is passed again, so each call re-registers the remote
		// control client and rewrites its metadata.
		if (_backgroundAudioPlayable != null)
		{
			_backgroundAudioRemoteControlClient = _mediaUtils.registerRemoteControlClient(this);
			final String subtext = _backgroundAudioPlayable.getDisplaySubtext();
			// The single subtext value fills the author, artist and album keys. Passing true to
			// editMetadata starts from empty metadata instead of merging with the old values.
			_backgroundAudioRemoteControlClient.editMetadata(true)
											   .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, _backgroundAudioPlayable.getDisplayTitle())
											   .putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, subtext)
											   .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, subtext)
											   .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, subtext)
											   .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, _backgroundAudioPlayable.getDuration())
											   .apply();
			_backgroundAudioRemoteControlClient.setPlaybackState(_backgroundAudioPlayable.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
		}
		else if (_backgroundAudioRemoteControlClient != null)
		{
			_mediaUtils.unregisterRemoteControlClient(_backgroundAudioRemoteControlClient);
			_backgroundAudioRemoteControlClient = null;
		}
	}

	private void stopPlayables(boolean stopBackground, boolean stopForeground)
	{
		// The background field is kept here. Only the foreground reference is cleared.
		if (_backgroundAudioPlayable != null && stopBackground)
		{
			_backgroundAudioPlayable.getPlayDelegate().pause();
			_backgroundAudioPlayable.getPlayDelegate().release();
		}
		if (_foregroundPlayable != null && stopForeground)
		{
			_foregroundPlayable.getPlayDelegate().pause();
			_foregroundPlayable.getPlayDelegate().release();
			_foregroundPlayable = null;
		}
	}

	/**
	 * Get the playable content in focus
	 */
	public IPlayableContent getFocusContent()
	{
		return _foregroundPlayable;
	}

	/**
	 * Get the background audio playable
	 */
	public AudioPlayable getBackgroundAudioPlayable()
	{
		return _backgroundAudioPlayable;
	}

	/**
	 * Notify the controller that the focus article has changed. This will allow tile overlay content to be reset once it is out of focus.
	 */
	public void onFocusArticleChanged()
	{
		if (_foregroundPlayable != null)
		{
			// Uses reset instead of pause, so the overlay starts over if it regains focus.
			_foregroundPlayable.getPlayDelegate().reset();
			_foregroundPlayable.getPlayDelegate().release();
			_foregroundPlayable = null;
		}
	}

	private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>()
	{
		@Override
		public void onDispatch(Activity currentActivity)
		{
			if (currentActivity instanceof FolioActivity && _foregroundPlayable != null)
			{
				_foregroundPlayable.getPlayDelegate().pause();
				_foregroundPlayable.getPlayDelegate().release();
				// The reference survives an ordinary pause so the content can resume later. It is
				// dropped only when the activity is finishing.
				if (currentActivity.isFinishing())
				{
					_foregroundPlayable = null;
				}
			}
		}
	};

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		// Read for every intent, but it is only used in the media button branch.
		final KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

		if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action))
		{
			// pause all the audio content since the output has changed
			if (_foregroundPlayable instanceof AudioPlayable)
			{
				final IPlayable playable = _foregroundPlayable.getPlayDelegate();
				AudioOverlay overlay = ((AudioPlayable)_foregroundPlayable).getAudioOverlay();
				DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing foreground audio. %s", overlay.id);
				playable.pause();
			}

			if (_backgroundAudioPlayable != null)
			{
				DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing background audio. %s", _backgroundAudioPlayable.getAudioOverlay().id);
				_backgroundAudioPlayable.getPlayDelegate().pause();
			}
		}
		else if (Intent.ACTION_MEDIA_BUTTON.equals(action) && _backgroundAudioPlayable != null)
		{
			// media key event
			if (keyEvent.getAction() == KeyEvent.ACTION_UP)
			{
				String mediaAction = null;
				final int keyCode = keyEvent.getKeyCode();
				switch (keyCode)
				{
					case KeyEvent.KEYCODE_MEDIA_PLAY:
						mediaAction = "PLAY_BACKGROUND_AUDIO";
						break;

					case KeyEvent.KEYCODE_MEDIA_PAUSE:
						mediaAction = "PAUSE_BACKGROUND_AUDIO";
						break;

					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					case KeyEvent.KEYCODE_HEADSETHOOK:
						mediaAction = "TOGGLE_BACKGROUND_AUDIO";
						break;

					case KeyEvent.KEYCODE_MEDIA_STOP:
						mediaAction = "STOP_BACKGROUND_AUDIO";
						break;
				}

				// Key codes that are not listed leave mediaAction null, so nothing is sent.
				if (mediaAction != null)
				{
					_mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, mediaAction);
				}
			}
		}
	}

	/**
	 * Archiving and download cancellation share one path that stops background audio from this
	 * folio.
	 */
	public void informOfArchive(Folio folio)
	{
		stopBackgroundAudio(folio);
	}

	public void informOfDownloadCancellation(Folio folio)
	{
		stopBackgroundAudio(folio);
	}

	private void stopBackgroundAudio(Folio folio)
	{
		if (_backgroundAudioPlayable != null)
		{
			// Folios are matched by reference. The stop request goes through the service instead
			// of the play delegate, so the service and notification stay in step.
			if (_backgroundAudioPlayable.getArticle().getFolio() == folio)
			{
				_mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "STOP_BACKGROUND_AUDIO");
			}
		}
	}
}
