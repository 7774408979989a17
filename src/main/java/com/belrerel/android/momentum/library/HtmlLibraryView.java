/*
 * A WebView that hosts the bundled HTML library page. The constructor injects dependencies and
 * applies the viewer configuration. It allows file pages universal access where the platform
 * supports that setting, and turns on pinch zoom with a wide viewport but no on-screen zoom
 * buttons. After inflation, the view registers a JavaScript bridge, loads the library page and
 * turns off long-click. A WebViewClient logs load errors and passes non-file, non-http URIs to the
 * external intent handler. A chrome client with JavaScript alerts enabled is also installed.
 */
package com.belrerel.android.momentum.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.jsapi.LibraryApiMediator;
import com.belrerel.android.momentum.utils.ExternalIntentHandler;
import com.belrerel.android.momentum.utils.UriUtils;
import com.belrerel.android.momentum.web.DpsWebChromeClient;
import com.belrerel.android.momentum.web.WebViewUtils;

import javax.inject.Inject;

/**
 * The HtmlLibraryView is a WebView which embeds the HTML library.
 *
 */
public class HtmlLibraryView extends WebView
{
    @Inject
    WebViewUtils _webViewUtils;
    @Inject
    ExternalIntentHandler _externalIntentHandler;
    
    @SuppressLint("NewApi")
    public HtmlLibraryView (Context context, AttributeSet attr)
    {
        super (context, attr);
        MainApplication app = (MainApplication) context.getApplicationContext ();
        // Must run before the next line, because _webViewUtils and _externalIntentHandler are only
        // set by this injection.
        app.getApplicationGraph ().inject (this);
        _webViewUtils.applyViewerConfig (this);   
        // setAllowUniversalAccessFromFileURLs only exists from API level 16 on, so the call is
        // guarded by the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        // Together with the wide viewport, this makes the page start zoomed out to fit the view's
        // width.
        getSettings ().setLoadWithOverviewMode (true);
        getSettings ().setUseWideViewPort (true);
        getSettings ().setSupportZoom (true);
        getSettings ().setBuiltInZoomControls (true);
        // Pinch zoom stays available while the built-in on-screen zoom buttons are hidden.
        getSettings ().setDisplayZoomControls (false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onFinishInflate ()
    {
        // The bridge is added before loadUrl so the library page's scripts can reach it once the
        // page loads.
        addJavascriptInterface (new LibraryApiMediator (this), "_adobedps_native_bridge");
        loadUrl ("file:///android_asset/library/index.html");
        setOnLongClickListener (new OnLongClickListener ()
        {
            @Override
            public boolean onLongClick (View v)
            {
                return true; // disable long-click for the entire view
            }
        });
        setLongClickable (false);
        setWebViewClient (new WebViewClient () {
            @Override
            public void onReceivedError (WebView view, int errorCode,
                                         String description, String failingUrl)
            {
                DpsLog.e (DpsLogCategory.WEBVIEW, "%s, %d, %s", description, errorCode, failingUrl);
            }
            
            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url)
            {
                Uri uri = Uri.parse (url);
                // The handler is only asked about URIs that UriUtils classes as neither file nor
                // http. Returning true stops the WebView from loading the URI. If the handler
                // declines, the WebView loads the URI itself.
                if (!UriUtils.isFileUri (uri) && !UriUtils.isHttpUri (uri) && _externalIntentHandler.handleUri (uri)) {
                    DpsLog.d (DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
                    return true;
                } else {
                    DpsLog.d (DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
                    return false;
                }
            }
        });
        DpsWebChromeClient webChromeClient = new DpsWebChromeClient ();
        // JavaScript alert dialogs are turned on here, unlike the banner view's chrome client,
        // which is left at its defaults.
        webChromeClient.setJsAlertsEnabled (true);
        setWebChromeClient (webChromeClient);
    }

}
