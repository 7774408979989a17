/*
 * Decides which touch gestures a DpsAbstractWebView takes. While the view is hidden it claims
 * taps, so that a tap can load its content. While it is visible it claims gestures only if user
 * interaction is enabled. For web overlays, each down event starts the overlay's tracker, and a
 * tap that loads content with an HTTP URI reports a URL click. Scroll vectors pass through
 * unchanged.
 */
package com.belrerel.android.momentum.webview;

import android.view.MotionEvent;
import android.view.View;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.analytics.TrackerService;
import com.belrerel.android.momentum.analytics.UrlDestination;
import com.belrerel.android.momentum.content.overlays.web.WebOverlayView;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.WebviewOverlay;
import com.belrerel.android.momentum.foliomodel.parser.OverlayType;
import com.belrerel.android.momentum.folioview.gesture.OnGestureListener;
import com.belrerel.android.momentum.utils.UriUtils;

import javax.inject.Inject;

/**
 * I am used to let DPSWebView receive and handles gesture on it if user interaction is enabled on it,
 * otherwise gestures are passed to super.
 */
public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener {
    @Inject TrackerService _trackerService;
    private final DpsAbstractWebView _dpsWebView;

    DpsWebViewGestureListener(DpsAbstractWebView dpsWebView) {
        this._dpsWebView = dpsWebView;
        MainApplication.getApplication().getApplicationGraph().inject(DpsWebViewGestureListener.this);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        if (_dpsWebView instanceof WebOverlayView) {
            WebOverlayView webOverlayView = (WebOverlayView) _dpsWebView;
            webOverlayView.getTracker().trackStart(false);
        }
        // A hidden view always claims the down event, so the single tap that follows reaches
        // onSingleTapConfirmed. A visible view claims it only when user interaction is enabled.
        return _dpsWebView.getVisibility() != View.VISIBLE || _dpsWebView.isUserInteractionEnabled();
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        if (_dpsWebView.getVisibility() != View.VISIBLE) {
            // A click is tracked only when loadContent returns true, the view is a WebOverlayView
            // and its URI passes UriUtils.isHttpUri.
            if (_dpsWebView.loadContent() && (_dpsWebView instanceof WebOverlayView)) {
                WebviewOverlay webOverlay = ((WebOverlayView) _dpsWebView).getFolioOverlay();
                if (UriUtils.isHttpUri(webOverlay.uri)) {
                    _trackerService.trackURLClicks(webOverlay.uri.toString(), UrlDestination.IN_WEB_VIEWER,
                            webOverlay.id, OverlayType.WEBVIEW);
                }
            }

            // While the view is hidden, the tap counts as consumed whether or not loading
            // succeeded. A visible view returns false and leaves the tap unclaimed.
            return true;
        }
        return false;
    }

    /**
     * @param vectorIn The original vector wanting to be scrolled, representing a velocity.
     * @return The vector to send as the scroll vector to WebView.
     */
    @Override
    public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D vectorIn) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", vectorIn.x, vectorIn.y);
        // The vector is returned unchanged, so the WebView always scrolls by the full requested
        // amount. The method only adds logging.
        return vectorIn;
    }
}
