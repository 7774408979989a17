package com.belrerel.android.momentum.jsapi;

import android.app.Activity;
import android.content.Intent;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.analytics.TrackerService;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.library.settings.SettingsActivity;
import com.belrerel.android.momentum.signal.Signal;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Implementation of the Settings API present in the generic JS API, only partially supported
 *
 */
public class SettingsApi extends JsApiService 
{

    private TrackerService _trackerService = null;
    private Signal.Handler<Boolean> _changeHandler = null;
    /**
     * @return the service name to be used to address the service
     */
    @Override
    public String getName()
    {
        // The name returned here also becomes the "path" value in every JSON payload this service
        // sends.
        return "settingsService";
    }

    @Inject
    public SettingsApi(TrackerService trackerService)
    {
        super();
        _trackerService = trackerService;
    }
    
    /**
     * 
     * Produces the initialization json, that is a low level raw bridge that is
     * understood by JS which corresponds to the Interface
     * 
     */
    @Override
    protected JSONObject getInitJson()
    {
        JSONObject initJson = null;
        try
        {
            // Resulting shape:
            // {"path":"settingsService","update":{"analytics":{"update":{"isEnabled":<tracker
            // state>,"isSupported":true}}}}.
            initJson = new JSONObject();
            JSONObject update = new JSONObject();
            initJson.put("path", getName());
            
            JSONObject analyticsJson = new JSONObject();
            analyticsJson.put("isEnabled", _trackerService.getTrackerEnabled());
            analyticsJson.put("isSupported", true);
            JSONObject analyticsUpdate = new JSONObject();
            analyticsUpdate.put("update", analyticsJson);
            update.put("analytics", analyticsUpdate);
            initJson.put("update", update);
        }
        catch (JSONException e)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            // On any JSON failure, null is returned rather than a partly built object.
            initJson = null;
        }
        return initJson;
    }

    /**
     * Provides the JS API with a way to call effective native methods
     * receiving the method to invoke and optionally the parameters needed
     * as defined in the specification
     */
    @Override
    protected void call(JsApiAction action)
    {
        try
        {
            // getString throws JSONException when "method" is missing, which lands in the catch
            // below. Any other method name is only logged.
            if (action.data.getString("method").equals("displaySettingsDialog"))
            {
                Activity currentActivity = MainApplication.getCurrentActivity();
                Intent intent = new Intent(currentActivity, SettingsActivity.class);
                // REORDER_TO_FRONT brings an existing SettingsActivity instance forward instead of
                // stacking a second one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Started from whichever activity is current, with request code 0.
                currentActivity.startActivityForResult(intent, 0);
            }
            else
            {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        }
        catch (JSONException e)
        {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }
    
    
    /**
     * Called when the service is activated, initialize all the necessary callbacks
     * and notify the listener (JS bridge) with updates of the analytics setting
     */
    @Override
    public JSONObject onActivate()
    {
        
        // The handler forwards every later change of the tracker setting to JS as an "analytics"
        // update.
        _changeHandler = new Signal.Handler<Boolean>()
        {
            @Override
            public void onDispatch(Boolean isTrackerEnabled)
            {
                JSONObject updateJson = new JSONObject();
                JSONObject dataJson = new JSONObject();
                try
                {
                    // Payload: {"path":"settingsService","update":{"isEnabled":true|false}}.
                    updateJson.put("path", getName());
                    dataJson.put("isEnabled", isTrackerEnabled);
                    updateJson.put("update", dataJson);
                    sendUpdate(updateJson, "analytics");
                }
                catch (JSONException e)
                {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
                
            }
        };
        // The handler is registered before the base activation runs, and the base result is
        // returned unchanged.
        _trackerService.getTrackerEnabledSignal().add(_changeHandler);
        return super.onActivate();
    }
    
    
}
