/*
 * Turns the platform's activity lifecycle callbacks into signals. The constructor registers a
 * listener on the application and creates one signal per callback. Each callback then dispatches
 * the activity, paired with its Bundle for creation and state saving. Only the resumed,
 * post-resumed, paused and destroyed signals have getters here.
 */
package com.belrerel.android.momentum.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ActivityLifecycleService {

    private final SignalFactory.SignalImpl<ActivityBundle> _activityCreatedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityStartedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityResumedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityPostResumedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityPausedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityStoppedSignal;
    private final SignalFactory.SignalImpl<ActivityBundle> _activitySaveInstanceStateSignal;
    private final SignalFactory.SignalImpl<Activity> _activityDestroyedSignal;

	@Inject
	public ActivityLifecycleService(MainApplication app, SignalFactory signalFactory) {
        // The listener is an inner instance, so it dispatches on this service's signals. Each
        // service that is constructed registers its own listener with the application.
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbackListener());

        _activityCreatedSignal = signalFactory.createSignal();
        _activityStartedSignal = signalFactory.createSignal();
        _activityResumedSignal = signalFactory.createSignal();
        _activityPostResumedSignal = signalFactory.createSignal();
        _activityPausedSignal = signalFactory.createSignal();
        _activityStoppedSignal = signalFactory.createSignal();
        _activitySaveInstanceStateSignal = signalFactory.createSignal();
        _activityDestroyedSignal = signalFactory.createSignal();
	}

    /**
     * Not static, so each callback can reach the enclosing service's signal fields.
     */
    private class ActivityLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            _activityCreatedSignal.dispatch(new ActivityBundle(activity, savedInstanceState));
        }

        @Override
        public void onActivityStarted(Activity activity) {
            _activityStartedSignal.dispatch(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Both signals fire on the same callback, resumed first and then post-resumed. This
            // gives listeners a second step that follows the first signal's dispatch.
            _activityResumedSignal.dispatch(activity);
            _activityPostResumedSignal.dispatch(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            _activityPausedSignal.dispatch(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            _activityStoppedSignal.dispatch(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outInstanceState) {
            // This is the bundle the platform saves for the activity, so listeners can put state
            // into it.
            _activitySaveInstanceStateSignal.dispatch(new ActivityBundle(activity, outInstanceState));
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            _activityDestroyedSignal.dispatch(activity);
        }
    }

    /**
     * Pairs an activity with the Bundle from its create or save-state callback. On a first
     * creation with no saved state, the bundle is null.
     */
    public static class ActivityBundle {
        public final Activity activity;
        public final Bundle bundle;

        public ActivityBundle(Activity activity, Bundle bundle) {
            this.activity = activity;
            this.bundle = bundle;
        }
    }

    public Signal<Activity> getActivityResumedSignal() {
        return _activityResumedSignal;
    }

    public Signal<Activity> getActivityPostResumedSignal() { return _activityPostResumedSignal; }

    public Signal<Activity> getActivityPausedSignal() {
        return _activityPausedSignal;
    }

    public Signal<Activity> getActivityDestroyedSignal() {
        return _activityDestroyedSignal;
    }

}
