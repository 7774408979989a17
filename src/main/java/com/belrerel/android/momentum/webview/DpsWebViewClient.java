/*
 * Intercepts WebView navigation and injects bundled asset scripts into each real page. URLs with
 * the navto and goto schemes go to the navigation controller, unresolvable URLs are blocked, and
 * all others load normally. When a page starts, an early event-bridge script runs. When it
 * finishes, the event bridge, a DOM walker and a new-window script run in that order, and then the
 * hosting DpsAbstractWebView is told the page is ready. Dependencies are injected from the
 * application graph in the constructor.
 */
package com.belrerel.android.momentum.webview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.folioview.controller.NavigationController;
import com.belrerel.android.momentum.utils.NetworkUtils;
import com.belrerel.android.momentum.utils.UriUtils;
import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.inject.Inject;

public class DpsWebViewClient extends WebViewClient {
    @Inject NetworkUtils _networkUtils;
    @Inject NavigationController _navigationController;

    public DpsWebViewClient()
    {
        ((MainApplication) MainApplication.getAppContext()).getApplicationGraph().inject(DpsWebViewClient.this);
    }

    @Override public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // True cancels WebView's own load. Only the final branch returns false and lets the URL
        // load.
        boolean urlDealtWith = true;
        final Uri uri = Uri.parse(url);
        // This check comes first, so any URI that fails it is blocked, even one with a navto or
        // goto scheme. Nothing else is done with it apart from logging.
        if (!UriUtils.isResolvableUri(uri, _networkUtils))
        {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
        }
        else if ("navto".equalsIgnoreCase(uri.getScheme()))
        {
            _navigationController.handleNavToUri(uri);
        }
        else if ("goto".equalsIgnoreCase(uri.getScheme()))
        {
            _navigationController.handleGoToUri(uri);
        }
        else
        {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
            urlDealtWith = false;
        }
        return urlDealtWith;
    }

    @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        DpsLog.e(DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s", errorCode, description, failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        // Blank placeholder pages get no scripts. Only real URLs receive the early event bridge.
        if (!url.equals("about:blank")) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);
            String javaScript = readFile(view, "webview/adobe_event_bridge_early.js");
            injectJavascript(view, javaScript);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);

        if (!url.equals("about:blank")) {
            String newJavaScript = "";

            // Event bridge
            newJavaScript = readFile(view, "webview/adobe_event_bridge.js");
            // Tell the script whether it runs on API 15 or lower
            newJavaScript = newJavaScript.replace("VALUE_FROM_JAVA__IS_API_15", Boolean.toString(
                Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ));
            injectJavascript(view, newJavaScript);

            newJavaScript = readFile(view, "webview/adobedps_walk_dom_elements.js");
            injectJavascript(view, newJavaScript);

            newJavaScript = readFile(view, "webview/adobedps_new_windows.js");
            injectJavascript(view, newJavaScript);

            // Notify the view that the page is loaded
            ((DpsAbstractWebView) view).onPageFinished();
        }
    }

    @SuppressLint("NewApi")
    private void injectJavascript(WebView webView, String javaScript)
    {
        // Before KitKat there is no evaluateJavascript, so the script runs by loading a
        // javascript: URL. From KitKat on, it is evaluated directly and no result callback is
        // given.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.loadUrl("javascript:" + javaScript);
        } else {
            webView.evaluateJavascript(javaScript, null);
        }
    }

    private String readFile(WebView view, String fileName)
    {
        // The Closer closes the registered asset stream in finally, whether or not reading throws,
        // and any error from close is ignored. If the asset cannot be opened or read, the method
        // logs the error and returns null.
        Closer closer = Closer.create();
        try {
            InputStream input = closer.register( view.getContext().getAssets().open(fileName) );
            Reader reader = new InputStreamReader( input, Charsets.UTF_8 );
            return CharStreams.toString(reader);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot read %s", fileName);
            return null;
        } finally {
            try {
                closer.close();
            } catch (IOException e) { }
        }
    }
}
