/*
 * Exposes methods to page JavaScript through WebView's JavaScript bridge. Pages can open links,
 * send touch events from the injected scripts to a JavascriptEventHandler, and ask that handler
 * whether scrolling is allowed. Link requests are dispatched by scheme, either to the navigation
 * controller or to an external intent handler. The navto and goto calls are posted to the UI
 * thread, because bridge methods are called on a WebView background thread. A handler is required
 * at construction, and the overlay id is used only to tag external-link analytics.
 */
package com.belrerel.android.momentum.webview;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.parser.OverlayType;
import com.belrerel.android.momentum.folioview.controller.NavigationController;
import com.belrerel.android.momentum.utils.ExternalIntentHandler;
import com.belrerel.android.momentum.utils.UriUtils;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;
import com.google.common.base.Strings;

import javax.inject.Inject;

public class DpsWebViewJavascriptInterface {
    @Inject NavigationController _navigationController;
    @Inject ExternalIntentHandler _externalIntentHandler;
    @Inject ThreadUtils _threadUtils;

    private JavascriptEventHandler _handler;
    private String _webOverlayId;



    public DpsWebViewJavascriptInterface(JavascriptEventHandler handler, String webOverlayId) {
        MainApplication.getApplication().getApplicationGraph().inject(DpsWebViewJavascriptInterface.this);
        // Injection has already run when this check fails. A non-null handler is needed because
        // jsEvent and api15CanScroll call it without checking.
        if (handler == null) {
            throw new IllegalArgumentException("Handler cannot be null.");
        }
        this._handler = handler;
        this._webOverlayId = webOverlayId;
    }

    @JavascriptInterface
    public void openInNewWindow(String href) {
        // Null or empty hrefs are ignored without any log entry.
        if (!Strings.isNullOrEmpty(href)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", href);
            final Uri uri = Uri.parse(href);
            if ("navto".equalsIgnoreCase(uri.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _navigationController.handleNavToUri(uri);
                    }
                });
            } else if ("goto".equalsIgnoreCase(uri.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _navigationController.handleGoToUri(uri);
                    }
                });
            } else if (UriUtils.isFileUri(uri) || UriUtils.isHttpUri(uri)) {
                _navigationController.handleUri(uri, true);
            } else {
                // Any other scheme, such as mailto, goes to the external intent handler. A false
                // result means no activity took the URI, and that is logged as an error.
                if(!_externalIntentHandler.handleUriWithAnalytics(uri, _webOverlayId, OverlayType.WEBVIEW)){
                    DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", href);
                }
            }
        }
    }

    @JavascriptInterface
    public void jsEvent(String type, int x, int y, int cropWidth, int cropHeight, boolean bubbling) {
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "received event! Type: [%s], Position: [%d, %d], consumed: %s",
                 type, x, y, bubbling);

        // Forward the event from the injected javascript to the handler
        _handler.onJSEvent(type, x, y, cropWidth, cropHeight, bubbling);
    }

    @JavascriptInterface
    public boolean api15CanScroll(int dx, int dy, int scrollX, int scrollY) {
        // The handler's answer is returned directly to the calling script, with no checks or
        // logging here.
        return _handler.canScroll(dx, dy, scrollX, scrollY);
    }
}
