/*
 * A WebView that shows a bundled HTML banner page. The constructor injects dependencies from the
 * application graph and applies the viewer configuration. After inflation, the view exposes a
 * JavaScript bridge, loads the banner page, hides the scrollbars, turns off long-click and
 * installs a chrome client. Touch handling consumes every event but passes move events on to
 * nothing, so the banner cannot be scrolled or dragged.
 */
package com.belrerel.android.momentum.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.jsapi.LibraryApiMediator;
import com.belrerel.android.momentum.web.DpsWebChromeClient;
import com.belrerel.android.momentum.web.WebViewUtils;

import javax.inject.Inject;

/**
 * The EntitlementBannerView is a WebView which displays an HTML banner.
 *
 */
public class EntitlementBannerView extends WebView
{
    @Inject
    WebViewUtils _webViewUtils;

    public EntitlementBannerView (Context context, AttributeSet attr)
    {
        super (context, attr);
        MainApplication app = (MainApplication) context.getApplicationContext ();
        // Must run before the next line, because _webViewUtils is only set by this injection.
        app.getApplicationGraph ().inject (this);
        _webViewUtils.applyViewerConfig (this);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onFinishInflate ()
    {
        // The bridge is registered before loadUrl so that the banner page's scripts can reach it
        // under this name once the page loads.
        addJavascriptInterface (new LibraryApiMediator (this), "_adobedps_native_bridge");
        loadUrl ("file:///android_asset/banner/index.html");
        setHorizontalScrollBarEnabled (false);
        setVerticalScrollBarEnabled (false);
        setOnLongClickListener (new OnLongClickListener ()
        {
            @Override
            public boolean onLongClick (View v)
            {
                return true; // disable long-click for the entire view
            }
        });
        setLongClickable (false);
        
        WebChromeClient webChromeClient = new DpsWebChromeClient();
        setWebChromeClient(webChromeClient);
    }

    @Override
    public boolean onTouchEvent (MotionEvent ev)
    {
        // ignore move events and consume every touch event;
        // the banner is only shown, not scrolled
        if (ev.getAction () != MotionEvent.ACTION_MOVE
                && ev.getAction () != MotionEvent.ACTION_HOVER_MOVE)
        {
            // Events other than moves, such as down and up, still reach the WebView, so taps on
            // banner content keep working.
            super.onTouchEvent(ev);
        }
        return true;
    }
}
