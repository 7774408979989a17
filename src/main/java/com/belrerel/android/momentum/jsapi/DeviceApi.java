/*
 * Reports device identity, purchasing availability and network state to JavaScript, and keeps the
 * network state current. getInitJson sends a snapshot of all values once. onActivate subscribes to
 * NetworkUtils' network-change signal and pushes isOnline and networkType each time it fires. Both
 * paths derive the network type with NetworkType.getNetworkType.
 */
package com.belrerel.android.momentum.jsapi;

import android.net.NetworkInfo;
import android.os.Build;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.purchasing.PurchasingServiceFactory;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.utils.DeviceUtils;
import com.belrerel.android.momentum.utils.NetworkType;
import com.belrerel.android.momentum.utils.NetworkUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JS wrapper around the device service
 */
@Singleton
public class DeviceApi extends JsApiService {
    DeviceUtils _deviceUtils;

    NetworkUtils _networkUtils;

    PurchasingServiceFactory _purchasingServiceFactory;

    private Signal.Handler<NetworkInfo> _networkChangeHandler = null;

    @Inject
    DeviceApi(DeviceUtils deviceUtils, NetworkUtils networkUtils,
            PurchasingServiceFactory purchasingServiceFactory) {
        _deviceUtils = deviceUtils;
        _networkUtils = networkUtils;
        _purchasingServiceFactory = purchasingServiceFactory;
    }

    /**
     * Returns the name of this JS API
     */
    @Override
    public String getName() {
        return "deviceService";
    }

    /**
     * Gets the initialization JSON for the device service
     */
    @Override
    protected JSONObject getInitJson() {
        JSONObject json = null;

        try {
            json = new JSONObject();

            JSONObject update = new JSONObject();
            json.put("path", this.getName());

            update.put("deviceId", _deviceUtils.getDeviceId());
            // For example, a device whose release string is "10" reports "Android 10".
            update.put("os", "Android " + Build.VERSION.RELEASE);
            update.put("deviceName", _deviceUtils.getDeviceName());
            // Purchasing counts as enabled exactly when the factory currently returns a purchasing
            // service instead of null.
            update.put("isPurchasingEnabled",
                    (_purchasingServiceFactory.getPurchasingService() != null));
            update.put("isOnline", _networkUtils.isOnline());
            update.put("networkType",
                    NetworkType.getNetworkType(_networkUtils.getNetworkInfo()).toString());
            // The visitor id reuses the device id, so both fields hold the same value.
            update.put("omnitureVisitorId", _deviceUtils.getDeviceId());
            json.put("update", update);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            json = null;
        }

        return json;
    }

    @Override
    public JSONObject onActivate() {
        // Handlers are created and added on every onActivate call; only the latest one is kept in
        // the field.
        _networkChangeHandler = new Signal.Handler<NetworkInfo>() {
            @Override
            public void onDispatch(NetworkInfo value) {
                JSONObject json = new JSONObject();
                JSONObject update = new JSONObject();
                boolean isOnline = false;
                // A null NetworkInfo counts as offline, and so does one that exists but is not
                // connected.
                if (value != null && value.isConnected()) {
                    isOnline = true;
                }

                try {
                    // When offline, the type is reported as UNKNOWN without calling
                    // getNetworkType, so it never receives a null value here.
                    update.put("networkType",
                            (isOnline ? NetworkType.getNetworkType(value).toString()
                                    : NetworkType.UNKNOWN.toString()));
                    update.put("isOnline", isOnline);
                    json.put("update", update);
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }

                // This runs even after a JSONException, so the script may then receive an object
                // without "update". Unlike the init payload, these updates carry no path.
                sendUpdate(json);
            }
        };

        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
        return super.onActivate();
    }

}
