package com.belrerel.android.momentum.analytics.overlays.monitors;

import com.belrerel.android.momentum.analytics.AnalyticsEventHelper;
import com.belrerel.android.momentum.analytics.EngagementType;
import com.belrerel.android.momentum.analytics.TrackEvent;
import com.belrerel.android.momentum.analytics.TrackEventType;
import com.belrerel.android.momentum.signal.Signal;

import java.util.HashMap;
import java.util.Map;

/**
 * Monitors overlays that fire off events when stopped, and generates appropriate events
 * (only if the overlay was started event was already sent for those overlays AND their stop has not yet been monitored)
 * When a stop event is monitored, it will dispatch the FOLIO_OVERLAY_STOP event.
 */
public class OverlayStopMonitor {

    /**
     * The handler to which the dispatched overlay events should be sent to.
     */
    protected Signal.Handler<TrackEvent> _handler;

    /**
     * A "cache" of the last monitored overlay start events. This is used to create the
     * FOLIO_OVERLAY_STOP events whenever an overlay is stopped
     */
    protected Map<String, TrackEvent> _overlayStartEvents;

    /**
     * The name of the overlay whose stop event is currently being dispatched, or null
     */
    private String _currentOverlayBeingStopped;

    /**
     * @param handler
     *         the handler to dispatch events to
     */
    public OverlayStopMonitor(Signal.Handler<TrackEvent> handler) {
        _handler = handler;
        _overlayStartEvents = new HashMap<String, TrackEvent>();
    }

    public boolean isOverlayMonitored(String overlayName) {
        return _overlayStartEvents.containsKey(overlayName);
    }

    public boolean shouldSendOverlayStop(String overlayName) {
        // True only while _handler.onDispatch runs for that overlay's stop event. This lets code
        // reached from the handler recognise the stop being dispatched right now.
        return _currentOverlayBeingStopped != null && _currentOverlayBeingStopped.equals(overlayName);
    }

    /**
     * Dispatches stop events for all cached start events with the updated network &
     * orientation
     */
    public void dispatchOverlayStoppedEvents(TrackEvent trackEvent) {
        // Keys are copied first because dispatchOverlayStoppedEvent removes entries; iterating
        // keySet directly would throw ConcurrentModificationException.
        String[] cachedStartEventsArray = _overlayStartEvents.keySet().toArray(new String[]{});

        //dispatch all started overlays with same network and orientation
        for (String overlayId : cachedStartEventsArray) {
            dispatchOverlayStoppedEvent(overlayId, trackEvent);
        }
    }

    /**
     * If an overlay start event is not already cached from previous "monitor" method calls, cache
     * the new one. Otherwise, do nothing;
     *
     * @param trackEvent
     *         the event to monitor, which should be a FOLIO_OVERLAY_START event
     */
    public void monitorOverlayStarted(TrackEvent trackEvent) {
        // On duplicate starts the first cached event is kept, so its engagement type and
        // properties survive until the stop.
        if (!isOverlayMonitored(trackEvent.overlayName)) {
            _overlayStartEvents.put(trackEvent.overlayName, trackEvent);
        }
    }

    /**
     * Dispatches a FOLIO_OVERLAY_STOP event for a given overlay ID,
     * updating its network and orientation by the network and orientation of trackEvent
     */
    public void monitorOverlayStopped(TrackEvent trackEvent) {
        if (isOverlayMonitored(trackEvent.overlayName)) {
            dispatchOverlayStoppedEvent(trackEvent.overlayName, trackEvent);
        }
    }

    /**
     * Turns the cached start event into a FOLIO_OVERLAY_STOP event, removes it from the cache and
     * dispatches it, marking the overlay as being stopped during dispatch.
     */
    protected void dispatchOverlayStoppedEvent(String overlayId, TrackEvent overlayStoppedTrackEvent) {
        TrackEvent trackEventToForce = _overlayStartEvents.get(overlayId);
        if (trackEventToForce != null) {
            // The cached start event object is reused as the stop event, so anything still holding
            // that reference sees it change.
            trackEventToForce.eventTypes.clear();
            trackEventToForce.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(trackEventToForce,
                    overlayStoppedTrackEvent);
            // Removed before dispatch, so a handler that re-enters monitorOverlayStopped for this
            // overlay finds nothing and cannot dispatch it twice.
            _overlayStartEvents.remove(overlayId);
            _currentOverlayBeingStopped = overlayId;
            _handler.onDispatch(trackEventToForce);
            // If onDispatch throws, this reset is skipped and shouldSendOverlayStop keeps
            // returning true for this overlay.
            _currentOverlayBeingStopped = null;
        }
    }

    /**
     * Returns null when the overlay has no cached start.
     */
    public EngagementType getEngagementTypeOfTriggeringOverlay(String overlayId) {
        TrackEvent triggeringAnchorEvent = _overlayStartEvents.get(overlayId);
        return triggeringAnchorEvent != null ? triggeringAnchorEvent.engagementType : null;
    }
}
