/*
 * Exposes the user's sign-in state to JavaScript and lets scripts ask the native side to show the
 * sign-in screen. getInitJson reports the current state when the service starts. onActivate
 * subscribes to provider signals, so later changes are pushed through sendUpdate. When the
 * provider is an EntitlementService, its token and user name are included and token changes are
 * pushed too. All outgoing payloads are built by getUpdateJson.
 */
package com.belrerel.android.momentum.jsapi;

import android.app.Activity;

import com.belrerel.android.momentum.LibraryActivity;
import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.auth.AuthenticationProvider;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.entitlement.EntitlementService;
import com.belrerel.android.momentum.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class AuthenticationApi extends JsApiService {
    private AuthenticationProvider _authenticationProvider;

    /**
     * Kept in a field so the subscribed handler stays referenced for as long as this singleton
     * lives.
     */
    private Signal.Handler<Boolean> _authenticationChangedHandler = null;

    private Signal.Handler<String> _tokenChangedHandler = null;

    @Inject
    AuthenticationApi(AuthenticationProvider authenticationProvider) {
        _authenticationProvider = authenticationProvider;
    }

    @Override
    public String getName() {
        return "authenticationService";
    }

    @Override
    public JSONObject onActivate() {
        // Listen for authentication changes
        _authenticationChangedHandler = new Signal.Handler<Boolean>() {
            @Override
            public void onDispatch(Boolean isAuthenticated) {
                try {
                    sendUpdate(getUpdateJson(null, isAuthenticated));
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        };

        _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);

        // Listen for token changes if we're using the entitlement service
        if (_authenticationProvider instanceof EntitlementService) {
            _tokenChangedHandler = new Signal.Handler<String>() {
                @Override
                public void onDispatch(String token) {
                    try {
                        // The dispatched token is ignored; getTokenUpdateJson reads the current
                        // token from the service again.
                        sendUpdate(getTokenUpdateJson(null));
                    } catch (JSONException e) {
                        DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                    }
                }
            };

            EntitlementService entitlementService = (EntitlementService)_authenticationProvider;
            entitlementService.getTokenChangedChangedSignal().add(_tokenChangedHandler);
        }

        // The handlers are registered before the base activation runs.
        return super.onActivate();
    }

    /**
     * Overridden to return json with the current authentication state
     */
    @Override
    protected JSONObject getInitJson() {
        JSONObject json = null;

        try {
            // Unlike the pushed updates, the init payload carries the service name as its path. It
            // is null if building fails.
            json = getUpdateJson(getName(), _authenticationProvider.isAuthenticated());
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }

        return json;
    }

    /**
     * Overridden to handle method calls from javascript
     */
    @Override
    protected void call(JsApiAction action) {
        // Get the method being called
        try {
            String method = action.data.getString("method");

            // Any other method, or displaySignIn while already authenticated, is ignored silently
            // with no log entry.
            if (method.equals("displaySignIn") && !_authenticationProvider.isAuthenticated()) {
                // Obtain a reference to the current activity
                final Activity currentActivity = MainApplication.getCurrentActivity();

                // Only a LibraryActivity can show sign-in. If another activity, or none, is
                // current, the request is dropped.
                if (currentActivity instanceof LibraryActivity) {
                    // showAuthentication is posted to the activity's UI thread because bridge
                    // calls are not guaranteed to arrive on it.
                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((LibraryActivity) currentActivity).showAuthentication();
                        }
                    });
                }
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    /**
     * A null authentication flag makes getUpdateJson emit only the token, omitting
     * isUserAuthenticated and userName.
     */
    private JSONObject getTokenUpdateJson(String path) throws JSONException {
        return getUpdateJson(path, null);
    }

    private JSONObject getUpdateJson(String path, Boolean isAuthenticated) throws JSONException {
        String token = null;
        String userName = null;
        JSONObject jsonData = new JSONObject();
        JSONObject update = new JSONObject();

        if (_authenticationProvider instanceof EntitlementService) {
            EntitlementService entitlementService = (EntitlementService)_authenticationProvider;
            token = entitlementService.getToken();
            userName = entitlementService.getUserName();
        }

        // With org.json, putting a null value removes the key, so a null path leaves "path" out of
        // the payload entirely.
        jsonData.put("path", path);
        if (isAuthenticated != null) {
            update.put("isUserAuthenticated", isAuthenticated);
            update.put("userName", (userName != null ? userName : ""));
        }
        // The token is always present, as an empty string when the provider is not an
        // EntitlementService or has no token.
        update.put("token", (token != null ? token : ""));
        jsonData.put("update", update);

        return jsonData;
    }
}
