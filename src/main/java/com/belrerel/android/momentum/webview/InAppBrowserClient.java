/*
 * Keeps every link a page follows inside the same WebView by loading it there and reporting the
 * URL as handled.
 */
package com.belrerel.android.momentum.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class InAppBrowserClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl( url );
        return true;
    }
}
