/*
 * Bridges analytics calls from JavaScript into TrackerService, so web content can record purchase
 * and custom events. The bridge calls call() with a JsApiAction whose data carries the method
 * name, an event object and that event's variables. Purchase start and purchase complete map to
 * trackFolioPurchaseExtra. Custom events map to trackCustom after their name is translated to a
 * TrackEventType. getInitJson only advertises the service path, with no initial state.
 */
package com.belrerel.android.momentum.jsapi;

import com.belrerel.android.momentum.analytics.PurchaseType;
import com.belrerel.android.momentum.analytics.TrackEventType;
import com.belrerel.android.momentum.analytics.TrackerService;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class AnalyticsApi extends JsApiService
{
    /**
     * Receives every tracking call this bridge makes. It is set once by the injected constructor.
     */
    TrackerService _trackerService;

    @Inject
    AnalyticsApi(TrackerService trackerService) {
        _trackerService = trackerService;
    }

    @Override
    public String getName() {
        return "analyticsService";
    }

    @Override
    protected JSONObject getInitJson() {
        // The result stays null if building the JSON fails, so the caller receives null instead of
        // a partial object.
        JSONObject json = null;

        try {
            json = new JSONObject();

            // The init payload carries only {"path": "analyticsService"}; unlike the other
            // services, it has no "update" object.
            json.put("path", this.getName());
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            json = null;
        }

        return json;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            // getString and getJSONObject throw JSONException when the key is absent, which jumps
            // to the catch below and tracks nothing.
            String methodName = action.data.getString("method");

            JSONObject eventDataJson = action.data.getJSONObject("event");

            // The event and variables objects are read before the method name is checked. An
            // unrecognised method whose payload lacks them is logged as "Method not found", not as
            // unsupported.
            JSONObject variablesData = eventDataJson.getJSONObject("variables");

            if (methodName.equals("trackPurchaseStart")) {
                // Each variable is read with optString, which yields an empty string for a missing
                // key, so absent fields reach the tracker as "". The purchase price is passed as
                // an empty string here because a purchase start has no price yet.
                _trackerService.trackFolioPurchaseExtra(TrackEventType.FOLIO_PURCHASE_START,
                        PurchaseType.fromString(variablesData.optString("entitlementCategory")),
                        variablesData.optString("productId"),
                        "",
                        variablesData.optString("folioManifestId"),
                        "",
                        null,
                        null,
                        variablesData.optString("screenId"),
                        variablesData.optString("stackId"),
                        variablesData.optString("stackTitle"),
                        variablesData.optString("customVariable1"),
                        variablesData.optString("customVariable2"),
                        variablesData.optString("customVariable3"),
                        variablesData.optString("customVariable4"),
                        variablesData.optString("customVariable5"),
                        variablesData.optString("customVariable6"),
                        variablesData.optString("customVariable7"),
                        variablesData.optString("customVariable8"),
                        variablesData.optString("customVariable9"),
                        variablesData.optString("customVariable10"));
            } else if (methodName.equals("trackPurchaseComplete")) {
                // Same argument layout as the start event, except the sixth argument carries
                // variables.purchasePrice.
                _trackerService.trackFolioPurchaseExtra(TrackEventType.FOLIO_PURCHASE_COMPLETE,
                        PurchaseType.fromString(variablesData.optString("entitlementCategory")),
                        variablesData.optString("productId"),
                        "",
                        variablesData.optString("folioManifestId"),
                        variablesData.optString("purchasePrice"),
                        null,
                        null,
                        variablesData.optString("screenId"),
                        variablesData.optString("stackId"),
                        variablesData.optString("stackTitle"),
                        variablesData.optString("customVariable1"),
                        variablesData.optString("customVariable2"),
                        variablesData.optString("customVariable3"),
                        variablesData.optString("customVariable4"),
                        variablesData.optString("customVariable5"),
                        variablesData.optString("customVariable6"),
                        variablesData.optString("customVariable7"),
                        variablesData.optString("customVariable8"),
                        variablesData.optString("customVariable9"),
                        variablesData.optString("customVariable10"));
            } else if (methodName.equals("trackCustomEvent")) {
                // analyticsEvent is read from the event object, not from variables; optString
                // gives "" when it is missing.
                String eventType = eventDataJson.optString("analyticsEvent");

                TrackEventType customEvent = getCustomEventType(eventType);

                // An unknown or missing event name yields null, and the call is then dropped
                // without any log entry.
                if (customEvent != null) {
                    // Unlike the purchase calls, this passes no purchase type, entitlement or
                    // empty placeholder arguments, only the product, folio, price, screen, stack
                    // and ten custom variables.
                    _trackerService.trackCustom(customEvent,
                            variablesData.optString("productId"),
                            variablesData.optString("folioManifestId"),
                            variablesData.optString("purchasePrice"),
                            variablesData.optString("screenId"),
                            variablesData.optString("stackId"),
                            variablesData.optString("stackTitle"),
                            variablesData.optString("customVariable1"),
                            variablesData.optString("customVariable2"),
                            variablesData.optString("customVariable3"),
                            variablesData.optString("customVariable4"),
                            variablesData.optString("customVariable5"),
                            variablesData.optString("customVariable6"),
                            variablesData.optString("customVariable7"),
                            variablesData.optString("customVariable8"),
                            variablesData.optString("customVariable9"),
                            variablesData.optString("customVariable10"));
                }
            } else {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        } catch (JSONException e) {
            // Reached when method, event or variables is missing or has the wrong JSON type.
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    /**
     * Maps the exact, case-sensitive names customEvent1 to customEvent10 onto CUSTOM_EVENT1 to
     * CUSTOM_EVENT10. For example, "customEvent3" returns CUSTOM_EVENT3, while "customevent3",
     * "customEvent11" or "" return null.
     */
    private TrackEventType getCustomEventType(String eventType) {
        TrackEventType eventTypeValue = null;

        if (eventType != null) {
            if (eventType.equals("customEvent1")) {
                eventTypeValue = TrackEventType.CUSTOM_EVENT1;
            } else if (eventType.equals("customEvent2")) {
                eventTypeValue = TrackEventType.CUSTOM_EVENT2;
            } else if (eventType.equals("customEvent3")) {
                eventTypeValue = TrackEventType.CUSTOM_EVENT3;
            } else if (eventType.equals("customEvent4")) {
                eventTypeValue = TrackEventType.CUSTOM_EVENT4;
            } else if (eventType.equals("customEvent5")) {
                eventTypeValue = TrackEventType.CUSTOM_EVENT5;
            } else if (eventType.equals("customEvent6")) {
                eventTypeValue = TrackEventType.CUSTOM_EVENT6;
            } else if (eventType.equals("customEvent7")) {
                eventTypeValue = TrackEventType.CUSTOM_EVENT7;
            } else if (eventType.equals("customEvent8")) {
                eventTypeValue = TrackEventType.CUSTOM_EVENT8;
            } else if (eventType.equals("customEvent9")) {
                eventTypeValue = TrackEventType.CUSTOM_EVENT9;
            } else if (eventType.equals("customEvent10")) {
                eventTypeValue = TrackEventType.CUSTOM_EVENT10;
            }
        }

        return eventTypeValue;
    }
}
