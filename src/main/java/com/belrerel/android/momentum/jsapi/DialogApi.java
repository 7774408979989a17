/*
 * Handles 'dialogService' messages from the JavaScript bridge. call reads a method and a url from
 * the action data. For 'open' it starts WebViewActivity from the current activity. For
 * 'openExternal' it passes the parsed URI to the injected ExternalIntentHandler. Any other method
 * is only logged. getInitJson gives the bridge the path under which this service answers.
 */
package com.belrerel.android.momentum.jsapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.WebViewActivity;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.utils.ExternalIntentHandler;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class DialogApi extends JsApiService {

	@Inject
	public DialogApi(ExternalIntentHandler externalIntentHandler) {
		_externalIntentHandler = externalIntentHandler;
	}
	
	@Override
	public String getName() {
		return "dialogService";
	}

	@Override
	protected JSONObject getInitJson() {
		// Returns null if building the JSON fails, so the caller gets no init payload in that
		// case.
		JSONObject initJson = null;
		try {
			initJson = new JSONObject();
			initJson.put("path", getName());
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			initJson = null;
		}
		return initJson;

	}

	@Override
	protected void call(JsApiAction callAction) {
		try {
			// Both keys are required. If either is missing, a JSONException is thrown and the call
			// is only logged, even for methods that would not use the url.
			String method = callAction.data.getString("method");
			String url = callAction.data.getString("url");
			if (method.equals("open")) {
				openUrl(url);
			} else if (method.equals("openExternal")) {
				_externalIntentHandler.handleUri(Uri.parse(url));
			} else {
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
			}
			
		} catch (JSONException e) {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}

	private void openUrl(String url) {
		// Starting the activity needs a context. With no current activity the request is dropped
		// and an error is logged.
		Activity currentActivity = MainApplication.getCurrentActivity();
		if (currentActivity != null) {
			Intent intent = new Intent(currentActivity, WebViewActivity.class);
			intent.putExtra("url", url);
			// bring an already running web view activity to the front instead of stacking a new one
	        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			currentActivity.startActivity(intent);
		}
		else {
			DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
		}
	}
	
	/**
	 * Set once in the constructor and read only by the openExternal branch.
	 */
	ExternalIntentHandler _externalIntentHandler;

}
