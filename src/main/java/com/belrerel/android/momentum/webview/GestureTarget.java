package com.belrerel.android.momentum.webview;

/**
 * Says who handles a gesture: the web view, the CENTRAL parts around it, or not decided yet.
 */
public enum GestureTarget {
    /**
     * Means to let the underlying webView Handle the gesture.
     */
    WEBVIEW,
    /**
     * Other than webViewMeaning to let the peripheral parts handle gesture.
     */
    CENTRAL,

    /**
     * Means to use some heuristic to determine when the Gesture target has
     * not been determined yet.
     */
    UNKNOWN;
}
