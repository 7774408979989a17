/*
 * Tracks which overlays have started at the current folio position and makes sure each gets a stop
 * event sent through one shared handler. initWithHandler must run first: it builds one stop
 * monitor per overlay type, all sharing that handler. monitorOverlayStarted and
 * monitorOverlayStopped route events by overlay type, while hyperlinks get no stop of their own
 * and are cached until a flush. monitorContentView, monitorAppClose and
 * monitorFolioActivityIsFinishing flush pending stops when the reader leaves a stack or screen or
 * the app or activity ends, using FolioPosition to remember the last position seen.
 */
package com.belrerel.android.momentum.analytics;

import com.belrerel.android.momentum.analytics.overlays.monitors.AudioOverlayMonitor;
import com.belrerel.android.momentum.analytics.overlays.monitors.OverlayStopMonitor;
import com.belrerel.android.momentum.analytics.overlays.monitors.VideoOverlayMonitor;
import com.belrerel.android.momentum.foliomodel.LayoutType;
import com.belrerel.android.momentum.signal.Signal;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Monitors overlay start and stop events, dispatching stop events
 * through the handler when appropriate.
 */
@Singleton
public class AnalyticsOverlayTrackingMonitor
{
    /**
     * Last folio, stack and screen seen; a fresh instance has all three null, which stands for "no
     * position yet".
     */
    private class FolioPosition
    {
        private String folioFulfillmentId;
        private String stackId;
        private String screenId;

        /**
         * Calls equals on the event's fields, so the event's folio and stack ids must be non-null;
         * against a fresh position it returns false because equals(null) is false.
         */
        public boolean isSameStackAs(TrackEvent eventWithFolioInfo)
        {
            return eventWithFolioInfo.folioFulfillmentId.equals(folioFulfillmentId)
                    && eventWithFolioInfo.stackId.equals(stackId);
        }

        /**
         * Screen is compared first, then folio and stack through isSameStackAs.
         */
        public boolean isSameScreenAs(TrackEvent eventWithFolioInfo)
        {
            return eventWithFolioInfo.screenId.equals(screenId)
                    && isSameStackAs(eventWithFolioInfo);
        }

        public void setPositionFrom(TrackEvent eventWithFolioInfo)
        {
            folioFulfillmentId = eventWithFolioInfo.folioFulfillmentId;
            stackId = eventWithFolioInfo.stackId;
            screenId = eventWithFolioInfo.screenId;
        }

        /**
         * Only the first event after construction or a reset fixes the position; later starts
         * leave it unchanged.
         */
        public void setPositionIfNeeded(TrackEvent eventWithFolioInfo)
        {
            if (folioFulfillmentId == null)
            {
                setPositionFrom(eventWithFolioInfo);
            }
        }
    }

    /**
     * Hyperlink start events held until a flush turns each one into a stop event.
     */
    private List<TrackEvent> _startOnlyOverlayEvents;
    private VideoOverlayMonitor _videoMonitor;
    private OverlayStopMonitor _slideshowMonitor;
    private OverlayStopMonitor _scrollableFrameMonitor;
    private OverlayStopMonitor _webMonitor;
    private OverlayStopMonitor _imageSequenceMonitor;
    /**
     * Declared as the base type but built as an AudioOverlayMonitor in initWithHandler.
     */
    private OverlayStopMonitor _audioMonitor;
    /**
     * Null until initWithHandler, and also the guard that makes initialization run only once.
     */
    private Signal.Handler<TrackEvent> _handler = null;
    private FolioPosition _currentPosition;

    @Inject
    public AnalyticsOverlayTrackingMonitor()
    {
        _currentPosition = new FolioPosition();
    }

    /**
     * Only the first call takes effect; later calls keep the first handler and monitors. Calling
     * the monitoring methods before this can throw NullPointerException, since the monitors and
     * the hyperlink list are still null.
     */
    public void initWithHandler(Signal.Handler<TrackEvent> handler)
    {
        if (_handler == null)
        {
            _handler = handler;
            _startOnlyOverlayEvents = new LinkedList<>();
            _slideshowMonitor = new OverlayStopMonitor(handler);
            _videoMonitor = new VideoOverlayMonitor(handler);
            _scrollableFrameMonitor = new OverlayStopMonitor(handler);
            _webMonitor = new OverlayStopMonitor(handler);
            _imageSequenceMonitor = new OverlayStopMonitor(handler);
            _audioMonitor = new AudioOverlayMonitor(handler);
        }
    }

    /**
     * Returns null before initWithHandler has run.
     */
    public VideoOverlayMonitor getVideoOverlayMonitor()
    {
        return _videoMonitor;
    }

    public void monitorOverlayStarted(TrackEvent event)
    {
        // Records the position on the first start after a reset so later content views can tell
        // whether the reader moved.
        _currentPosition.setPositionIfNeeded(event);

        // A null overlayType makes this switch throw NullPointerException; types not listed here
        // are ignored.
        switch(event.overlayType)
        {
            case AUDIO:
                _audioMonitor.monitorOverlayStarted(event);
                break;
            case HYPERLINK:
                // Hyperlinks get no stop call of their own (see monitorOverlayStopped), so the
                // start is cached and replayed as a stop at the next flush.
                _startOnlyOverlayEvents.add(event);
                break;
            case IMAGE_SEQUENCE:
                _imageSequenceMonitor.monitorOverlayStarted(event);
                break;
            case SCROLLABLE_FRAME:
                _scrollableFrameMonitor.monitorOverlayStarted(event);
                break;
            case SLIDESHOW:
                _slideshowMonitor.monitorOverlayStarted(event);
                break;
            case VIDEO:
                _videoMonitor.monitorOverlayStarted(event);
                break;
            case WEBVIEW:
                _webMonitor.monitorOverlayStarted(event);
                break;
            default:
                break;
        }
    }

    public void monitorOverlayStopped(TrackEvent event)
    {
        switch(event.overlayType)
        {
            case AUDIO:
                _audioMonitor.monitorOverlayStopped(event);
                break;
            case HYPERLINK:
                // stops for these are dispatched from dispatchOverlayStoppedEvents
                break;
            case IMAGE_SEQUENCE:
                _imageSequenceMonitor.monitorOverlayStopped(event);
                break;
            case SCROLLABLE_FRAME:
                _scrollableFrameMonitor.monitorOverlayStopped(event);
                break;
            case SLIDESHOW:
                _slideshowMonitor.monitorOverlayStopped(event);
                break;
            case VIDEO:
                _videoMonitor.monitorOverlayStopped(event);
                break;
            case WEBVIEW:
                _webMonitor.monitorOverlayStopped(event);
                break;
            default:
                break;
        }
    }

    /**
     * Flushes when the event is in a different folio or stack, or, in a HORIZONTAL layout, on
     * another screen of the same stack. With position folio A, stack 1, screen 2, an event for
     * A/1/3 flushes only if the layout is HORIZONTAL, while A/2/any screen always flushes; the new
     * position is then recorded. Against a fresh position the stack check fails, so the first
     * content view always flushes.
     */
    public void monitorContentView(TrackEvent event)
    {
        if (!_currentPosition.isSameStackAs(event)
           || (event.folioLayoutType == LayoutType.HORIZONTAL && !_currentPosition.isSameScreenAs(event)))
        {
            dispatchOverlayStoppedEvents(event);
            _currentPosition.setPositionFrom(event);
        }
    }

    /**
     * Flushes pending stops, then resets the position so the next started overlay or content view
     * sets it anew.
     */
    public void monitorAppClose(TrackEvent event)
    {
        dispatchOverlayStoppedEvents(event);
        _currentPosition = new FolioPosition();
    }

    /**
     * Same flush and reset as monitorAppClose.
     */
    public void monitorFolioActivityIsFinishing(TrackEvent event)
    {
        dispatchOverlayStoppedEvents(event);
        _currentPosition = new FolioPosition();
    }

    /**
     * The passed event supplies the current network and orientation data copied onto each cached
     * hyperlink event.
     */
    private void dispatchOverlayStoppedEvents(TrackEvent event)
    {
        for (TrackEvent hyperlinkEvent : _startOnlyOverlayEvents)
        {
            // The cached start event is reused as the stop: its types are replaced by
            // FOLIO_OVERLAY_STOP alone.
            hyperlinkEvent.eventTypes.clear();
            hyperlinkEvent.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);

            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(hyperlinkEvent, event);
            _handler.onDispatch(hyperlinkEvent);
        }
        // Clearing means each cached hyperlink yields one stop; a second flush sends none for it.
        _startOnlyOverlayEvents.clear();

        _slideshowMonitor.dispatchOverlayStoppedEvents(event);
        _scrollableFrameMonitor.dispatchOverlayStoppedEvents(event);
        _webMonitor.dispatchOverlayStoppedEvents(event);
        _imageSequenceMonitor.dispatchOverlayStoppedEvents(event);
        _audioMonitor.dispatchOverlayStoppedEvents(event);
    }

    /**
     * False for hyperlinks and unlisted types; otherwise the monitor for the type decides by
     * overlay name.
     */
    public boolean isOverlayMonitored(TrackEvent event)
    {
        boolean isMonitored = false;
        switch(event.overlayType)
        {
            case AUDIO:
                isMonitored = _audioMonitor.isOverlayMonitored(event.overlayName);
                break;
            case IMAGE_SEQUENCE:
                isMonitored = _imageSequenceMonitor.isOverlayMonitored(event.overlayName);
                break;
            case SCROLLABLE_FRAME:
                isMonitored = _scrollableFrameMonitor.isOverlayMonitored(event.overlayName);
                break;
            case SLIDESHOW:
                isMonitored = _slideshowMonitor.isOverlayMonitored(event.overlayName);
                break;
            case VIDEO:
                isMonitored = _videoMonitor.isOverlayMonitored(event.overlayName);
                break;
            case WEBVIEW:
                isMonitored = _webMonitor.isOverlayMonitored(event.overlayName);
                break;
            case HYPERLINK:
            default:
                break;
        }

        return isMonitored;
    }

    /**
     * Starts at true, so hyperlinks and unlisted types always allow a stop; listed types defer to
     * their monitor by overlay name.
     */
    public boolean shouldSendOverlayStop(TrackEvent event)
    {
        boolean shouldSendStop = true;
        switch(event.overlayType)
        {
            case AUDIO:
                shouldSendStop = _audioMonitor.shouldSendOverlayStop(event.overlayName);
                break;
            case IMAGE_SEQUENCE:
                shouldSendStop = _imageSequenceMonitor.shouldSendOverlayStop(event.overlayName);
                break;
            case SCROLLABLE_FRAME:
                shouldSendStop = _scrollableFrameMonitor.shouldSendOverlayStop(event.overlayName);
                break;
            case SLIDESHOW:
                shouldSendStop = _slideshowMonitor.shouldSendOverlayStop(event.overlayName);
                break;
            case VIDEO:
                shouldSendStop = _videoMonitor.shouldSendOverlayStop(event.overlayName);
                break;
            case WEBVIEW:
                shouldSendStop = _webMonitor.shouldSendOverlayStop(event.overlayName);
                break;
            case HYPERLINK:
            default:
                break;
        }

        return shouldSendStop;
    }

    /**
     * Switches on triggeringOverlayType and looks up triggeringOverlayId, not the event's own
     * overlay.
     */
    public EngagementType getEngagementTypeOfTriggeringOverlay(TrackEvent event)
    {
        switch(event.triggeringOverlayType)
        {
            case AUDIO:
                return _audioMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
            case HYPERLINK:
                // A hyperlink counts as USER_INITIATED only while its start is still cached,
                // matched by overlayName against the triggering id; after a flush, or with no
                // match, control falls through to null.
                for (TrackEvent triggeringHyperlinkEvent : _startOnlyOverlayEvents)
                {
                    if (triggeringHyperlinkEvent.overlayName != null
                            && triggeringHyperlinkEvent.overlayName.equals(event.triggeringOverlayId))
                    {
                        return EngagementType.USER_INITIATED;
                    }
                }
                break;
            case IMAGE_SEQUENCE:
                return _imageSequenceMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
            case SCROLLABLE_FRAME:
                return _scrollableFrameMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
            case SLIDESHOW:
                return _slideshowMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
            case VIDEO:
                return _videoMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
            case WEBVIEW:
                return _webMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
            default:
                break;
        }

        // Null means the engagement type is unknown, as for unlisted types or an uncached
        // hyperlink.
        return null;
    }


}
