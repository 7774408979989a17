/*
 * Stand-in for com.adobe.adms.measurement.ADMS_Measurement, the measurement (analytics) SDK that
 * the app's CustomAppMeasurement wraps. Nothing is sent anywhere: for every track() and trackLink()
 * call the tracker keeps in memory what it was asked to track (the state and eVars set at that
 * moment), which a test reads back through getTrackedCalls().
 */
package com.adobe.adms.measurement;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ADMS_Measurement {

	/**
	 * What one track() or trackLink() call was asked to track.
	 */
	public static final class TrackedCall {
		public final String appState;
		/** eVar number to value, only the values set. */
		public final Map<Integer, String> evars;
		public final String linkUrl;
		public final String linkType;
		public final String linkName;

		TrackedCall(ADMS_Measurement tracker, String linkUrl, String linkType, String linkName) {
			this.appState = tracker._appState;
			this.evars = new TreeMap<Integer, String>(tracker._evars);
			this.linkUrl = linkUrl;
			this.linkType = linkType;
			this.linkName = linkName;
		}
	}

	private static ADMS_Measurement _instance = null;

	private final List<TrackedCall> _trackedCalls = new ArrayList<TrackedCall>();
	private final Map<Integer, String> _evars = new TreeMap<Integer, String>();
	private String _appState;

	private ADMS_Measurement() {
	}

	public static synchronized ADMS_Measurement sharedInstance(Context context) {
		if (_instance == null) {
			_instance = new ADMS_Measurement();
		}
		return _instance;
	}

	public void startActivity(Activity activity) {
	}

	public void stopActivity() {
	}

	public void setProducts(String products) {
	}

	public synchronized void setAppState(String appState) {
		_appState = appState;
	}

	public void setEvents(String events) {
	}

	public synchronized void setEvar(int number, String value) {
		if (value == null) {
			_evars.remove(number);
		} else {
			_evars.put(number, value);
		}
	}

	public void setProp(int number, String value) {
	}

	public void setVisitorID(String visitorId) {
	}

	public void configureMeasurement(String reportSuiteId, String trackingServer) {
	}

	public void setCharSet(String charSet) {
	}

	public void setCurrencyCode(String currencyCode) {
	}

	public void setOfflineTrackingEnabled(boolean enabled) {
	}

	public synchronized void track() {
		_trackedCalls.add(new TrackedCall(this, null, null, null));
	}

	public synchronized void trackLink(String url, String linkType, String linkName, Hashtable<String, Object> variables, Hashtable<String, Object> referrer) {
		_trackedCalls.add(new TrackedCall(this, url, linkType, linkName));
	}

	/**
	 * @return A copy of the calls tracked so far, oldest first.
	 */
	public synchronized List<TrackedCall> getTrackedCalls() {
		return new ArrayList<TrackedCall>(_trackedCalls);
	}
}
