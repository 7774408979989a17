package com.belrerel.android.momentum.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.utils.SharedPreferencesFactory;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class exists to help track the APP_START event, and to track the APP_CLOSE event.  The
 * APP_START event is dispatched for the first started activity.
 * The APP_CLOSE event is dispatched when the last started activity is stopped.
 * 
 * Also APP_INSTALL event is dispatched for fresh installations
 *
 */
@Singleton
public class AnalyticsAppStartCloseMonitor {
    
    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;
    
    /**
     * One entry is added per start and `List.remove(Object)` drops only the first match. An
     * activity class started twice therefore needs two stops before APP_CLOSE can fire. The list
     * stays null until `initWithHandler` runs.
     */
    private List<String> _startedActivities;
    
    private Signal.Handler<TrackEvent> _handler = null;
    
    // Only dispatch the APP_START event if this flag is set.
    private boolean _shouldDispatchStartupEvent;
    
    @Inject
    public AnalyticsAppStartCloseMonitor() {
        // Do nothing
    }

    
    /**
     * Initializes the monitor with the handler that receives the events. Only the first call has an effect.
     * 
     * @param handler Handler to run the APP_START, APP_INSTALL and APP_CLOSE events on
     */
    public void initWithHandler(Signal.Handler<TrackEvent> handler){
        // Later calls are ignored, so the handler, the list and the startup flag are set once and
        // never reset here.
        if (_handler == null){
            _handler = handler;
            _startedActivities = new LinkedList<String>();
            _shouldDispatchStartupEvent = true;
        }
        
        
    }
    
    /**
     * Call when an activity is started to track the app startup (dispatch APP_START event)
     */
    public void monitorActivityStarted(TrackEvent trackEvent){
        // Before `initWithHandler`, starts are not recorded. Stops are ignored too, so the list
        // only reflects activity seen after initialization.
        if (_handler != null) {
            _startedActivities.add(trackEvent.activityClassName);

            // True after init and again after each APP_CLOSE, so APP_START fires once per
            // foreground session, not once per activity.
            if (_shouldDispatchStartupEvent){
                
                trackEvent.activity.getCacheDir();
                TrackEvent appStartEvent = TrackEvent.duplicateEventWithBasicProperties(trackEvent, TrackEventType.APP_START);
                
                _handler.onDispatch(appStartEvent);
                
                // The flag is stored only after APP_INSTALL is dispatched, so a dispatch that
                // throws leaves the next session reporting the install again.
                if(isFreshInstall()){
                    TrackEvent appInstallEvent = TrackEvent.duplicateEventWithBasicProperties(trackEvent, TrackEventType.APP_INSTALL);
                    _handler.onDispatch(appInstallEvent);
                    
                    persistInstalledFlag();
                }

                _shouldDispatchStartupEvent = false;
            }
        }
    }
    
    /**
     * Returns the live list, not a copy, and null before `initWithHandler`.
     */
    public List<String> getStartedActivitiesList(){
        return _startedActivities;
    }
    
    /**
     * Returns true if the APP_INSTALL Event was not dispatched before
     * @return true if the installed flag has not been persisted yet
     */
    private boolean isFreshInstall(){
        SharedPreferences pref = _sharedPreferencesFactory.getSharedPreferences("AnalyticsPrefs", Context.MODE_PRIVATE);
        return !pref.getBoolean("appInstalled", false);
    }

    /**
     * Sets the installed flag in the preferences to True
     */
    private void persistInstalledFlag(){
        SharedPreferences pref = _sharedPreferencesFactory.getSharedPreferences("AnalyticsPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("appInstalled", true);
        editor.apply();
    }

    /**
     * Call when an activity is stopped. Dispatches the APP_CLOSE event once no started activity is left,
     * unless the activity is only stopped due to a configuration change (e.g. rotation).
     * 
     * @param trackEvent event describing the stopped activity
     */
    public void monitorActivityStopped(TrackEvent trackEvent){
        if (_handler != null) {
            // Removes the activity from the started activities list. If statement runs only
            // when there are no started activities.
            if (_startedActivities.remove(trackEvent.activityClassName)){
                // A stop caused by a configuration change still removes the entry but never
                // closes. The startup flag stays false, so the recreated activity's start does not
                // send a second APP_START.
                if (!trackEvent.isChangingConfigurations && _startedActivities.size() == 0) {
                    TrackEvent appCloseEvent = TrackEvent.duplicateEventWithBasicProperties(trackEvent, TrackEventType.APP_CLOSE);
                    _handler.onDispatch(appCloseEvent);
                    // Re-arms startup so the next started activity reports a new APP_START.
                    _shouldDispatchStartupEvent = true;
                }
            }
        }
    }
}
