package com.belrerel.android.momentum.webview;

/**
 * Handler for JS - Java events.
 */
public interface JavascriptEventHandler {
    /**
     * type is a touch event name such as "touchmove". consumed tells whether the page handled the
     * event.
     */
    void onJSEvent(String type, int x, int y, int dx, int dy, boolean consumed);
    boolean canScroll(int x, int y, int dx, int dy);
}
