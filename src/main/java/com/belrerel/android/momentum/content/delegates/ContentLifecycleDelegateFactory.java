package com.belrerel.android.momentum.content.delegates;

import com.belrerel.android.momentum.content.HtmlAssetView;
import com.belrerel.android.momentum.content.LoadPriority;
import com.belrerel.android.momentum.content.overlays.web.WebOverlayView;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates ContentLifecycleDelegates through injection.
 *
 * @see ContentLifecycleDelegate for application use.
 */
@Singleton
public class ContentLifecycleDelegateFactory
{
    /**
     * Instantiates a new ContentLifecycleDelegateFactory.
     */
    @Inject
    public ContentLifecycleDelegateFactory()
    {
    }

    /**
     * Create an HtmlAssetLifecycleDelegate for a given HtmlAssetView
     *
     * @param htmlAssetView
     *         the HtmlAssetView to attach the delegate to
     * @param contentType
     *         the content type
     * @param signalFactory
     *         the signal factory
     * @return the HtmlAssetLifecycleDelegate
     */
    public HtmlAssetLifecycleDelegate createHtmlAssetLifecycleDelegate(HtmlAssetView htmlAssetView,
                                                                       LoadPriority.ContentType contentType,
                                                                       SignalFactory signalFactory)
    {
        // Arguments pass straight through. The factory holds no state, so one singleton instance
        // can serve every view.
        return new HtmlAssetLifecycleDelegate(htmlAssetView, contentType, signalFactory);
    }

    /**
     * Create a WebOverlayLifecycleDelegate for a given WebOverlayView
     *
     * @param webViewOverlay
     *         the WebOverlayView to attach the delegate to
     * @param autoStart
     *         flag determining whether to auto start the content
     * @param autoStartDelay
     *         the delay used for auto starting the content
     * @param executor
     *         the executor
     * @param activityLifecycleService
     *         the activityLifecycleService
     * @param signalFactory
     *         the signal factory
     * @return the WebOverlayLifecycleDelegate
     */
    public WebOverlayLifecycleDelegate createWebOverlayLifecycleDelegate(WebOverlayView webViewOverlay,
                                                                         boolean autoStart,
                                                                         int autoStartDelay,
                                                                         Executor executor,
                                                                         ActivityLifecycleService activityLifecycleService,
                                                                         SignalFactory signalFactory)
    {
        // Arguments follow the delegate constructor's order exactly; swapping autoStart-related
        // values changes when the overlay loads. The delegate keeps autoStart and autoStartDelay
        // to choose between loading on near or in view and waiting for onAutoStart.
        return new WebOverlayLifecycleDelegate(webViewOverlay,
                                               autoStart,
                                               autoStartDelay,
                                               executor,
                                               activityLifecycleService,
                                               signalFactory);
    }
}
