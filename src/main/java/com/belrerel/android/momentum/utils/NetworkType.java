/*
 * Classifies an Android NetworkInfo as mobile, Wi-Fi or unknown; each constant prints as its short
 * lowercase name through toString.
 */
package com.belrerel.android.momentum.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public enum NetworkType {
    UNKNOWN("unknown"),
    MOBILE("mobile"),
    WIFI("wifi");

    String _jsName;

    NetworkType(String jsName) {
        _jsName = jsName;
    }

    @Override
    public String toString() {
        return _jsName;
    }

    /**
     * A null info yields UNKNOWN, as does any type not listed below, such as Ethernet or
     * Bluetooth. WiMAX counts as WIFI, and every listed mobile variant (DUN, HIPRI, MMS, SUPL)
     * counts as MOBILE.
     */
    public static NetworkType getNetworkType(NetworkInfo networkInfo) {
        if (networkInfo == null) {
            return UNKNOWN;
        }

        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return MOBILE;

            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_WIMAX:
                return WIFI;
        }

        return UNKNOWN;
    }
}
