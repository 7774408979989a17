package com.belrerel.android.momentum.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;
import android.view.WindowManager;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.LayoutType;
import com.belrerel.android.momentum.foliomodel.SupportedOrientations;
import com.belrerel.android.momentum.foliomodel.parser.OverlayType;
import com.belrerel.android.momentum.folioview.FolioActivity;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.Orientation;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.DeviceUtils;
import com.belrerel.android.momentum.utils.NetworkUtils;
import com.belrerel.android.momentum.utils.PreferencesService;
import com.google.common.base.Strings;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Builds the analytics {@link TrackEvent}s of the viewer (application, folio, article, overlay,
 * download, purchase, link and custom events) and hands them to the {@link OmnitureTracker}.
 * <p/>
 * Events pass the overlay and application start/close monitors on the way, which hold overlay
 * starts until their stops and turn the activity lifecycle into APP_START, APP_INSTALL and
 * APP_CLOSE events.
 * <p/>
 * Tracking is enabled by the user's usage tracking preference. Until the user has answered, it is
 * enabled unless the application asks first (setting Analytics/ShowOptInDialog).
 */
@Singleton
public class TrackerService {

	/**
	 * Settings that configure the measurement.
	 */
	private static final String SETTING_SHOW_OPT_IN_DIALOG = "Analytics/ShowOptInDialog";
	private static final String SETTING_REPORT_SUITE_ID = "Analytics/ReportSuiteId";
	private static final String SETTING_TRACKING_SERVER = "Analytics/TrackingServer";
	private static final String SETTING_ACCOUNT_ID = "AccountId";

	private static final String CHAR_SET = "UTF-8";

	private final MainApplication _application;
	private final PreferencesService _preferencesService;
	private final SettingsService _settingsService;
	private final NetworkUtils _networkUtils;
	private final DeviceUtils _deviceUtils;
	private final AnalyticsAppStartCloseMonitor _startCloseMonitor;
	private final AnalyticsOverlayTrackingMonitor _overlayMonitor;
	private final OmnitureTracker _omnitureTracker;

	private final SignalFactory.SignalImpl<Boolean> _trackerEnabledSignal;
	private boolean _trackerEnabled;

	/**
	 * True while the folio activity is being stopped or destroyed to be created again for a new
	 * configuration (e.g. a rotation).
	 */
	private boolean _folioActivityRecreatedDueToChangingConfiguration = false;

	//region Current folio and article

	private String _folioId = null;
	private String _issueId = null;
	private PurchaseType _purchaseType = null;
	private String _subscriberId = null;
	private String _subscriberType = null;
	private SupportedOrientations _supportedOrientations = null;

	private String _articleTitle = null;
	private boolean _articleIsAd = false;
	private int _articleIndex = -1;
	private LayoutType _articleLayoutType = null;
	private int _screenIndex = -1;

	//endregion

	/**
	 * Hands the events the monitors produce (and the ones built here) to the tracker.
	 */
	private final Signal.Handler<TrackEvent> _dispatchHandler = new Signal.Handler<TrackEvent>() {
		@Override
		public void onDispatch(TrackEvent event) {
			dispatch(event);
		}
	};

	/**
	 * Follows the user's answer to the usage tracking question. Kept in a field because the
	 * preferences hold their listeners weakly.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener _preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if (MainApplication.getAppContext().getString(R.string.user_preference_allow_usage_tracking).equals(key)) {
				updateTrackerEnabled();
			}
		}
	};

	@Inject
	public TrackerService(MainApplication application, SignalFactory signalFactory, PreferencesService preferencesService,
			SettingsService settingsService, NetworkUtils networkUtils, DeviceUtils deviceUtils,
			AnalyticsAppStartCloseMonitor startCloseMonitor, AnalyticsOverlayTrackingMonitor overlayMonitor,
			OmnitureTracker omnitureTracker) {
		_application = application;
		_preferencesService = preferencesService;
		_settingsService = settingsService;
		_networkUtils = networkUtils;
		_deviceUtils = deviceUtils;
		_startCloseMonitor = startCloseMonitor;
		_overlayMonitor = overlayMonitor;
		_omnitureTracker = omnitureTracker;
		_trackerEnabledSignal = signalFactory.createSignal();

		_startCloseMonitor.initWithHandler(_dispatchHandler);
		_overlayMonitor.initWithHandler(_dispatchHandler);

		_trackerEnabled = computeTrackerEnabled();
		_preferencesService.registerOnChangedListener(_preferenceListener);
		application.registerActivityLifecycleCallbacks(new ActivityLifecycleListener());

		if (_trackerEnabled) {
			dispatch(createEvent(TrackEventType.ANALYTICS_ENABLED));
		}
	}

	//region Enabled state

	public synchronized boolean getTrackerEnabled() {
		return _trackerEnabled;
	}

	/**
	 * @return A signal dispatched with the new state whenever tracking is turned on or off.
	 */
	public Signal<Boolean> getTrackerEnabledSignal() {
		return _trackerEnabledSignal;
	}

	private boolean computeTrackerEnabled() {
		Boolean allowed = _preferencesService.getBoolean(R.string.user_preference_allow_usage_tracking);
		if (allowed != null) {
			return allowed;
		}
		Boolean askFirst = _settingsService.getBoolean(SETTING_SHOW_OPT_IN_DIALOG);
		return askFirst == null || !askFirst;
	}

	private void updateTrackerEnabled() {
		boolean enabled;
		synchronized (this) {
			enabled = computeTrackerEnabled();
			if (enabled == _trackerEnabled) {
				return;
			}
			_trackerEnabled = enabled;
			DpsLog.i(DpsLogCategory.ANALYTICS, "Usage tracking %s", enabled ? "enabled" : "disabled");
			if (enabled) {
				dispatch(createEvent(TrackEventType.ANALYTICS_ENABLED));
			}
		}
		_trackerEnabledSignal.dispatch(enabled);
	}

	//endregion

	//region Folio and article state

	/**
	 * Sets the folio that the folio events that follow belong to.
	 */
	public synchronized void setFolio(String folioId, String issueId, PurchaseType purchaseType, String subscriberId,
			String subscriberType, SupportedOrientations supportedOrientations) {
		_folioId = folioId;
		_issueId = issueId;
		_purchaseType = purchaseType;
		_subscriberId = subscriberId;
		_subscriberType = subscriberType;
		_supportedOrientations = supportedOrientations;

		_articleTitle = null;
		_articleIsAd = false;
		_articleIndex = -1;
		_articleLayoutType = null;
		_screenIndex = -1;
	}

	/**
	 * Sets the article (stack) that is in view.
	 */
	public synchronized void setArticleInformation(String title, boolean isAdvertisement, int index, LayoutType layoutType) {
		_articleTitle = title;
		_articleIsAd = isAdvertisement;
		_articleIndex = index;
		_articleLayoutType = layoutType;
		_screenIndex = -1;
	}

	/**
	 * @return true while the folio activity goes away only to be created again for a new
	 *     configuration.
	 */
	public synchronized boolean isFolioActivityRecreatedDueToChangingConfiguration() {
		return _folioActivityRecreatedDueToChangingConfiguration;
	}

	//endregion

	//region Reading

	/**
	 * Tracks a view of a page (screen) of the current article.
	 */
	public synchronized void trackFolioContentView(int pageIndex) {
		_screenIndex = pageIndex;
		if (!_trackerEnabled) {
			return;
		}
		TrackEvent event = createFolioEvent(TrackEventType.FOLIO_CONTENT_VIEW);
		event.eventTypes.add(_articleIsAd ? TrackEventType.FOLIO_AD_VIEW : TrackEventType.FOLIO_EDIT_VIEW);
		setArticleProperties(event, _articleIndex, pageIndex);

		// Overlays still running in the stack or screen left behind are stopped first.
		_overlayMonitor.monitorContentView(event);
		dispatch(event);
	}

	public synchronized void trackFolioEndOfArticleReached() {
		if (!_trackerEnabled) {
			return;
		}
		TrackEvent event = createFolioEvent(TrackEventType.FOLIO_ARTICLE_END_REACHED);
		setArticleProperties(event, _articleIndex, _screenIndex);
		dispatch(event);
	}

	//endregion

	//region Overlays

	/**
	 * Tracks that an overlay came into view.
	 */
	public synchronized void trackFolioOverlayView(String overlayName, OverlayType overlayType, int stackIndex, int screenIndex) {
		if (!_trackerEnabled) {
			return;
		}
		TrackEvent event = createOverlayEvent(TrackEventType.FOLIO_CONTENT_BROWSE, overlayName, overlayType, stackIndex, screenIndex);
		dispatch(event);
	}

	/**
	 * Tracks the start of an overlay. The start is sent once until the overlay's stop.
	 */
	public synchronized void trackFolioOverlayStarted(String overlayName, OverlayType overlayType, int stackIndex, int screenIndex,
			EngagementType engagementType, String triggeringOverlayName, OverlayType triggeringOverlayType) {
		if (!_trackerEnabled) {
			return;
		}
		TrackEvent event = createOverlayEvent(TrackEventType.FOLIO_OVERLAY_START, overlayName, overlayType, stackIndex, screenIndex);
		event.engagementType = engagementType;
		event.triggeringOverlayId = triggeringOverlayName;
		event.triggeringOverlayType = triggeringOverlayType;
		if (triggeringOverlayType != null) {
			// An overlay started by another one is engaged the way that one was.
			EngagementType triggeringEngagementType = _overlayMonitor.getEngagementTypeOfTriggeringOverlay(event);
			if (triggeringEngagementType != null) {
				event.engagementType = triggeringEngagementType;
			}
		}

		if (_overlayMonitor.isOverlayMonitored(event)) {
			return;
		}
		_overlayMonitor.monitorOverlayStarted(event);
		dispatch(event);
	}

	/**
	 * Tracks a start by the user of an overlay (e.g. a hyperlink) in the article and screen in
	 * view.
	 */
	public synchronized void trackFolioOverlayStartedAtCurrentPosition(String overlayName, OverlayType overlayType) {
		trackFolioOverlayStarted(overlayName, overlayType, _articleIndex, _screenIndex, EngagementType.USER_INITIATED, null, null);
	}

	/**
	 * Tracks the stop of an overlay; the monitor sends it as the stop of the overlay's start.
	 */
	public synchronized void trackFolioOverlayStopped(String overlayName, OverlayType overlayType) {
		if (!_trackerEnabled) {
			return;
		}
		TrackEvent event = createFolioEvent(TrackEventType.FOLIO_OVERLAY_STOP);
		event.overlayName = overlayName;
		event.overlayType = overlayType;
		_overlayMonitor.monitorOverlayStopped(event);
	}

	public synchronized void trackFolioVideoOverlayStarted(String overlayName, int stackIndex, int screenIndex, int msec, int totalMsec) {
		if (!_trackerEnabled) {
			return;
		}
		TrackEvent event = createVideoEvent(TrackEventType.FOLIO_VIDEO_START, overlayName, stackIndex, screenIndex, msec);
		event.videoLength = totalMsec / 1000.0;
		_overlayMonitor.getVideoOverlayMonitor().updateEventFromStart(event);
		dispatch(event);
	}

	public synchronized void trackFolioVideoOverlayStopped(String overlayName, int stackIndex, int screenIndex, int msec) {
		if (!_trackerEnabled) {
			return;
		}
		TrackEvent event = createVideoEvent(TrackEventType.FOLIO_VIDEO_STOP, overlayName, stackIndex, screenIndex, msec);
		_overlayMonitor.getVideoOverlayMonitor().updateEventFromStart(event);
		dispatch(event);
	}

	public synchronized void trackFolioVideoOverlayPaused(String overlayName, int stackIndex, int screenIndex, int msec) {
		trackVideoMilestone(TrackEventType.FOLIO_VIDEO_PAUSE, overlayName, msec);
	}

	public synchronized void trackFolioVideoOverlayResumed(String overlayName, int stackIndex, int screenIndex, int msec) {
		trackVideoMilestone(TrackEventType.FOLIO_VIDEO_RESUME, overlayName, msec);
	}

	/**
	 * A pause or resume is sent on the video's start event (if the video was started), retagged.
	 */
	private void trackVideoMilestone(TrackEventType eventType, String overlayName, int msec) {
		if (!_trackerEnabled) {
			return;
		}
		TrackEvent event = _overlayMonitor.getVideoOverlayMonitor().getMilestoneVideoEvent(overlayName, eventType);
		if (event != null) {
			event.videoName = overlayName;
			event.videoOffset = msec / 1000.0;
			dispatch(event);
		}
	}

	//endregion

	//region Links

	/**
	 * Tracks a click on a link.
	 * @param url The link.
	 * @param urlDestination Where the link opens.
	 * @param source The overlay (or article) the link is in, may be null.
	 * @param sourceType The type of the overlay the link is in; APPLICATION (or null) for a link
	 *     outside a folio.
	 */
	public synchronized void trackURLClicks(String url, UrlDestination urlDestination, String source, OverlayType sourceType) {
		if (!_trackerEnabled) {
			return;
		}
		TrackEvent event;
		if (sourceType != null && sourceType != OverlayType.APPLICATION) {
			event = createFolioEvent(TrackEventType.FOLIO_URL_CLICK);
			setArticleProperties(event, _articleIndex, _screenIndex);
			event.overlayName = source;
			event.overlayType = sourceType;
		} else {
			event = createEvent(TrackEventType.APP_URL_CLICK);
			event.overlayName = source;
		}
		event.url = url;
		event.urlDestination = urlDestination;
		dispatch(event);
	}

	//endregion

	//region Downloads

	public synchronized void trackFolioDownloadStarted(String folioId, String issueId, PurchaseType purchaseType, String subscriberId, String subscriberType) {
		if (!_trackerEnabled) {
			return;
		}
		TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_START, folioId, issueId, purchaseType, subscriberId, subscriberType);
		event.downloadState = AnalyticsFolioDownloadPathingState.USER_STARTED;
		dispatch(event);
	}

	public synchronized void trackFolioDownloadResume(String folioId) {
		if (!_trackerEnabled) {
			return;
		}
		TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_RESUME, folioId, null, null, null, null);
		event.downloadState = AnalyticsFolioDownloadPathingState.USER_STARTED;
		dispatch(event);
	}

	public synchronized void trackFolioDownloadCompleted(String folioId, String issueId, PurchaseType purchaseType, String subscriberId, String subscriberType) {
		if (!_trackerEnabled) {
			return;
		}
		TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_COMPLETE, folioId, issueId, purchaseType, subscriberId, subscriberType);
		event.downloadState = AnalyticsFolioDownloadPathingState.COMPLETED;
		dispatch(event);
	}

	public synchronized void trackFolioDownloadFailed(Folio folio, AnalyticsFolioDownloadErrorType errorType) {
		if (!_trackerEnabled) {
			return;
		}
		TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_FAIL, folio);
		event.errorType = errorType;
		event.downloadState = AnalyticsFolioDownloadPathingState.FAILED;
		dispatch(event);
	}

	public synchronized void trackFolioDownloadRecoverableError(Folio folio, AnalyticsFolioDownloadErrorType errorType) {
		if (!_trackerEnabled) {
			return;
		}
		TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_RECOVERABLE_ERROR, folio);
		event.errorType = errorType;
		event.downloadState = AnalyticsFolioDownloadPathingState.PAUSED_BY_ERROR;
		dispatch(event);
	}

	public synchronized void trackFolioDownloadCancelled(Folio folio) {
		if (!_trackerEnabled) {
			return;
		}
		TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_CANCEL, folio);
		event.downloadState = AnalyticsFolioDownloadPathingState.CANCELLED;
		dispatch(event);
	}

	public synchronized void trackFolioDownloadPause(Folio folio, AnalyticsFolioDownloadPathingState pathingState) {
		if (!_trackerEnabled) {
			return;
		}
		TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_PAUSE, folio);
		event.downloadState = pathingState;
		dispatch(event);
	}

	//endregion

	//region Purchases and custom events

	/**
	 * Tracks the start or the completion of a purchase.
	 * @param formattedPrice The price as the store shows it (with its currency).
	 * @param priceAmountMicros The price in millionths, when the store gives it.
	 * @param priceCurrencyCode The currency of priceAmountMicros.
	 */
	public synchronized void trackFolioPurchase(TrackEventType eventType, PurchaseType purchaseType, String productId, String folioId,
			String issueId, String formattedPrice, String priceAmountMicros, String priceCurrencyCode) {
		if (!_trackerEnabled) {
			return;
		}
		dispatch(createPurchaseEvent(eventType, purchaseType, productId, folioId, issueId, formattedPrice, priceAmountMicros, priceCurrencyCode));
	}

	/**
	 * As {@link #trackFolioPurchase}, with the position in the folio and the custom values of the
	 * event.
	 */
	public synchronized void trackFolioPurchaseExtra(TrackEventType eventType, PurchaseType purchaseType, String productId, String folioId,
			String issueId, String formattedPrice, String priceAmountMicros, String priceCurrencyCode, String screenId, String stackId,
			String stackTitle, String custom1, String custom2, String custom3, String custom4, String custom5, String custom6,
			String custom7, String custom8, String custom9, String custom10) {
		if (!_trackerEnabled) {
			return;
		}
		TrackEvent event = createPurchaseEvent(eventType, purchaseType, productId, folioId, issueId, formattedPrice, priceAmountMicros, priceCurrencyCode);
		event.screenId = screenId;
		event.stackId = stackId;
		event.stackTitle = stackTitle;
		setCustomValues(event, custom1, custom2, custom3, custom4, custom5, custom6, custom7, custom8, custom9, custom10);
		dispatch(event);
	}

	/**
	 * Tracks one of the custom events.
	 */
	public synchronized void trackCustom(TrackEventType eventType, String productId, String issueId, String price, String screenId,
			String stackId, String stackTitle, String custom1, String custom2, String custom3, String custom4, String custom5,
			String custom6, String custom7, String custom8, String custom9, String custom10) {
		if (!_trackerEnabled) {
			return;
		}
		TrackEvent event = createEvent(eventType);
		event.productId = productId;
		event.folioName = issueId;
		event.price = price;
		event.screenId = screenId;
		event.stackId = stackId;
		event.stackTitle = stackTitle;
		setCustomValues(event, custom1, custom2, custom3, custom4, custom5, custom6, custom7, custom8, custom9, custom10);
		dispatch(event);
	}

	//endregion

	//region Building events

	/**
	 * @return An event with the properties every event carries.
	 */
	private TrackEvent createEvent(TrackEventType eventType) {
		TrackEvent event = new TrackEvent(eventType);
		event.publicationId = _settingsService.getString(SETTING_ACCOUNT_ID);
		event.visitorId = _deviceUtils.getDeviceId();
		event.viewerVersion = MainApplication.VIEWER_VERSION.toString();
		event.applicationVersion = _deviceUtils.getMarketingVersion();
		event.osVersion = Build.VERSION.RELEASE;
		event.orientation = getCurrentAnalyticsOrientation();
		event.networkStatus = _networkUtils.isOnline() ? NetworkStatus.ONLINE : NetworkStatus.OFFLINE;
		event.distributionChannel = AnalyticsMarketPlace.getDistributionChannel(getInstallerPackageName());
		event.marketplace = AnalyticsMarketPlace.getAnalyticsMarketplace(_settingsService.getMarketplace());
		event.viewerType = (_application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? ViewerType.DEVELOPMENT : ViewerType.DISTRIBUTION;
		event.charSet = CHAR_SET;
		event.reportSuiteId = _settingsService.getString(SETTING_REPORT_SUITE_ID);
		event.trackerServer = _settingsService.getString(SETTING_TRACKING_SERVER);
		return event;
	}

	/**
	 * @return An event of the current folio.
	 */
	private TrackEvent createFolioEvent(TrackEventType eventType) {
		TrackEvent event = createEvent(eventType);
		event.folioFulfillmentId = Strings.nullToEmpty(_folioId);
		event.folioName = _issueId;
		event.purchaseType = _purchaseType;
		event.subscriberId = _subscriberId;
		event.subscriberType = _subscriberType;
		event.folioSupportedOrientations = _supportedOrientations;
		event.orientation = AnalyticsEventHelper.getOrientationForFolio(_supportedOrientations, event.orientation);
		return event;
	}

	/**
	 * Sets the article (stack) and screen of a folio event; the title and layout are known for the
	 * current article only.
	 */
	private void setArticleProperties(TrackEvent event, int stackIndex, int screenIndex) {
		event.stackId = Integer.toString(stackIndex);
		event.screenId = Integer.toString(screenIndex);
		if (stackIndex == _articleIndex) {
			event.stackTitle = _articleTitle;
			event.folioLayoutType = _articleLayoutType;
			if (_articleIsAd) {
				event.adTitle = _articleTitle;
			}
		}
	}

	private TrackEvent createOverlayEvent(TrackEventType eventType, String overlayName, OverlayType overlayType, int stackIndex, int screenIndex) {
		TrackEvent event = createFolioEvent(eventType);
		setArticleProperties(event, stackIndex, screenIndex);
		event.overlayName = overlayName;
		event.overlayType = overlayType;
		return event;
	}

	private TrackEvent createVideoEvent(TrackEventType eventType, String overlayName, int stackIndex, int screenIndex, int msec) {
		TrackEvent event = createOverlayEvent(eventType, overlayName, OverlayType.VIDEO, stackIndex, screenIndex);
		event.videoName = overlayName;
		event.videoOffset = msec / 1000.0;
		return event;
	}

	private TrackEvent createDownloadEvent(TrackEventType eventType, Folio folio) {
		return createDownloadEvent(eventType, folio.getId(), folio.getIssueId(), PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()),
				folio.getSubscriberId(), folio.getSubscriberType());
	}

	private TrackEvent createDownloadEvent(TrackEventType eventType, String folioId, String issueId, PurchaseType purchaseType, String subscriberId,
			String subscriberType) {
		TrackEvent event = createEvent(eventType);
		event.folioFulfillmentId = folioId;
		event.folioName = issueId;
		event.purchaseType = purchaseType;
		event.subscriberId = subscriberId;
		event.subscriberType = subscriberType;
		return event;
	}

	private TrackEvent createPurchaseEvent(TrackEventType eventType, PurchaseType purchaseType, String productId, String folioId, String issueId,
			String formattedPrice, String priceAmountMicros, String priceCurrencyCode) {
		TrackEvent event = createEvent(eventType);
		event.purchaseType = purchaseType;
		event.productId = productId;
		event.folioFulfillmentId = folioId;
		event.folioName = issueId;
		if (!Strings.isNullOrEmpty(priceAmountMicros) && !Strings.isNullOrEmpty(priceCurrencyCode)) {
			event.price = AnalyticsEventHelper.getPriceFromPriceAmountMicros(priceAmountMicros);
			event.currencyCode = priceCurrencyCode;
		} else {
			event.price = AnalyticsEventHelper.getPriceFromFormattedPrice(formattedPrice);
			event.currencyCode = AnalyticsEventHelper.getCurrencyCodeFromFormattedPrice(formattedPrice);
		}
		return event;
	}

	private static void setCustomValues(TrackEvent event, String custom1, String custom2, String custom3, String custom4, String custom5,
			String custom6, String custom7, String custom8, String custom9, String custom10) {
		event.custom1 = custom1;
		event.custom2 = custom2;
		event.custom3 = custom3;
		event.custom4 = custom4;
		event.custom5 = custom5;
		event.custom6 = custom6;
		event.custom7 = custom7;
		event.custom8 = custom8;
		event.custom9 = custom9;
		event.custom10 = custom10;
	}

	private String getInstallerPackageName() {
		try {
			return _application.getPackageManager().getInstallerPackageName(_application.getPackageName());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * @return The orientation the device is held in, telling the flipped ones apart.
	 */
	private AnalyticsOrientation getCurrentAnalyticsOrientation() {
		WindowManager windowManager = (WindowManager) _application.getSystemService(Context.WINDOW_SERVICE);
		int rotation = windowManager.getDefaultDisplay().getRotation();
		boolean naturalPortrait = _deviceUtils.getDefaultOrientation() == Orientation.PORTRAIT;
		switch (rotation) {
		case Surface.ROTATION_0:
			return naturalPortrait ? AnalyticsOrientation.PORTRAIT : AnalyticsOrientation.LANDSCAPE;
		case Surface.ROTATION_90:
			return naturalPortrait ? AnalyticsOrientation.LANDSCAPE : AnalyticsOrientation.PORTRAIT_FLIPPED;
		case Surface.ROTATION_180:
			return naturalPortrait ? AnalyticsOrientation.PORTRAIT_FLIPPED : AnalyticsOrientation.LANDSCAPE_FLIPPED;
		case Surface.ROTATION_270:
			return naturalPortrait ? AnalyticsOrientation.LANDSCAPE_FLIPPED : AnalyticsOrientation.PORTRAIT;
		default:
			return AnalyticsOrientation.OTHER;
		}
	}

	//endregion

	/**
	 * Hands an event to the tracker while tracking is enabled. A stop reaches it only while its
	 * monitor sends it.
	 */
	private synchronized void dispatch(TrackEvent event) {
		if (!_trackerEnabled) {
			return;
		}
		TrackEventType eventType = event.eventTypes.get(0);
		if (eventType == TrackEventType.FOLIO_OVERLAY_STOP && !_overlayMonitor.shouldSendOverlayStop(event)) {
			return;
		}
		if (eventType == TrackEventType.APP_CLOSE) {
			// The overlays still running stop before the application closes.
			_overlayMonitor.monitorAppClose(event);
		}
		DpsLog.d(DpsLogCategory.ANALYTICS, "Tracking %s", event.getName());
		_omnitureTracker.trackEvent(event);
	}

	/**
	 * Turns the activity lifecycle into analytics events.
	 */
	private class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

		private TrackEvent createActivityEvent(TrackEventType eventType, Activity activity) {
			TrackEvent event = createEvent(eventType);
			event.activity = activity;
			event.activityClassName = activity.getClass().getName();
			event.isChangingConfigurations = activity.isChangingConfigurations();
			return event;
		}

		private void updateFolioActivityRecreation(Activity activity) {
			if (activity instanceof FolioActivity) {
				synchronized (TrackerService.this) {
					_folioActivityRecreatedDueToChangingConfiguration = activity.isChangingConfigurations();
				}
			}
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
			synchronized (TrackerService.this) {
				if (_trackerEnabled) {
					_startCloseMonitor.monitorActivityStarted(createActivityEvent(TrackEventType.ACTIVITY_START, activity));
				}
			}
		}

		@Override
		public void onActivityResumed(Activity activity) {
			synchronized (TrackerService.this) {
				if (_trackerEnabled) {
					dispatch(createActivityEvent(TrackEventType.ACTIVITY_RESUME, activity));
				}
			}
		}

		@Override
		public void onActivityPaused(Activity activity) {
			synchronized (TrackerService.this) {
				if (_trackerEnabled) {
					TrackEvent event = createActivityEvent(TrackEventType.ACTIVITY_PAUSE, activity);
					if (activity instanceof FolioActivity && activity.isFinishing()) {
						// Leaving the folio stops the overlays still running in it.
						_overlayMonitor.monitorFolioActivityIsFinishing(event);
					}
					dispatch(event);
				}
			}
		}

		@Override
		public void onActivityStopped(Activity activity) {
			updateFolioActivityRecreation(activity);
			synchronized (TrackerService.this) {
				if (_trackerEnabled) {
					_startCloseMonitor.monitorActivityStopped(createActivityEvent(TrackEventType.ACTIVITY_STOP, activity));
				}
			}
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			updateFolioActivityRecreation(activity);
		}
	}
}
