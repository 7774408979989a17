/*
 * Gives JavaScript static app configuration and answers whether a URL can be opened on the device.
 * getInitJson sends the application id, the app's marketing version and the viewer version once.
 * call() handles only canOpenURL. It asks ExternalIntentHandler about the parsed URI and replies
 * asynchronously through sendUpdate, tagged with the caller's callbackId.
 */
package com.belrerel.android.momentum.jsapi;

import android.net.Uri;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.utils.DeviceUtils;
import com.belrerel.android.momentum.utils.ExternalIntentHandler;
import com.google.common.base.Strings;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationApi extends JsApiService
{
    private DeviceUtils _deviceUtils;

    private ExternalIntentHandler _externalIntentHandler;

    @Inject
    public ConfigurationApi(DeviceUtils deviceUtils, ExternalIntentHandler intentHandler)
    {
        _deviceUtils = deviceUtils;

        _externalIntentHandler = intentHandler;
    }

    /**
     * Returns the name of this JS API
     */
    @Override
    public String getName()
    {
        return "configurationService";
    }

    /**
     * Gets the initialization JSON for the Config service
     */
    @Override
    protected JSONObject getInitJson()
    {
        JSONObject json = null;

        try
        {
            json = new JSONObject();

            JSONObject update = new JSONObject();

            json.put("path", this.getName());

            update.put("applicationID", _deviceUtils.getApplicationId());
            update.put("applicationVersion", _deviceUtils.getMarketingVersion());
            // VIEWER_VERSION is converted with toString(), so the payload carries whatever text
            // that value produces.
            update.put("adobeApplicationVersion", MainApplication.VIEWER_VERSION.toString());
            json.put("update", update);
        } catch (JSONException e)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            json = null;
        }

        return json;
    }

    @Override
    protected void call(JsApiAction action)
    {
        try
        {
            String methodName = action.data.getString("method");

            if (methodName.equals("canOpenURL"))
            {
                // Both keys are required; if either is missing, getString throws and the catch
                // logs a warning without replying.
                String url = action.data.getString("url");
                String callbackId = action.data.getString("callbackId");

                // An empty url or callbackId also produces no reply, so the script's callback is
                // never answered in that case.
                if (!Strings.isNullOrEmpty(url) && !Strings.isNullOrEmpty(callbackId))
                {
                    JSONObject update;

                    JSONObject json = new JSONObject();

                    update = new JSONObject();
                    // The callbackId is echoed back so the script can match this reply to its
                    // pending request. This reply has no path, unlike the init payload.
                    update.put("callbackId", callbackId);
                    update.put("urlCanBeOpened", canUrlBeOpened(url));
                    json.put("update", update);

                    this.sendUpdate(json);
                }
            } else
            {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        } catch (JSONException e)
        {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    /**
     * Returns true only if the URL parses and the intent handler accepts the URI. Any exception
     * from parsing or the check yields false.
     */
    private boolean canUrlBeOpened(String url)
    {
        boolean urlCanBeOpened = false;
        try
        {
            Uri uri = Uri.parse(url);

            if (_externalIntentHandler.canHandleUri(uri))
            {
                urlCanBeOpened = true;
            }
        }
        catch (Exception ex)
        {
            // Nothing to do, the urlCanBeOpened is already false
        }

        return urlCanBeOpened;
    }

}
