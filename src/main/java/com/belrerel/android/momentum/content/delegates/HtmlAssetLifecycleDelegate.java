/*
 * Ties an HtmlAssetView's loading to its place in the paging window. Entering NEAR or IN_VIEW
 * queues a load, dropping to OUTSIDE or EXIT_FAR queues an unload, and FAR adds nothing beyond the
 * base bookkeeping. Losing focus either unloads or marks the view for a forced reload. Each load
 * or unload is posted to the view's message queue only after any pending one of either kind is
 * removed, so the latest request replaces the earlier one.
 */
package com.belrerel.android.momentum.content.delegates;

import com.belrerel.android.momentum.content.HtmlAssetView;
import com.belrerel.android.momentum.content.LoadPriority;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.folioview.controller.WindowLocation;
import com.belrerel.android.momentum.signal.SignalFactory;

/**
 * Posts load and unload calls to the ui thread, removing any pending ones first so that only one is queued at any
 * given time.
 *
 */
public class HtmlAssetLifecycleDelegate extends ContentLifecycleDelegate
{
    private final HtmlAssetView _htmlAssetView;
    private final Object _loadContentLock = new Object();

    /**
     * Kept as a single instance, along with the unload runnable, so removeCallbacks can find and
     * cancel a queued one by identity.
     */
    private Runnable _loadRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            _htmlAssetView.loadContent();
        }
    };

    private Runnable _unloadRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            _htmlAssetView.unloadContent();
        }
    };

    /**
     * Instantiates a new HtmlAssetLifecycleDelegate
     *
     * @param htmlAssetView
     *         the html asset view
     * @param contentType
     *         the content type
     * @param signalFactory
     *         the signal factory
     */
    HtmlAssetLifecycleDelegate(HtmlAssetView htmlAssetView, LoadPriority.ContentType contentType, SignalFactory signalFactory)
    {
        super(htmlAssetView, contentType, signalFactory);
        _htmlAssetView = htmlAssetView;
    }

    @Override
    public void onInView()
    {
        // super runs first so that state, location and load priority are updated before the load
        // is queued.
        super.onInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");
        loadContent();
    }

    @Override
    public void onNear(int position, WindowLocation location)
    {
        super.onNear(position, location);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");
        loadContent();
    }

    @Override
    public void onOutside()
    {
        super.onOutside();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");
        unloadContent();
    }

    @Override
    public void onExitFar()
    {
        super.onExitFar();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");
        unloadContent();
    }

    @Override
    public void onUnfocus()
    {
        super.onUnfocus();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");
        /*
         * Only unload content when out of range; otherwise force a reload on the next load.
         */
        if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal())
        {
            _htmlAssetView.forceNextReload();
        }
        else
        {
            unloadContent();
        }
    }

    private void loadContent()
    {
        postExclusively(_loadRunnable);
    }

    private void unloadContent()
    {
        postExclusively(_unloadRunnable);
    }

    private void postExclusively(Runnable runnable)
    {
        // The lock makes remove-then-post one step across threads, so two callers cannot each
        // leave a runnable queued.
        synchronized (_loadContentLock)
        {
            removeSupercededCallbacks();
            _htmlAssetView.post(runnable);
        }
    }

    private void removeSupercededCallbacks()
    {
        _htmlAssetView.removeCallbacks(_unloadRunnable);
        _htmlAssetView.removeCallbacks(_loadRunnable);
    }
}
