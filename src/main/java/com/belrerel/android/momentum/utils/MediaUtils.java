/*
 * Wraps the system AudioManager, taken from the application context when the singleton is built,
 * for media playback plumbing. registerRemoteControlClient first registers the broadcast
 * receiver's class as the media-button receiver. It then builds a RemoteControlClient whose
 * media-button broadcasts go to that same class, registers it and enables play, pause and stop
 * keys. Callers keep the returned client to pass to unregisterRemoteControlClient.
 * startBackgroundAudioService sends a command intent carrying the playable's URI to
 * BackgroundAudioService.
 */
package com.belrerel.android.momentum.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.content.overlays.AudioPlayable;
import com.belrerel.android.momentum.content.overlays.BackgroundAudioService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MediaUtils {

    private final AudioManager _audioManager;

    @Inject
    public MediaUtils() {
        // Fetched once at construction, so MainApplication's context must already be set when this
        // singleton is first injected.
        _audioManager = (AudioManager) MainApplication.getAppContext()
                .getSystemService(Context.AUDIO_SERVICE);
    }

    public void registerMediaButtonEventReceiver(BroadcastReceiver broadcastReceiver)
    {
        // Only this app's package name and the receiver's class name reach the AudioManager, not
        // the receiver instance passed in.
        ComponentName myEventReceiver = new ComponentName(MainApplication.getAppContext().getPackageName(),
                broadcastReceiver.getClass().getName());
        _audioManager.registerMediaButtonEventReceiver(myEventReceiver);
    }

    @SuppressWarnings("deprecation")
    public RemoteControlClient registerRemoteControlClient(BroadcastReceiver broadcastReceiver)
    {
        // Registering the button receiver first means the same class is both the media-button
        // receiver and the target of the PendingIntent built below.
        this.registerMediaButtonEventReceiver(broadcastReceiver);

        ComponentName myEventReceiver = new ComponentName(MainApplication.getAppContext().getPackageName(),
                broadcastReceiver.getClass().getName());
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // Pinning the ACTION_MEDIA_BUTTON intent to the receiver's component routes remote-control
        // key events to that class.
        mediaButtonIntent.setComponent(myEventReceiver);
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(MainApplication.getAppContext(), 0, mediaButtonIntent, 0);
        RemoteControlClient rcc = new RemoteControlClient(mediaPendingIntent);
        _audioManager.registerRemoteControlClient(rcc);

        // Flags are set after registration; only play, pause and stop are advertised, so other
        // transport keys are not offered.
        rcc.setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                        RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                        RemoteControlClient.FLAG_KEY_MEDIA_STOP);

        return rcc;
    }

    public void unregisterRemoteControlClient(RemoteControlClient rcc)
    {
        _audioManager.unregisterRemoteControlClient(rcc);
    }

    public AudioManager getAudioManager() {
        return _audioManager;
    }

    public MediaPlayer getMediaPlayer() {
        // Builds a fresh player on every call, never shared between callers.
        return new MediaPlayer();
    }

    public void startBackgroundAudioService(AudioPlayable audioPlayable, String command) {
        Context context = MainApplication.getAppContext();

        Intent intent = new Intent(command);
        // String.valueOf turns a null uri into the text "null" instead of throwing.
        intent.putExtra("playable_uri",
                String.valueOf(audioPlayable.getAudioOverlay().uri));

        // An explicit class name sends the intent to BackgroundAudioService whatever action string
        // the command carries.
        intent.setClassName(BackgroundAudioService.PACKAGE_NAME, BackgroundAudioService.CLASS_NAME);
        context.startService(intent);
    }
}
