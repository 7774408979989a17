/*
 * Web view that shows a folio webview overlay. It copies its display flags from the WebviewOverlay
 * model, creates a lifecycle delegate, and tracks itself through an OverlayTracker that is stopped
 * when the content unloads. setScalingFactor handles scaling locally: it applies the ratio of new
 * to base scale as a view scale pivoted at the top-left corner and shrinks the layout params by
 * the same ratio. Scrolling is suppressed during a pinch, and viewport updates are ignored.
 */
package com.belrerel.android.momentum.content.overlays.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;

import com.belrerel.android.momentum.analytics.overlays.ITrackableOverlay;
import com.belrerel.android.momentum.analytics.overlays.OverlayTracker;
import com.belrerel.android.momentum.content.IScalableContent;
import com.belrerel.android.momentum.content.delegates.ContentLifecycleDelegateFactory;
import com.belrerel.android.momentum.content.overlays.IOverlayDataStore;
import com.belrerel.android.momentum.content.overlays.IOverlayView;
import com.belrerel.android.momentum.foliomodel.Overlay;
import com.belrerel.android.momentum.foliomodel.WebviewOverlay;
import com.belrerel.android.momentum.foliomodel.parser.OverlayType;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.ActivityLifecycleService;
import com.belrerel.android.momentum.webview.DpsAbstractWebView;

import javax.inject.Inject;

/**
 * The view used to show webview folio overlays. It extends the AbstractWebView to make svg or html content scalable.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends DpsAbstractWebView implements ITrackableOverlay, IScalableContent, IOverlayView {
    @Inject ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

    private final OverlayTracker _tracker;
    private final WebviewOverlay _overlay;
    private final Article _article;
    /**
     * Unscaled layout size, captured from the layout params on the first scaling call where they
     * are present and reused for every later resize.
     */
    private int _origHeight;
    private int _origWidth;
    /**
     * Current ratio newScaleValue / baseScaleValue; it starts at 0, so a first call with a nonzero
     * ratio counts as a change.
     */
    private float _localScalingFactor;

    public WebOverlayView(Context context, Article article, WebviewOverlay overlay, IOverlayDataStore overlayDataStore,
                          ActivityLifecycleService activityLifecycle, SignalFactory signalFactory) {
        super(context, overlay.id, activityLifecycle);
        _tracker = new OverlayTracker(overlay, article, OverlayType.WEBVIEW);
        _overlay = overlay;
        _article = article;

        // Set parameters from the overlay data
        _uri = _overlay.uri;
        _scaleContentToFit = _overlay.scaleContentToFit;
        _useTransparentBackground = _overlay.useTransparentBackground;
        _userInteractionEnabled = _overlay.userInteractionEnabled;
        if (_overlay.contentDescriptionForAutomation != null) {
            setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        _lifecycleDelegate = _contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate(this,
            _overlay.autoStart, _overlay.autoStartDelay, _backgroundExecutor, activityLifecycle, signalFactory);

        _lifecycleDelegate.addVisibilityBlocker(this);

        // The reading API is turned on only for overlays marked as trusted content.
        setReadingApiEnabled(_overlay.isTrustedContent);

        // Scale around the top-left corner.
        setPivotX(0f);
        setPivotY(0f);
    }

    public WebviewOverlay getFolioOverlay() {
        return _overlay;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public void unloadContent() {
        super.unloadContent();
        _tracker.trackStop();
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public void scrollBy(int x, int y) {
        // Scroll requests are dropped while the central gesture detector reports a scale in
        // progress, so a pinch does not also pan the content.
        if (!_centralGestureDetector.isScaling())
            super.scrollBy(x, y);
    }

    @Override
    public void scrollTo(int x, int y) {
        if (!_centralGestureDetector.isScaling())
            super.scrollTo(x, y);
    }

    @Override
    public void setViewportWhenScaled(Rect newRect, boolean useExactCoordinates) {
        // Intentionally does nothing for overlays.
    }

    @Override
    public void setScalingFactor(float baseScaleValue, float newScaleValue, Rect newRect, boolean useExactCoordinates) {
        super.setScalingFactor(baseScaleValue, newScaleValue, newRect, useExactCoordinates);

        // Update our scaling factor and manually adjust for it
        float previousScale = _localScalingFactor;
        _localScalingFactor = newScaleValue / baseScaleValue;

        // Only a changed ratio touches the scale and layout, which avoids redundant layout param
        // updates.
        if (Float.compare(_localScalingFactor, previousScale) != 0) { // if the previous scale doesn't match
            setScaleX(_localScalingFactor);
            setScaleY(_localScalingFactor);
            if (getLayoutParams() != null) {
                if (_origHeight < 1)
                    _origHeight = getLayoutParams().height;
                if (_origWidth < 1)
                    _origWidth = getLayoutParams().width;
                // Layout params take whole pixel values
                getLayoutParams().height = Math.round(_origHeight / _localScalingFactor);
                getLayoutParams().width = Math.round(_origWidth / _localScalingFactor);
            }
        }
    }
}
