package com.belrerel.android.momentum.analytics;

import java.util.EnumSet;

/**
 * Each constant has a display name from toString(), a short name and an index. getKey() builds
 * "event" plus the index, e.g. APP_START gives "event1".
 */
public enum TrackEventType {

	/**
	 * Helper events have a null short name and index 0, so their key is "event0".
	 */
	ANALYTICS_ENABLED("Helper Event",null,0),

	/**
	 * Application installation
	 */
	APP_INSTALL("App Installation","AppInstall",3),

	/**
	 * Application startup
	 */
	APP_START("App Startup","AppStartup",1),
	/**
	 * Application close
	 */
	APP_CLOSE("App Close","AppClose  ",5),
	/**
	 * URL clicks outside of a folio
	 */
	APP_URL_CLICK("URL Clicks","URLClicks ",31),


	/**
	 * When a user starts the purchase flow for a folio
	 */
	FOLIO_PURCHASE_START("Issue Purchase Started","PurStart  ",6),
	/**
	 * The purchase of an issue has been completed
	 */
	FOLIO_PURCHASE_COMPLETE("Issue Purchase Completed","PurComplet",7),
	/**
	 * The download of a folio has started
	 */
	FOLIO_DOWNLOAD_START("Issue Download Started","DldStart  ",8),
	/**
	 * The download of a folio has completed
	 */
	FOLIO_DOWNLOAD_COMPLETE("Issue Download Completed","DldComplet",9),
	/**
	 * fail events record terminal errors that a user cannot recover from
	 */
	FOLIO_DOWNLOAD_FAIL("Issue Download Terminal Error","DldTermErr",10),

	/**
	 * Same name, short name and index 13 as FOLIO_AUDIO_START, so both give the same key. Only the
	 * FOLIO_ one counts as folio related.
	 */
	AUDIO_STARTED("Audio Started","AudioStart",13),
	
	AUDIO_STOPPED("Audio Stopped","AudioStop ",14),

	FOLIO_DOWNLOAD_RECOVERABLE_ERROR("Issue Download Recoverable Error","DldRecErr ",28),

	FOLIO_DOWNLOAD_CANCEL("Issue Download Cancelled","DldCancel ",26),

	FOLIO_DOWNLOAD_HELPER("Issue Download State","DldState  ",29),

	/**
	 * Index 0 gives the key "event0", the same key the helper events produce.
	 */
	FOLIO_DOWNLOAD_RESUME("Issue Download Resume","DldResume ",0),

	FOLIO_DOWNLOAD_PAUSE("Issue Download Pause (Helper)","DldPause",0),

	FOLIO_LOADED("Helper Event",null,0),

	/**
	 * Content of a folio has been viewed
	 */
	FOLIO_CONTENT_VIEW("Content View","ContView  ",2),

	/**
	 * user browsing through the content of a folio
	 */
	FOLIO_CONTENT_BROWSE("Content Browse","ContBrowse",4),

	/**
	 * An ad has been viewed
	 */
	FOLIO_AD_VIEW("Ad View","AdView    ",24),

	FOLIO_EDIT_VIEW("Edit View","EditView  ",35),

	/**
	 * This corresponds to the start of a video
	 */
	FOLIO_VIDEO_START("Video Started","VideoStart",11),

	FOLIO_VIDEO_RESUME("Video Resume (Helper)","VideoResum",0),

	/**
	 * A segment of a video has been played
	 */
	FOLIO_VIDEO_SEGMENT("Video Segment","VideoSeg  ",0),

	FOLIO_VIDEO_PAUSE("Video Pause (Helper)","VideoPause",0),

	FOLIO_VIDEO_STOP("Video Stopped","VideoStop",12),

	FOLIO_AUDIO_START("Audio Started","AudioStart",13),

	FOLIO_AUDIO_STOP("Audio Stopped","AudioStop ",14),

	/**
	 * Whenever the user starts viewing an overlay
	 */
	FOLIO_OVERLAY_START("Overlay Started","OverStart",15),
	/**
	 * Whenever the user stops viewing an overlay
	 */
	FOLIO_OVERLAY_STOP("Overlay Stopped","OverStop",16),

	/**
	 * An article has been shared socially
	 */
	FOLIO_SOCIAL_SHARE("Article Social Share","SocialShar",27),

	/**
	 * The end of an article has been reached
	 */
	FOLIO_ARTICLE_END_REACHED("End of article reached","EndArticle",30),

	/**
	 * Shares index 31 with APP_URL_CLICK, but its short name has no trailing spaces.
	 */
	FOLIO_URL_CLICK("URL Clicks","URLClicks",31),

	/**
	 * track custom events
	 */
	CUSTOM("Helper Event",null,0),

	CUSTOM_EVENT1("Custom Event 1","CustEvent1",46),

	CUSTOM_EVENT2("Custom Event 2","CustEvent2",47),

	CUSTOM_EVENT3("Custom Event 3","CustEvent3",48),

	CUSTOM_EVENT4("Custom Event 4","CustEvent4",49),

	CUSTOM_EVENT5("Custom Event 5","CustEvent5",50),

	/**
	 * Indices jump from 50 to 96 for custom events 6 to 10.
	 */
	CUSTOM_EVENT6("Custom Event 6","CustEvent6",96),

	CUSTOM_EVENT7("Custom Event 7","CustEvent7",97),

	CUSTOM_EVENT8("Custom Event 8","CustEvent8",98),

	CUSTOM_EVENT9("Custom Event 9","CustEvent9",99),

	CUSTOM_EVENT10("Custom Event 10","CustEvent10",100),

	// Activity lifecycle helpers
	ACTIVITY_START("Helper Start Activity",null,0),
	ACTIVITY_PAUSE("Helper Pause Activity",null,0),
	ACTIVITY_RESUME("Helper Resume Activity",null,0),
	ACTIVITY_STOP("Helper Stop Activity",null,0),
	ACTIVITY_DESTROYED("Helper Event",null,0);


	/**
	 * The download, purchase, FOLIO_VIDEO_SEGMENT and FOLIO_LOADED events are left out despite
	 * their prefix.
	 */
	private static EnumSet<TrackEventType> folioRelatedEvents = EnumSet.of(
			FOLIO_AD_VIEW,
			FOLIO_AUDIO_START,
			FOLIO_AUDIO_STOP,
			FOLIO_CONTENT_BROWSE,
			FOLIO_CONTENT_VIEW,
			FOLIO_EDIT_VIEW,
			FOLIO_OVERLAY_START,
			FOLIO_OVERLAY_STOP,
			FOLIO_SOCIAL_SHARE,
			FOLIO_URL_CLICK,
			FOLIO_VIDEO_PAUSE,
			FOLIO_VIDEO_START,
			FOLIO_VIDEO_STOP,
			FOLIO_VIDEO_RESUME,
			FOLIO_ARTICLE_END_REACHED
			);

	private final String _name;
	private final String _shortName;
	private final int _index;

	/**
	 * Many short names are padded with spaces to ten characters, e.g. "AppClose  ", but not all.
	 * They are returned exactly as given.
	 */
	private TrackEventType(String name, String shortName,int index) {
		_name = name;
		_shortName = shortName;
		_index = index;
	}

	public static boolean isFolioRelatedEvent(TrackEventType type)
	{
		// A null type is never contained, so it yields false.
		return folioRelatedEvents.contains(type);
	}

	@Override
	public String toString(){
		return _name;
	}

	public String getKey(){
		return "event"+_index;
	}
	/**
	 * @return the short event name
	 */
	public String getShortEventName(){
		return _shortName;
	}

}
