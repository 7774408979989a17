package com.belrerel.android.momentum.content.delegates;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.belrerel.android.momentum.content.overlays.OverlayLifecycleDelegate;
import com.belrerel.android.momentum.content.overlays.web.WebOverlayView;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.folioview.controller.WindowLocation;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

/**
 * Posts load and unload calls to the ui thread, removing any pending ones first so that only one is queued at any
 * given time.
 *
 */
public class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate
{
    private final int _autoStartDelay;
    /**
     * Together these choose how loading starts. Auto start with delay 0 loads on NEAR and IN_VIEW.
     * Any other combination only marks the content FULL in view, and loading waits for
     * onAutoStart, which loads only when autoStart is set.
     */
    private final boolean _shouldAutoStart;

    private final WebOverlayView _webOverlayView;
    private final Object _loadContentLock = new Object();

    private Runnable _loadRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            _webOverlayView.loadContent();
        }
    };

    private Runnable _unloadRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            _webOverlayView.unloadContent();
        }
    };

    /**
     * Instantiates a new WebOverlayLifecycleDelegate
     *
     * @param webViewOverlay
     *         the associated view
     * @param autoStart
     *         Flag indicating if the content should auto start if the
     *         parent folio is set to auto start media.
     * @param autoStartDelay
     *         Delay used for auto starting content if the folio auto
     *         starts media.
     * @param executor
     *         the executor
     * @param activityLifecycleService
     *         the activity lifecycle service
     * @param signalFactory
     *         the signal factory
     */
    WebOverlayLifecycleDelegate(WebOverlayView webViewOverlay,
                                boolean autoStart,
                                int autoStartDelay,
                                Executor executor,
                                ActivityLifecycleService activityLifecycleService,
                                SignalFactory signalFactory)
    {
        super(webViewOverlay, autoStart, autoStartDelay, executor, activityLifecycleService, signalFactory);
        _webOverlayView = webViewOverlay;

        _autoStartDelay = autoStartDelay;
        _shouldAutoStart = autoStart;
    }

    @Override
    public void onAutoStart()
    {
        super.onAutoStart();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onAutoStart()");

        if (_shouldAutoStart)
        {
            // The start is tracked as automatic before the load is posted, and only for content
            // that auto starts.
            _webOverlayView.getTracker().trackStart(true);

            loadContent();
        }
    }

    @Override
    protected boolean canAutoStart()
    {
        // Auto start needs IN_VIEW, focus, and no blocker except this overlay's own view. For
        // example, a single foreign blocker, or the own view plus any other, prevents it.
        return _state == LifecycleState.IN_VIEW &&
               _isFocused &&
               (_visibilityBlockers.isEmpty() ||
                (_visibilityBlockers.size() == 1 && _visibilityBlockers.contains(_webOverlayView)));
    }

    @Override
    public void onInView()
    {
        super.onInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");

        // Immediate auto start loads here. Delayed or manual content is marked FULL without
        // loading.
        if (_shouldAutoStart == false || _autoStartDelay != 0)
        {
            setReadyState(ReadyState.FULL);
        }
        else
        {
            loadContent();
        }
    }

    @Override
    public void onNear(int position, WindowLocation location)
    {
        // Captured before super overwrites _state.
        LifecycleState lastState = _state;
        super.onNear(position, location);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");

        // If the view is being moved out of the IN_VIEW position,
        // hide the keyboard and clear focus.
        if (lastState.ordinal() > LifecycleState.NEAR.ordinal())
        {
            // Arriving from FAR or OUTSIDE leaves the keyboard and focus untouched.
            InputMethodManager inputManager = (InputMethodManager) _webOverlayView.getContext()
                                                                                  .getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(_webOverlayView.getWindowToken(), 0);
            _webOverlayView.clearFocus();
        }

        if (_shouldAutoStart && _autoStartDelay == 0)
        {
            // Near content loads ahead of time only for immediate auto start. Other content is not
            // loaded here.
            loadContent();
        }
    }

    @Override
    public void onOutside()
    {
        LifecycleState lastState = _state;
        super.onOutside();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");

        if (lastState.ordinal() > LifecycleState.OUTSIDE.ordinal())
        {
            // Unloads only when arriving from FAR, NEAR or IN_VIEW. A repeated onOutside, or one
            // following EXIT_FAR, posts nothing.
            unloadContent();
        }

        // Auto start is reset on every onOutside, whether or not anything was unloaded.
        resetAutoStart();
    }

    @Override
    public void onExitFar()
    {
        super.onExitFar();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");

        // Unlike onOutside, this unloads regardless of the previous state.
        unloadContent();
        resetAutoStart();
    }

    @Override
    public void onUnfocus()
    {
        super.onUnfocus();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");

        /*
         * Keep immediately auto started content loaded while in range and force a reload on the next load;
         * otherwise unload it.
         */
        if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal() && _shouldAutoStart && _autoStartDelay == 0)
        {
            _webOverlayView.forceNextReload();
        }
        else
        {
            // This branch covers out-of-range content and all delayed or manual content, even
            // while it is still in view.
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
        // Same exclusive posting as the HTML delegate: remove both pending runnables, then post
        // one, so the last call wins.
        synchronized (_loadContentLock)
        {
            removeSupercededCallbacks();
            _webOverlayView.post(runnable);
        }
    }

    private void removeSupercededCallbacks()
    {
        _webOverlayView.removeCallbacks(_unloadRunnable);
        _webOverlayView.removeCallbacks(_loadRunnable);
    }
}
