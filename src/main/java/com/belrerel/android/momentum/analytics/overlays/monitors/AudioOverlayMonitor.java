package com.belrerel.android.momentum.analytics.overlays.monitors;

import com.belrerel.android.momentum.analytics.TrackEvent;
import com.belrerel.android.momentum.analytics.TrackEventType;
import com.belrerel.android.momentum.signal.Signal;

/**
 * Monitors audio overlays
 */
public class AudioOverlayMonitor extends OverlayStopMonitor {

    /**
     * @param handler
     *         the handler to dispatch events to
     */
    public AudioOverlayMonitor(Signal.Handler<TrackEvent> handler) {
        super(handler);
    }

    @Override
    public void monitorOverlayStarted(TrackEvent trackEvent) {
        // Must be read before the super call, which caches the overlay and would make this always
        // false.
        boolean firstTimeStarted = !isOverlayMonitored(trackEvent.overlayName);
        //monitors the overlay start event
        super.monitorOverlayStarted(trackEvent);

        //If not already in the map (ie. first occurrence of this audio overlay being started)
        //We duplicate this start event into an AUDIO_STARTED event, and dispatch it
        if (firstTimeStarted) {
            TrackEvent newTrackEvent = TrackEvent.duplicateEventWithAllProperties(
                    trackEvent, TrackEventType.AUDIO_STARTED);
            _handler.onDispatch(newTrackEvent);
        }
    }

    @Override
    public void dispatchOverlayStoppedEvent(String overlayName, TrackEvent trackEvent) {

        // Read before super removes the entry. Super rewrites this same object into the stop
        // event, so the AUDIO_STOPPED copy carries its updated network and orientation.
        TrackEvent cachedStartEvent = _overlayStartEvents.get(overlayName);
        //First, we StopMonitorOverlay on the overlay being removed. This will send the
        //FOLIO_OVERLAY_STOP event
        super.dispatchOverlayStoppedEvent(overlayName, trackEvent);

        //If the event was in the map, send a duplicate AUDIO_STOPPED event with all same properties
        if (cachedStartEvent != null) {
            // Dispatched after FOLIO_OVERLAY_STOP, and only for overlays that had a cached start.
            TrackEvent audioStoppedTrackEvent = TrackEvent.duplicateEventWithAllProperties(cachedStartEvent,
                    TrackEventType.AUDIO_STOPPED);
            _handler.onDispatch(audioStoppedTrackEvent);
        }
    }
}
