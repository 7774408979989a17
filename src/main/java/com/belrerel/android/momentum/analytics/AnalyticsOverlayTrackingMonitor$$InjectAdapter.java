package com.belrerel.android.momentum.analytics;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding binding} for {@link AnalyticsOverlayTrackingMonitor}.
 *
 * <p>
 * Dagger Generated code!  Do Not modify here, but instead edit the &#064;Inject constructor.
 *
 */
public final class AnalyticsOverlayTrackingMonitor$$InjectAdapter 
	extends Binding<AnalyticsOverlayTrackingMonitor> 
	implements Provider<AnalyticsOverlayTrackingMonitor> {

	/**
	 * Dagger Generated code!  Do Not modify here, but instead edit the &#064;Inject constructor.
	 *
     */
	public AnalyticsOverlayTrackingMonitor$$InjectAdapter(){
		// The third argument marks the binding as a singleton, matching the @Singleton annotation,
		// so one monitor instance is shared.
		super("com.belrerel.android.momentum.analytics.AnalyticsOverlayTrackingMonitor", "members/com.belrerel.android.momentum.analytics.AnalyticsOverlayTrackingMonitor", true, AnalyticsOverlayTrackingMonitor.class);
	}
	
	
	/**
	 * Dagger Generated code!  Do Not modify here, but instead edit the &#064;Inject constructor.
	 *
	 */
    @Override
    public AnalyticsOverlayTrackingMonitor get(){
    	// The constructor takes no arguments, so this binding has no dependencies to resolve.
    	AnalyticsOverlayTrackingMonitor result = new AnalyticsOverlayTrackingMonitor();
    	return result;
    }

}
