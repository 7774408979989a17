package com.belrerel.android.momentum.analytics;

import android.content.Context;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Adapter that sends {@link TrackEvent}s through the measurement library ({@link CustomAppMeasurement}).
 * <p/>
 * Views of folio content are sent as page views (track), every other event as a custom link
 * (trackLink), named after the event with the folio and the stack it happened in. The helper
 * events configure the measurement (ANALYTICS_ENABLED) or follow the activity in front
 * (ACTIVITY_RESUME, ACTIVITY_PAUSE); the other helper events are not sent.
 * <p/>
 * The event's values go into these conversion variables (eVars):
 * 1 visitor id, 2 viewer version, 3 application version, 4 OS version, 5 orientation,
 * 6 network status, 7 distribution channel, 8 marketplace, 9 viewer type, 10 publication id,
 * 11 folio name, 12 folio fulfillment id, 13 stack id, 14 stack title, 15 screen id,
 * 16 overlay type, 17 overlay name, 18 event context, 19 purchase type, 20 subscriber type,
 * 21 subscriber id, 22 download error type, 23 download state, 24 url, 25 url destination,
 * 26 engagement type, 27 ad title, 28 triggering overlay type, 29 triggering overlay id,
 * 30 video name, 31 video length (s), 32 video offset (s), 33 product id, 34 price,
 * 41-50 custom values 1-10.
 */
@Singleton
public class OmnitureTracker {

	/**
	 * Link type of custom links; URL clicks are exit links.
	 */
	private static final String LINK_TYPE_CUSTOM = "o";
	private static final String LINK_TYPE_EXIT = "e";

	private static final int EVAR_COUNT = 50;

	private final CustomAppMeasurement _measurement;

	@Inject
	public OmnitureTracker(Context context) {
		_measurement = new CustomAppMeasurement(context);
	}

	/**
	 * Sends an event.
	 */
	public synchronized void trackEvent(TrackEvent event) {
		TrackEventType eventType = event.eventTypes.get(0);
		switch (eventType) {
		case ANALYTICS_ENABLED:
			configure(event);
			return;
		case ACTIVITY_RESUME:
			_measurement.startActivity(event.activity);
			return;
		case ACTIVITY_PAUSE:
			_measurement.stopActivity();
			return;
		default:
			break;
		}
		if (eventType.getShortEventName() == null) {
			// The remaining helper events are for the monitors only.
			return;
		}

		event.eventContext = AnalyticsEventHelper.getEventContext(event);
		setVariables(event);
		_measurement.setEvents(event.getEventsString());
		_measurement.setProducts(AnalyticsEventHelper.getProductsString(event));
		if (event.currencyCode != null) {
			_measurement.setCurrencyCode(event.currencyCode);
		}

		String name = AnalyticsEventHelper.getOmniturePageName(event);
		DpsLog.v(DpsLogCategory.ANALYTICS, "Omniture: %s [%s]", name, event.getEventsString());
		if (isPageView(eventType)) {
			_measurement.setAppState(name);
			_measurement.track();
		} else if (eventType == TrackEventType.APP_URL_CLICK || eventType == TrackEventType.FOLIO_URL_CLICK) {
			_measurement.trackLink(event.url, LINK_TYPE_EXIT, name, null, null);
		} else {
			_measurement.trackLink(null, LINK_TYPE_CUSTOM, name, null, null);
		}
	}

	/**
	 * Points the measurement at the report suite and server of the settings.
	 */
	private void configure(TrackEvent event) {
		_measurement.configureMeasurement(event.reportSuiteId, event.trackerServer);
		_measurement.setVisitorId(event.visitorId);
		_measurement.setCharSet(event.charSet);
		_measurement.setOfflineTrackingEnabled(true);
	}

	private static boolean isPageView(TrackEventType eventType) {
		return eventType == TrackEventType.FOLIO_CONTENT_VIEW || eventType == TrackEventType.FOLIO_CONTENT_BROWSE;
	}

	/**
	 * Sets every eVar from the event; the ones the event has no value for are cleared.
	 */
	private void setVariables(TrackEvent event) {
		String[] evars = new String[EVAR_COUNT + 1];
		evars[1] = event.visitorId;
		evars[2] = event.viewerVersion;
		evars[3] = event.applicationVersion;
		evars[4] = event.osVersion;
		evars[5] = text(event.orientation);
		evars[6] = text(event.networkStatus);
		evars[7] = text(event.distributionChannel);
		evars[8] = text(event.marketplace);
		evars[9] = text(event.viewerType);
		evars[10] = event.publicationId;
		evars[11] = event.folioName;
		evars[12] = event.folioFulfillmentId;
		evars[13] = event.stackId;
		evars[14] = event.stackTitle;
		evars[15] = event.screenId;
		evars[16] = text(event.overlayType);
		evars[17] = event.overlayName;
		evars[18] = event.eventContext;
		evars[19] = text(event.purchaseType);
		evars[20] = event.subscriberType;
		evars[21] = event.subscriberId;
		evars[22] = text(event.errorType);
		evars[23] = text(event.downloadState);
		evars[24] = event.url;
		evars[25] = text(event.urlDestination);
		evars[26] = text(event.engagementType);
		evars[27] = event.adTitle;
		evars[28] = text(event.triggeringOverlayType);
		evars[29] = event.triggeringOverlayId;
		evars[30] = event.videoName;
		if (event.videoName != null) {
			evars[31] = Double.toString(event.videoLength);
			evars[32] = Double.toString(event.videoOffset);
		}
		evars[33] = event.productId;
		evars[34] = event.price;
		evars[41] = event.custom1;
		evars[42] = event.custom2;
		evars[43] = event.custom3;
		evars[44] = event.custom4;
		evars[45] = event.custom5;
		evars[46] = event.custom6;
		evars[47] = event.custom7;
		evars[48] = event.custom8;
		evars[49] = event.custom9;
		evars[50] = event.custom10;

		for (int i = 1; i <= EVAR_COUNT; i++) {
			_measurement.setEvar(i, (evars[i] == null || evars[i].isEmpty()) ? null : evars[i]);
		}
	}

	private static String text(Object value) {
		return value == null ? null : value.toString();
	}
}
