/*
 * Carries the data of one analytics tracking event in public mutable fields that callers fill in.
 * The constructor seeds eventTypes with a first type; getName reads that type and getEventsString
 * joins every type's key into a comma-separated list. The two duplicate methods build a new event
 * of another type. One copies only the session-wide fields, and the other also copies the content,
 * purchase, download, media, custom and startup fields.
 */
package com.belrerel.android.momentum.analytics;

import android.app.Activity;

import com.belrerel.android.momentum.foliomodel.LayoutType;
import com.belrerel.android.momentum.foliomodel.SupportedOrientations;
import com.belrerel.android.momentum.foliomodel.parser.OverlayType;

import java.util.LinkedList;
import java.util.List;

/**
 * A class like a "struct" data object for encapsulating the
 * data that goes into an analytics tracking event
 *
 */
public class TrackEvent {
	/**
	 * Our publication GUID
	 */
	public String publicationId;
	public String segmentId;
	/**
	 * User identifier
	 */
	public String visitorId;
	/**
	 * Version of the Viewer
	 */
	public String viewerVersion;
	/**
	 * Version of the Aplication
	 */
	public String applicationVersion;
	/**
	 * operating system version
	 */
	public String osVersion;
	/**
	 * Portrait / Landscape
	 */
	public AnalyticsOrientation orientation;
	/**
	 * The current network status
	 */
	public NetworkStatus networkStatus;
	/**
	 * The market channel
	 */
	public AnalyticsMarketPlace distributionChannel;
	/**
	 * Kept apart from distributionChannel although both use AnalyticsMarketPlace; the basic
	 * duplicate copies both.
	 */
	public AnalyticsMarketPlace marketplace;
	
	public ViewerType viewerType;
	public String currencyCode;
	public String charSet;
	/**
	 * The id of the report suite
	 */
	public String reportSuiteId;
	/**
	 * The tracker server
	 */
	public String trackerServer;
	/**
	 * The time where a video was played
	 */
	public double videoTimePlayed = -1;
	/**
	 * The length of the video
	 */
	public double videoLength;
	public double videoOffset;
	/**
	 * the number of units of a cart
	 */
	public int units = 1;
	public String price;
	public String productId;
	
	public String folioName;
	public LayoutType folioLayoutType;
	public String folioFulfillmentId;
	public SupportedOrientations folioSupportedOrientations;
	public OverlayType triggeringOverlayType;
	public String triggeringOverlayId;
	
	public String stackId;
	public String stackTitle;
	public String screenId;
	public String contentType;
	public String contentTitle;
	public OverlayType overlayType;
	public String overlayName;
	public String eventContext;
	public String adTitle;
	public PurchaseType purchaseType;
	public String subscriberId;
	public String subscriberType;

	/**
	 * Free text kept alongside purchaseType and copied only by duplicateEventWithAllProperties.
	 */
	public String broker; // Not a PurchaseType

	public AnalyticsFolioDownloadErrorType errorType;
	public AnalyticsFolioDownloadPathingState downloadState;
	public String  sharingMode;

	public String videoName;
	public String url;
	public UrlDestination urlDestination;

	/**
	 * Custom values
	 */
	public String custom1;
	public String custom2;
	public String custom3;
	public String custom4;
	public String custom5;
	public String custom6;
	public String custom7;
	public String custom8;
	public String custom9;
	public String custom10;
	
	/**
	 * Starts with the constructor's type; any types appended later are reported together, in
	 * insertion order, by getEventsString.
	 */
	public List<TrackEventType> eventTypes = new LinkedList<TrackEventType>();
	
	public String startupSource;
	public String pushNotificationId;
	public EngagementType engagementType;
	public String pushNotificationType;
	
	public String downloadSource;
	
	/**
	 * whether this is from a configuration changing (eg: rotations)
	 */
	public boolean isChangingConfigurations;
	
	/**
	 * Neither duplicate method carries over this reference or activityClassName.
	 */
	public Activity activity;
	public String  activityClassName;
	
	/**
	 * The given type becomes the first entry of eventTypes and so the event's name.
	 */
	public TrackEvent(TrackEventType type){
		eventTypes.add(type);
	}
	
	/**
	 * Uses the first type's display name, so FOLIO_AD_VIEW gives "Ad View".
	 */
	public String getName(){
		return eventTypes.get(0).toString();
	}
	
	/**
	 * Each key is "event" plus the type's index, so [APP_START, FOLIO_CONTENT_VIEW] gives
	 * "event1,event2". If any type is a purchase start or complete, the trailing comma stays and
	 * "purchase" follows, so [FOLIO_PURCHASE_START] gives "event6,purchase".
	 */
	public String getEventsString(){
		
		StringBuffer sb = new StringBuffer();
		boolean containsPurchaseEvent = false;
		for(TrackEventType type : eventTypes){
			sb.append(type.getKey()).append(",");
			if(type==TrackEventType.FOLIO_PURCHASE_START || type==TrackEventType.FOLIO_PURCHASE_COMPLETE){
				containsPurchaseEvent = true;
			}
		}
		if(containsPurchaseEvent==false){
			// Relies on eventTypes being non-empty, so that there is a trailing comma to drop.
			return sb.substring(0, sb.length() - 1);// remove the trailing comma
		}
		else{
			// purchase events require special handling
			String events = "purchase";
			sb.append(events);
			return sb.toString();
		}
	}
	
	/**
	 * convenience function to create a new event object with the basic properties filled in from one
	 */
	public static TrackEvent duplicateEventWithBasicProperties(TrackEvent original,TrackEventType eventType){
		// Copies only the app, device, network, marketplace and report-suite fields. Every other
		// field keeps its default, such as videoTimePlayed at -1 and units at 1.
		TrackEvent duplicate = new TrackEvent(eventType);
		duplicate.publicationId = original.publicationId;
		duplicate.segmentId = original.segmentId;
		duplicate.visitorId = original.visitorId;
		duplicate.viewerVersion = original.viewerVersion;
		duplicate.applicationVersion = original.applicationVersion;
		duplicate.osVersion = original.osVersion;
		duplicate.orientation = original.orientation;
		duplicate.networkStatus = original.networkStatus;
		duplicate.distributionChannel = original.distributionChannel;
		duplicate.marketplace = original.marketplace;
		duplicate.viewerType = original.viewerType;
		duplicate.currencyCode = original.currencyCode;
		duplicate.charSet = original.charSet;
		duplicate.reportSuiteId = original.reportSuiteId;
		duplicate.trackerServer = original.trackerServer;
		return duplicate;
	}

	/**
	 * copy all available properties of the content into the event
	 */
	public static TrackEvent duplicateEventWithAllProperties(TrackEvent original,TrackEventType eventType){
		// Adds to the basic copy. These fields still keep their defaults: videoTimePlayed, units,
		// productId, folioLayoutType, folioSupportedOrientations, the triggering overlay fields,
		// isChangingConfigurations, activity and activityClassName.
		TrackEvent duplicate = duplicateEventWithBasicProperties(original,eventType);
		duplicate.folioFulfillmentId = original.folioFulfillmentId;
		duplicate.stackId = original.stackId;
		duplicate.screenId = original.screenId;
		duplicate.contentTitle = original.contentTitle;
		duplicate.overlayName = original.overlayName;
		duplicate.overlayType = original.overlayType;
		duplicate.eventContext = original.eventContext;
		duplicate.folioName = original.folioName;
		duplicate.adTitle = original.adTitle;
		duplicate.contentType = original.contentType;
		duplicate.stackTitle = original.stackTitle;

		// Only references are copied, so both events point at the same enum constants and strings.
		duplicate.purchaseType = original.purchaseType;
		duplicate.subscriberId = original.subscriberId;
		duplicate.subscriberType = original.subscriberType;

		duplicate.errorType = original.errorType;
		duplicate.downloadState = original.downloadState;
		duplicate.sharingMode = original.sharingMode;
		duplicate.videoName = original.videoName;

		duplicate.url = original.url;
		duplicate.urlDestination = original.urlDestination;
		duplicate.videoLength = original.videoLength;

		duplicate.videoOffset= original.videoOffset;

		duplicate.broker = original.broker;

		duplicate.price = original.price;
		
		duplicate.custom1 = original.custom1;
		duplicate.custom2 = original.custom2;
		duplicate.custom3 = original.custom3;
		duplicate.custom4 = original.custom4;
		duplicate.custom5 = original.custom5;
		
		duplicate.custom6 = original.custom6;
		duplicate.custom7 = original.custom7;
		duplicate.custom8 = original.custom8;
		duplicate.custom9 = original.custom9;
		duplicate.custom10 = original.custom10;
		
		duplicate.startupSource = original.startupSource;
		duplicate.pushNotificationId = original.pushNotificationId;
		duplicate.engagementType = original.engagementType;
		duplicate.pushNotificationType = original.pushNotificationType;
		duplicate.downloadSource = original.downloadSource;
		return duplicate;
	}
	
}
