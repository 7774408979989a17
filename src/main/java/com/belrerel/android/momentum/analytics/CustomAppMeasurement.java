/*
 * Wraps the Adobe ADMS_Measurement tracker behind the app's own methods: each method forwards its
 * arguments unchanged to the single tracker and adds no logic, so callers never touch the library
 * type directly.
 */
package com.belrerel.android.momentum.analytics;

import android.app.Activity;
import android.content.Context;

import com.adobe.adms.measurement.ADMS_Measurement;

import java.util.Hashtable;

public class CustomAppMeasurement
{
    private final ADMS_Measurement _tracker;

    public CustomAppMeasurement(Context context)
    {
        // The tracker comes from the library's sharedInstance factory for this context and stays
        // fixed for the wrapper's life.
        _tracker = ADMS_Measurement.sharedInstance(context);
    }

    public void startActivity(Activity activity)
    {
        _tracker.startActivity( activity );
    }

    public void stopActivity()
    {
        _tracker.stopActivity();
    }

    public void setProducts(String products)
    {
        _tracker.setProducts(products);
    }

    public void setAppState(String statusString)
    {
        _tracker.setAppState(statusString);
    }

    public void setEvents(String eventString)
    {
        _tracker.setEvents(eventString);
    }

    /**
     * eVarNum and propNum pick the numbered variable slot; values pass through without any range
     * or null check.
     */
    public void setEvar(int eVarNum, String value)
    {
        _tracker.setEvar(eVarNum, value);
    }

    public void setProp(int propNum, String value)
    {
        _tracker.setProp(propNum, value);
    }

    /**
     * Forwards to setVisitorID; only the capitalization of the method name differs.
     */
    public void setVisitorId(String visitorId)
    {
        _tracker.setVisitorID(visitorId);
    }

    public void configureMeasurement(String reportSuiteId, String trackingServer)
    {
        _tracker.configureMeasurement(reportSuiteId, trackingServer);
    }

    public void setCharSet(String charSetName)
    {
        _tracker.setCharSet(charSetName);
    }

    public void setCurrencyCode(String currencyCode)
    {
        _tracker.setCurrencyCode(currencyCode);
    }

    public void setOfflineTrackingEnabled(boolean enabled)
    {
        _tracker.setOfflineTrackingEnabled(enabled);
    }

    public void track()
    {
        _tracker.track();
    }

    /**
     * Both hashtables are passed straight through; no defaults are supplied for null arguments.
     */
    public void trackLink(String url, String linkType, String linkName, Hashtable<String, Object> variables,
            Hashtable<String, Object> referrer)
    {
        _tracker.trackLink(url, linkType, linkName, variables, referrer);
    }
}
