/*
 * Parses one bridge message into action, path and data. The constructor throws JSONException if
 * any of the three is missing or if data is not an object.
 */
package com.belrerel.android.momentum.jsapi;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JsApiAction {
	
	public JsApiAction(JSONObject message) throws JSONException {
		action = message.getString("action");
		path = message.getString("path");
		data = message.getJSONObject("data");
	}
	
	public String getDestination() {
		// Returns the part of the path before the first dot: 'folioDataService.x' gives
		// 'folioDataService'. A path without a dot comes back whole.
		String[] parts = _pathPattern.split(path);
		return parts[0];
	}
	public final String action;
	public final String path;
	public final JSONObject data;
	private static final Pattern _pathPattern = Pattern.compile("\\.");
}
