package com.belrerel.android.momentum.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TimeUtils {
    @Inject
    public TimeUtils() {};

    /**
     * Gets the current time in milliseconds from the epoch.
     * @return The number of milliseconds that have elapsed since midnight, January 1, 1970 UTC
     */
    public long currentTimeMillis() {
        // Returns wall-clock time, which jumps if the device clock is changed.
        return System.currentTimeMillis();
    }
}
