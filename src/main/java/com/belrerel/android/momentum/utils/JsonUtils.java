/*
 * Empty singleton type that Dagger injects through its no-argument constructor.
 */
package com.belrerel.android.momentum.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JsonUtils {
    @Inject
    public JsonUtils() { }
}
