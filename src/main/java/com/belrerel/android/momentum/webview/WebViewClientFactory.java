package com.belrerel.android.momentum.webview;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton factory for creating new webview clients.
 */
@Singleton
public class WebViewClientFactory {
    @Inject
    public WebViewClientFactory() {
    }

    /**
     * Each call builds a new client.
     */
    public InAppBrowserClient createInAppBrowserClient() {
        return new InAppBrowserClient();
    }
}
