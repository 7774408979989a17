package com.belrerel.android.momentum.analytics.overlays.monitors;

import com.belrerel.android.momentum.analytics.AnalyticsEventHelper;
import com.belrerel.android.momentum.analytics.TrackEvent;
import com.belrerel.android.momentum.analytics.TrackEventType;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.parser.OverlayType;
import com.belrerel.android.momentum.signal.Signal;

public class VideoOverlayMonitor extends OverlayStopMonitor {

    /**
     * @param handler
     *         the handler to dispatch events to
     */
    public VideoOverlayMonitor(Signal.Handler<TrackEvent> handler) {
        super(handler);
    }

    /**
     * If this is a video overlay event whose start event is cached, copy the engagement type of
     * the start event onto it
     *
     * @param trackEvent
     *         event to update
     */
    public TrackEvent updateEventFromStart(TrackEvent trackEvent) {
        // Mutates and returns the same event. Non-video events and overlays with no cached start
        // pass through unchanged.
        if (trackEvent.overlayType == OverlayType.VIDEO && _overlayStartEvents.containsKey(trackEvent.overlayName)) {
            trackEvent.engagementType = _overlayStartEvents.get(trackEvent.overlayName).engagementType;
        }
        return trackEvent;
    }

    /**
     * Returns null when no start is cached. Unlike the stop path, the cached event stays in the
     * map and is rewritten in place to the milestone type, so later milestone or stop calls reuse
     * and retag the same object.
     */
    public TrackEvent getMilestoneVideoEvent(String overlayId, TrackEventType videoEventType) {
        if (!_overlayStartEvents.containsKey(overlayId)) {
            DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Milestone id: %s not tracked (no start event found)", overlayId);
            return null;
        } else {
            TrackEvent trackEvent = _overlayStartEvents.get(overlayId);
            trackEvent.eventTypes.clear();
            trackEvent.eventTypes.add(videoEventType);
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(trackEvent, trackEvent);
            return trackEvent;
        }
    }
}
