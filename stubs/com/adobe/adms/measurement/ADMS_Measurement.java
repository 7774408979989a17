/*
 * Stand-in for com.adobe.adms.measurement.ADMS_Measurement, the measurement (analytics) SDK that
 * the app's CustomAppMeasurement wraps. Nothing is sent anywhere: the tracker keeps in memory the
 * configuration it was given and, for every track() and trackLink() call, a record of what it was
 * asked to track (the variables set at that moment). A run or a test reads them back through
 * getTrackedCalls(), getReportSuiteId(), getTrackingServer() and isActivityStarted().
 */
package com.adobe.adms.measurement;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ADMS_Measurement {

	/**
	 * What one track() or trackLink() call was asked to track.
	 */
	public static final class TrackedCall {
		/** "track" for a page view, "trackLink" for a link event. */
		public final String kind;
		public final String appState;
		public final String events;
		public final String products;
		public final String visitorId;
		public final String currencyCode;
		public final String charSet;
		/** eVar number to value, only the values set. */
		public final Map<Integer, String> evars;
		/** prop number to value, only the values set. */
		public final Map<Integer, String> props;
		public final String linkUrl;
		public final String linkType;
		public final String linkName;
		public final Map<String, Object> linkVariables;

		TrackedCall(ADMS_Measurement tracker, String kind, String linkUrl, String linkType, String linkName, Hashtable<String, Object> linkVariables) {
			this.kind = kind;
			this.appState = tracker._appState;
			this.events = tracker._events;
			this.products = tracker._products;
			this.visitorId = tracker._visitorId;
			this.currencyCode = tracker._currencyCode;
			this.charSet = tracker._charSet;
			this.evars = Collections.unmodifiableMap(new TreeMap<Integer, String>(tracker._evars));
			this.props = Collections.unmodifiableMap(new TreeMap<Integer, String>(tracker._props));
			this.linkUrl = linkUrl;
			this.linkType = linkType;
			this.linkName = linkName;
			this.linkVariables = linkVariables == null ? null : Collections.unmodifiableMap(new Hashtable<String, Object>(linkVariables));
		}

		@Override
		public String toString() {
			return kind + " " + (linkName != null ? linkName : appState) + " events=" + events + " evars=" + evars + " props=" + props;
		}
	}

	private static ADMS_Measurement _instance = null;

	private final List<TrackedCall> _trackedCalls = new ArrayList<TrackedCall>();
	private final Map<Integer, String> _evars = new TreeMap<Integer, String>();
	private final Map<Integer, String> _props = new TreeMap<Integer, String>();
	private String _appState;
	private String _events;
	private String _products;
	private String _visitorId;
	private String _reportSuiteId;
	private String _trackingServer;
	private String _charSet;
	private String _currencyCode;
	private boolean _offlineTrackingEnabled;
	private boolean _activityStarted;

	private ADMS_Measurement() {
	}

	public static synchronized ADMS_Measurement sharedInstance(Context context) {
		if (_instance == null) {
			_instance = new ADMS_Measurement();
		}
		return _instance;
	}

	public synchronized void startActivity(Activity activity) {
		_activityStarted = true;
	}

	public synchronized void stopActivity() {
		_activityStarted = false;
	}

	public synchronized void setProducts(String products) {
		_products = products;
	}

	public synchronized void setAppState(String appState) {
		_appState = appState;
	}

	public synchronized void setEvents(String events) {
		_events = events;
	}

	public synchronized void setEvar(int number, String value) {
		if (value == null) {
			_evars.remove(number);
		} else {
			_evars.put(number, value);
		}
	}

	public synchronized void setProp(int number, String value) {
		if (value == null) {
			_props.remove(number);
		} else {
			_props.put(number, value);
		}
	}

	public synchronized void setVisitorID(String visitorId) {
		_visitorId = visitorId;
	}

	public synchronized void configureMeasurement(String reportSuiteId, String trackingServer) {
		_reportSuiteId = reportSuiteId;
		_trackingServer = trackingServer;
	}

	public synchronized void setCharSet(String charSet) {
		_charSet = charSet;
	}

	public synchronized void setCurrencyCode(String currencyCode) {
		_currencyCode = currencyCode;
	}

	public synchronized void setOfflineTrackingEnabled(boolean enabled) {
		_offlineTrackingEnabled = enabled;
	}

	public synchronized void track() {
		_trackedCalls.add(new TrackedCall(this, "track", null, null, null, null));
	}

	public synchronized void trackLink(String url, String linkType, String linkName, Hashtable<String, Object> variables, Hashtable<String, Object> referrer) {
		_trackedCalls.add(new TrackedCall(this, "trackLink", url, linkType, linkName, variables));
	}

	//region Accessors for a run or a test

	/**
	 * @return A copy of the calls tracked so far, oldest first.
	 */
	public synchronized List<TrackedCall> getTrackedCalls() {
		return new ArrayList<TrackedCall>(_trackedCalls);
	}

	public synchronized String getReportSuiteId() {
		return _reportSuiteId;
	}

	public synchronized String getTrackingServer() {
		return _trackingServer;
	}

	public synchronized boolean isOfflineTrackingEnabled() {
		return _offlineTrackingEnabled;
	}

	/**
	 * @return true between startActivity and stopActivity.
	 */
	public synchronized boolean isActivityStarted() {
		return _activityStarted;
	}

	//endregion
}
