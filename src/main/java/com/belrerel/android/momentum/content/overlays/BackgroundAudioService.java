/*
 * Runs a foreground service whose notification shows and controls the playable registered as
 * background audio in MediaPlaybackManager. onCreate injects dependencies and builds the
 * notification layout. updatePlayable then reads the playable, fills in the title and subtitle,
 * wires the play and stop buttons to intents that come back to this service, and posts the
 * notification; with no playable, the service stops itself. Each onStartCommand repeats that
 * lookup and then applies the intent's action to the playable's delegate. updatePlayState
 * refreshes the button icon, or stops the service once playback was reset.
 */
package com.belrerel.android.momentum.content.overlays;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.content.MediaPlaybackManager;
import com.belrerel.android.momentum.content.delegates.IPlayable;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;

import javax.inject.Inject;

public class BackgroundAudioService extends Service {
    /**
     * Used with CLASS_NAME to address the button intents explicitly at this service.
     */
    public static final String PACKAGE_NAME = MainApplication.getApplication().getPackageName();
    public static final String CLASS_NAME = BackgroundAudioService.class.getCanonicalName();

    @Inject
    MediaPlaybackManager _mediaPlaybackManager;
    @Inject
    OverlayFactory _overlayFactory;

    private AudioPlayable _playable = null;

    private RemoteViews _remoteView = null;
    private NotificationCompat.Builder _builder = null;

    @Override
    public void onCreate() {
        // Injection must come first, since the next lines use the injected factory.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _remoteView = _overlayFactory.getViewForAudioNotification();
        _remoteView.setImageViewResource(R.id.notification_audio_backgroundImage, R.drawable.notification_bg);

        _builder = _overlayFactory.getBuilderForAudioNotification(this);
        _builder.setSmallIcon(R.drawable.ico_start);
        // Ongoing, so the user cannot swipe the notification away while the service runs in the
        // foreground.
        _builder.setOngoing(true);
        _builder.setContent(_remoteView);

        updatePlayable();
    }

    private void updatePlayable() {
        // Re-read on every call, so the notification follows whichever playable the manager now
        // holds, and the service stops when it holds none.
        _playable = _mediaPlaybackManager.getBackgroundAudioPlayable();
        if (_playable == null) {
            DpsLog.e(DpsLogCategory.AUDIO, "Failed to retrieve background audio playable for notification. Will not display notification.");
            stopSelf();
        } else {
            String title = _playable.getDisplayTitle();
            _builder.setTicker(title);

            _remoteView.setTextViewText(R.id.notification_audio_songTitle, title);
            _remoteView.setTextViewText(R.id.notification_audio_folioSubtitle, _playable.getDisplaySubtext());

            // Both intents use request code 0 but differ in action, so they map to separate
            // PendingIntents. FLAG_UPDATE_CURRENT refreshes the uri extra on each call.
            Intent toggleIntent = new Intent("TOGGLE_BACKGROUND_AUDIO");
            toggleIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
            toggleIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
            _remoteView.setOnClickPendingIntent(R.id.notification_audio_playButton,
                    PendingIntent.getService(MainApplication.getAppContext(), 0, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            Intent stopIntent = new Intent("STOP_BACKGROUND_AUDIO");
            stopIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
            stopIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
            _remoteView.setOnClickPendingIntent(R.id.notification_audio_stopButton,
                    PendingIntent.getService(MainApplication.getAppContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            // The same id 11 is used everywhere, so each call replaces the single notification
            // instead of adding another.
            startForeground(11, buildNotification());
        }
    }

    private void updatePlayState() {
        // Only the play button icon changes: pause while playing, start while paused.
        switch (_playable.getPlayDelegate().getPlayState()) {
            case PAUSED:
                _remoteView.setImageViewResource(R.id.notification_audio_playButton, R.drawable.ico_start);
                break;
            case PLAYING:
                _remoteView.setImageViewResource(R.id.notification_audio_playButton, R.drawable.ico_pause);
                break;
            case RESET:
                // Playback was reset, so stop this service
                stopSelf();
                return;
            default:
                break;
        }

        startForeground(11, buildNotification());
    }

    /**
     * The notification on the audio channel: from API 26 startForeground refuses one without a
     * channel.
     */
    private Notification buildNotification() {
        Notification notification = _builder.build();
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not add a second one, so this can
            // run on every build.
            manager.createNotificationChannel(new NotificationChannel("audio", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            // The compat builder carries no channel, so the notification is rebuilt through a
            // platform builder with the audio channel set.
            notification = Notification.Builder.recoverBuilder(this, notification).setChannelId("audio").build();
        }
        return notification;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent
        String action = intent != null ? intent.getAction() : null;

        // Runs before any action, so a missing playable stops the service and every action is
        // skipped.
        updatePlayable();
        if (_playable != null) {
            IPlayable delegate = _playable.getPlayDelegate();

            if ("TOGGLE_BACKGROUND_AUDIO".equals(action)) {
                // Toggle flips between playing and paused, and a reset playable just stops the
                // service.
                switch (delegate.getPlayState()) {
                    case PAUSED:
                        delegate.play();
                        break;
                    case PLAYING:
                        delegate.pause();
                        break;
                    case RESET:
                        stopSelf();
                        break;
                    default:
                        break;
                }
            } else if ("PLAY_BACKGROUND_AUDIO".equals(action)) {
                delegate.play();
            } else if ("PAUSE_BACKGROUND_AUDIO".equals(action)) {
                delegate.pause();
            } else if ("UPDATE_BACKGROUND_AUDIO_NOTIFICATION".equals(action)) {
                updatePlayState();
            } else if ("STOP_BACKGROUND_AUDIO".equals(action)) {
                // reset() releases the player and gives back focus. Clearing the manager's
                // playable keeps a sticky restart from showing it again.
                delegate.reset();
                _mediaPlaybackManager.setBackgroundAudioPlayable(null);
                stopSelf();
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, which is why a
        // null intent is handled above.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not used. Service is self-controlled.
        return null;
    }
}
