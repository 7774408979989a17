package com.belrerel.android.momentum.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.content.IContent;
import com.belrerel.android.momentum.content.IScalableContent;
import com.belrerel.android.momentum.content.delegates.IContentLifecycle;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.folioview.FolioActivity;
import com.belrerel.android.momentum.folioview.gesture.FolioViewGestureDetector;
import com.belrerel.android.momentum.folioview.gesture.FolioViewGestureListener;
import com.belrerel.android.momentum.folioview.gesture.HasOnDoubleTapListener;
import com.belrerel.android.momentum.folioview.gesture.HasOnGestureListener;
import com.belrerel.android.momentum.folioview.gesture.OnGestureListener;
import com.belrerel.android.momentum.folioview.gesture.VisibilityOverrider;
import com.belrerel.android.momentum.jsapi.JsApiMediator;
import com.belrerel.android.momentum.jsapi.ReadingApiMediator;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.ActivityLifecycleService;
import com.belrerel.android.momentum.utils.NetworkUtils;
import com.belrerel.android.momentum.utils.UriUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.belrerel.android.momentum.web.DpsWebChromeClient;
import com.belrerel.android.momentum.web.WebViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

/**
 * WebView base for folio content that splits each touch gesture between the page and the central
 * gesture detector used for folio navigation. Injected fields are filled in the constructor before
 * initViews runs, so subclasses can rely on them from then on.
 */
@SuppressLint("SetJavaScriptEnabled")
public abstract class DpsAbstractWebView extends WebView implements IContent, IScalableContent, HasOnDoubleTapListener, HasOnGestureListener, VisibilityOverrider {

    protected final ActivityLifecycleService _activityLifecycleService;

    @Inject protected SignalFactory _signalFactory;

    protected DpsWebViewGestureListener _localGestureListener = null;
    @Inject protected FolioViewGestureDetector _centralGestureDetector;
    @Inject protected FolioViewGestureListener _centralGestureListener;
    @Inject protected BackgroundExecutor _backgroundExecutor;
    @Inject protected NetworkUtils _networkUtils;
    @Inject
    WebViewUtils _webViewUtils;

    protected boolean _scaleContentToFit = true;
    protected boolean _useTransparentBackground = false;
    protected boolean _userInteractionEnabled = true;
    protected IContentLifecycle _lifecycleDelegate = null;
    protected Uri _uri = null;
    protected AtomicReference<String> _namedAnchor = new AtomicReference<String>(null);
    protected boolean _hasLoaded = false;
    protected boolean _loadCompleted = false;

    public DpsAbstractWebView(final Context context, String baseDir, final ActivityLifecycleService activityLifecycleService) {

        super(context);

        final MainApplication application = (MainApplication)context.getApplicationContext();
        // Injection has to come before initViews, which uses _webViewUtils.
        application.getApplicationGraph().inject(this);

        _activityLifecycleService = activityLifecycleService;

        initViews(baseDir);

        // Created after initViews, so getOnGestureListener returns null if it is called while the
        // views are being set up.
        _localGestureListener = new DpsWebViewGestureListener(this);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo info) {
        // Force a view reset when the keyboard pops up in a hardware accelerated webview on KitKat+ devices
        if ((Build.VERSION.SDK_INT >= 19) && (IContentLifecycle.LifecycleState.IN_VIEW == _lifecycleDelegate.getLifecycleState())) {
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                if (imm.isAcceptingText()) {
                    DpsLog.w(DpsLogCategory.WEBVIEW, "Now toggling hardware acceleration in webview with URI: %s.", _uri);
                    // Switching to software and back to hardware forces the layer to be rebuilt.
                    setLayerType(LAYER_TYPE_SOFTWARE, null);
                    setLayerType(LAYER_TYPE_HARDWARE, null);
                }
            }
        }
        return super.onCreateInputConnection(info);
    }

    /*
       Listens in to user touch events and decides whether they go to the webview (and its JS)
       or to the central gesture detector used for folio navigation.

       On ICS (API 15), events that JS has not answered yet are cached. Once too many events go
       unanswered, the swipe so far is evaluated and either kept in the webview or replayed to
       the central gesture detector.
    */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Reports the current scroll position with old equal to new, so onScrollChanged overrides
        // see the position at the start of each touch.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            onScrollChanged(getScrollX(), getScrollY(),getScrollX(),getScrollY());
        }

        // Until onPageFinished sets _loadCompleted, every touch is refused and left to the parent.
        if (_userInteractionEnabled && _loadCompleted) {
            final int action = ev.getActionMasked();

            // Sometimes we don't get an UP event as the last event that the view receives. In this situation, we need to make 
            // sure the next DOWN event is given to the central view.
            if (_centralGestureDetector.isDpsHandlingPointer() && action == MotionEvent.ACTION_DOWN) {
                // The detector still thinks a pointer is down because no UP arrived, so this DOWN
                // is left to the parent.
                return false;
            }

            // Respond to a second finger going down first: multitouch always goes to the webview.
            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                setGestureTarget(GestureTarget.WEBVIEW);

                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    // Create a cancel event for the pre-existing ACTION_DOWN
                    MotionEvent cancelEvent = MotionEvent.obtain(_latestDownEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);

                    // Redispatch our prior DOWN event shipped to JS.
                    super.onTouchEvent(cancelEvent);
                    super.onTouchEvent(_latestDownEvent);
                }
            }

            final int[] location = new int[2];
            getLocationOnScreen(location);

            if (action == MotionEvent.ACTION_DOWN) {
                // Set on DOWN and cleared on UP or CANCEL; the check above depends on this
                // pairing.
                _centralGestureDetector.setDpsHandlingPointer(true);

                resetGestureState(ev, location);

            } else if (action == MotionEvent.ACTION_UP) {
                _centralGestureDetector.setDpsHandlingPointer(false);

                // A copy is kept because the framework may recycle the event after dispatch.
                // resetGestureState recycles it on the next DOWN.
                setLatestUpEvent(MotionEvent.obtain(ev));

            } else if(action == MotionEvent.ACTION_CANCEL) {
                _centralGestureDetector.setDpsHandlingPointer(false);
            }

            // On ICS we evaluate the swipe so far and decide whether the webview can scroll in that direction.
            // If it can't, the cached events are sent over to central.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && getGestureTarget() == GestureTarget.UNKNOWN) {

                // The counter and the cache are filled together and cleared together, so here the
                // cache holds at least four events and get(0) is valid.
                if (_numUnansweredEvents > 3) {
                    DpsLog.w(DpsLogCategory.WEBVIEW, "Too many unanswered events so cutting our losses to allow folio navigation.");

                    // First position minus last, so a finger moving left gives a positive value.
                    // For example, x going from 300 to 180 gives dX = 120, which is checked as
                    // scrolling right.
                    int scaledDiffScrollX = Math.round(_motionEventCache.get(0).getX() - _motionEventCache.get(_motionEventCache.size() - 1).getX());
                    int scaledDiffScrollY = Math.round(_motionEventCache.get(0).getY() - _motionEventCache.get(_motionEventCache.size() - 1).getY());

                    if (canWebViewScroll(scaledDiffScrollX, scaledDiffScrollY)) {
                        setGestureTarget(GestureTarget.WEBVIEW);
                    } else {
                        // Change gesture target to central
                        setGestureTarget(GestureTarget.CENTRAL);

                        // Send the cached events to central
                        for (MotionEvent motionEvent : _motionEventCache) {
                            DpsLog.d(DpsLogCategory.WEBVIEW, "SENDING TO CENTRAL FROM CACHE Action=%d [%f, %f].", action, motionEvent.getRawX(), motionEvent.getRawY());
                            _centralGestureDetector.onTouchEvent(motionEvent);
                        }

                        // Lastly, send a cancel event to the webview
                        if (null != _latestDownEvent) {
                            MotionEvent cancelEvent = MotionEvent.obtain(_latestDownEvent);
                            cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                            // Cancels the touch the webview started with the cached DOWN, since
                            // central now owns the gesture.
                            consumeTouchEvent(cancelEvent);
                        }
                    }
                } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    // If JS doesn't answer shortly after the UP, replay the cached events to central.
                    postDelayed(_replayToCentral, 100);
                }

                // Cache the android event if JS hasn't responded yet.
                if (!_downReturned) {
                    // Copies are cached because the originals may be recycled after dispatch.
                    _numUnansweredEvents++;
                    _motionEventCache.add(MotionEvent.obtain(ev));
                }
            }

            // Raw screen coordinates, exposed through getLatestX and getLatestY.
            _latestX = ev.getRawX();
            _latestY = ev.getRawY();

            DpsLog.d(DpsLogCategory.WEBVIEW, "ABOUT TO SEND Action=%d [%f, %f] TO GT=%s", action, ev.getRawX(), ev.getRawY(), _gestureTarget);

            // Let's now route the event, according to the logic above!
            routeEvent(ev);

            // While interaction is enabled every event is consumed, including those routed to
            // central.
            return true;
        }

        DpsLog.d(DpsLogCategory.WEBVIEW, "Refusing touch event. userInteractionEnabled? %s, loadCompleted? %s", _userInteractionEnabled, _loadCompleted);

        return false;
    }

    /*
     * Overrides from the IContent interface
     */
    public OnGestureListener getOnGestureListener() {
        return _localGestureListener;
    }

    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _localGestureListener;
    }

    public View getView() {
        return this;
    }

    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    /*
        Only the layer types HARDWARE and SOFTWARE are supported.
     */
    public boolean setLayerType(int layerType) {
        // Returns false for any other type, such as LAYER_TYPE_NONE, and leaves the layer
        // unchanged.
        boolean success = false;

        switch (layerType) {
            case View.LAYER_TYPE_HARDWARE:
            case View.LAYER_TYPE_SOFTWARE:
                super.setLayerType(layerType, null);
                success = true;
                break;
            default:
                break;
        }

        return success;
    }

    public int getMemoryEstimate(IContentLifecycle.LifecycleState forLifecycleState) {
        // Reports 0 for every lifecycle state.
        return 0;
    }

    /*
     * Overrides from the VisibilityOverrider interface
     */
    public boolean actingVisible() {
        return true;
    }

    // On ICS (API 15), hardware acceleration is turned off while the content is being scaled.
    public void setScalingFactor(final float newScalingFactor, final float oldScalingFactor, Rect focus, boolean isCentered) {

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // Equal factors never switch the layer. Hardware acceleration is not turned back on
            // here.
            if (Float.compare(newScalingFactor, oldScalingFactor) != 0 && getLayerType() != LAYER_TYPE_SOFTWARE) {
                DpsLog.i(DpsLogCategory.WEBVIEW, "Now scaling on ICS, so turning off hardware acceleration");
                setLayerType(LAYER_TYPE_SOFTWARE, null);
            }
        }
    }

    /**
     * Define override settings that differ from webview defaults
     */
    @SuppressLint("NewApi")
    void initViews(String baseDir) {

        // Runs first, so the settings below take effect over any it sets for the same options.
        _webViewUtils.applyViewerConfig(this);

        // These setters exist only from API 16. A page loaded from a file URL may read other file
        // URLs, but not content from other origins.
        if (Build.VERSION.SDK_INT >= 16) {
            getSettings().setAllowUniversalAccessFromFileURLs(false);
            getSettings().setAllowFileAccessFromFileURLs(true);
        }

        DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now adding js interface");
        // Page scripts reach this object under this name, so the name must match what they call.
        addJavascriptInterface(new DpsWebViewJavascriptInterface(new JavascriptEventToViewerGesture(this), baseDir), "_adobedps_native_overlay");

        setWebViewClient(new DpsWebViewClient());

        setWebChromeClient(new DpsWebChromeClient());
    }

    /**
     * Requires _lifecycleDelegate to be set.
     */
    void makeVisible() {
        // Take the visibility block off us once the web content arrives
        _lifecycleDelegate.removeVisibilityBlocker(this);

        onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
    }

    // Returns true if this call started a load, false if the content had already been loaded
    public boolean loadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "loadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);

        // Captured before the transparent-background switch so it can be restored at the end on
        // API 19+. On ICS the software layer stays in place.
        final int layerType = getLayerType();

        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);

        boolean firstLoad;
        if (!_hasLoaded) {
            if (_scaleContentToFit) {
                getSettings().setLoadWithOverviewMode(true);
                getSettings().setUseWideViewPort(true);
            }

            if (_useTransparentBackground) {
                // A color of 0 is fully transparent in ARGB.
                setBackgroundColor(0);
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    setLayerType(LAYER_TYPE_SOFTWARE, null);
                } else if (Build.VERSION.SDK_INT >= 19) {
                    setLayerType(LAYER_TYPE_SOFTWARE, null);
                }
            }

            // If the URI can't be resolved, nothing is loaded and _hasLoaded stays false, so the
            // next call tries again.
            if (UriUtils.isResolvableUri(_uri, _networkUtils)) {
                // Append the pending named anchor, if any, as the fragment
                Uri.Builder builder = _uri.buildUpon();
                // getAndSet consumes the pending anchor, so it applies to one load only.
                builder.encodedFragment(_namedAnchor.getAndSet(null));
                String url = builder.build().toString();
                DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", url);
                loadUrl(url);
                _hasLoaded = true;
            }

            // Registered on the first load and removed in unloadContent, so pause and resume
            // follow the content's loaded lifetime.
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
            _activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
            firstLoad = true;
        } else {
            firstLoad = false;
        }

        // Runs on every call, including when the content was already loaded.
        makeVisible();
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);

        // Restore the layer type that was in place before loading
        if (Build.VERSION.SDK_INT >= 19) {
            setLayerType(layerType, null);
        }

        return firstLoad;
    }

    public void forceNextReload() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "forceNextReload(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);
        // The next loadContent goes through the full first-load path again.
        _hasLoaded = false;
    }

    public void unloadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "unloadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);

        // Blocks visibility before blanking the page, so the blank page is not shown.
        _lifecycleDelegate.addVisibilityBlocker(this);
        loadUrl("about:blank");
        _hasLoaded = false;
        // Touches are refused again until the next onPageFinished.
        _loadCompleted = false;
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);

        _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
        _activityLifecycleService.getActivityResumedSignal().remove(_activityResumedHandler);
    }

    /**
     * _hasLoaded becomes true when loadUrl is issued; this becomes true only when the page reports
     * it has finished.
     */
    public void onPageFinished() {
        // this is NOT the same as _hasLoaded
        _loadCompleted = true;
    }

    /**
     * The caller takes ownership of the event. The field is cleared, so resetGestureState won't
     * recycle it.
     */
    public MotionEvent retrieveLatestDownEventForConsumption() {
        MotionEvent event = getLatestDownEvent();
        setLatestDownEvent(null);

        return event;
    }

    public MotionEvent retrieveLatestUpEventForConsumption() {
        MotionEvent event = getLatestUpEvent();
        setLatestUpEvent(null);

        return event;
    }

    public float getLatestX() {
        return _latestX;
    }

    public float getLatestY() {
        return _latestY;
    }

    // Set once JS has answered the current gesture
    private volatile boolean _downReturned;

    /**
     * Volatile because the flag is read both here and in the posted replay.
     */
    public void setDownReturned(boolean newDownReturned) {
        _downReturned = newDownReturned;

        // JS has answered, so the pending replay to central is no longer needed.
        removeCallbacks(_replayToCentral);
    }

    public void consumeTouchEvent(MotionEvent event) {

        // A null event is logged and dropped.
        if (event != null) {
            super.onTouchEvent(event);
        } else {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Attempted to send a null MotionEvent.");
        }
    }

    public boolean isOffsetX() {
        // True only when the page is scrolled past its left edge.
        return getScrollX() > 0 ? true : false;
    }

    public boolean isOffsetY() {
        return getScrollY() > 0 ? true : false;
    }

    public boolean isUserInteractionEnabled() {
        return _userInteractionEnabled;
    }

    public GestureTarget getGestureTarget() {
        return _gestureTarget;
    }

    // Touch targeting state for the webview
    protected GestureTarget _gestureTarget = GestureTarget.UNKNOWN;
    protected boolean _hasSentDownToWebView = false;

    public void setGestureTarget(GestureTarget gestureTarget) {
        this._gestureTarget = gestureTarget;
    }

    public MotionEvent getLatestDownEvent() {
        return _latestDownEvent;
    }

    public int getVerticalScrollExtent() {
        return computeVerticalScrollExtent();
    }

    public int getVerticalScrollOffset() {
        return computeVerticalScrollOffset();
    }

    public int getVerticalScrollRange() {
        return computeVerticalScrollRange();
    }

    public int getHorizontalScrollExtent() {
        return computeHorizontalScrollExtent();
    }

    public int getHorizontalScrollOffset() {
        return computeHorizontalScrollOffset();
    }

    public int getHorizontalScrollRange() {
        return computeHorizontalScrollRange();
    }

    private MotionEvent _latestDownEvent = null;
    private MotionEvent _latestUpEvent = null;
    private float _latestX;
    private float _latestY;


    private List<MotionEvent> _motionEventCache = new ArrayList<MotionEvent>();
    private int _numUnansweredEvents = 0;


    private final GestureMotionState _gestureMotionState = new GestureMotionState();

    private final int[] _viewLocation = new int[2];

    /**
     * Tracks the view's horizontal screen position while central moves it. offsetXPos is the
     * position at the start of the gesture.
     */
    private class GestureMotionState {
        public int offsetXPos = 0;
        public int prevXPos = 0;
        public Direction direction = Direction.NONE;

        public void reset() {
            // Make sure we reset prevXpos and offsetXPos
            DpsAbstractWebView.this.getLocationOnScreen(_viewLocation);
            DpsAbstractWebView.this._gestureMotionState.offsetXPos = _viewLocation[0];
            DpsAbstractWebView.this._gestureMotionState.prevXPos = _viewLocation[0];
            direction = Direction.NONE;
        }
    }

    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity) {
                // Only pause and resume of FolioActivity reach the WebView's onPause and onResume.
                onResume();
            }
        }
    };
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity) {
                onPause();
            }
        }
    };

    private Runnable _replayToCentral = new Runnable() {
        public void run() {
            // Checked again when the runnable runs, because JS may have answered during the 100 ms
            // delay.
            if (!_downReturned) {
                for (MotionEvent motionEvent : _motionEventCache) {
                    DpsLog.w(DpsLogCategory.WEBVIEW, "JavaScript is unable to process events, so now replaying events to viewer.");
                    _centralGestureDetector.onTouchEvent(motionEvent);
                }
            }
        }
    };

    private enum Direction {
        NONE,
        LEFT,
        RIGHT
    }

    private MotionEvent getLatestUpEvent() {
        return _latestUpEvent;
    }

    private void setLatestUpEvent(MotionEvent latestUpEvent) {
        this._latestUpEvent = latestUpEvent;
    }

    private void setLatestDownEvent(MotionEvent newLatestDownEvent) {
        this._latestDownEvent = newLatestDownEvent;
    }

    /**
     * Determines where the event should go: to the WebView hierarchy or the central gesture framework.
     *
     * @param ev A MotionEvent within the view
     */
    private void routeEvent(MotionEvent ev) {
        // Both WEBVIEW and UNKNOWN go straight to the webview.
        if (_gestureTarget == GestureTarget.CENTRAL) {
            // While central moves the view, hand the gesture back to the webview once the view
            // is back at its original position and the webview can still scroll that way.

            if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {

                // Get the value of the x location
                getLocationOnScreen(_viewLocation);

                // Only the current direction is taken into account.
                if (_viewLocation[0] < _gestureMotionState.prevXPos) {
                    _gestureMotionState.direction = Direction.LEFT;
                } else if (_viewLocation[0] > _gestureMotionState.prevXPos) {
                    _gestureMotionState.direction = Direction.RIGHT;
                }

                // Are we heading left and have we just passed the original position?
                if (_gestureMotionState.direction == Direction.LEFT && _gestureMotionState.prevXPos > _gestureMotionState.offsetXPos && _viewLocation[0] <= _gestureMotionState.offsetXPos) {
                    // Do we have any space available on the right of the webview?
                    if (willWebViewScroll(_gestureMotionState)) {

                        // Send this guy to JS and let JS deal with it
                        setGestureTarget(GestureTarget.WEBVIEW);
                    }
                }
                // Are we heading right and have we just passed the original position?
                else if (_gestureMotionState.direction == Direction.RIGHT && _gestureMotionState.prevXPos < _gestureMotionState.offsetXPos && _viewLocation[0] >= _gestureMotionState.offsetXPos) {
                    // Do we have any space available on the left of the webview?
                    if (willWebViewScroll(_gestureMotionState)) {

                        // Send this guy to JS and let JS deal with it
                        setGestureTarget(GestureTarget.WEBVIEW);
                    }
                }

                // Updated on every MOVE so direction reflects only the latest step.
                _gestureMotionState.prevXPos = _viewLocation[0];
            }

            if (_gestureTarget == GestureTarget.CENTRAL) {

                // The event's location is changed in place, so the webview later receives screen
                // coordinates for this event.
                sendToCentral(ev);

                // The webview also gets the end of the gesture so that it doesn't stay in a touched state.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    super.onTouchEvent(ev);
                }
            } else {
                super.onTouchEvent(ev);
            }
        } else {
            super.onTouchEvent(ev);
        }
    }

    private void sendToCentral(MotionEvent ev) {
        // Use screen coordinates for the central gesture detector
        ev.setLocation(ev.getRawX(), ev.getRawY());

        _centralGestureDetector.onTouchEvent(ev);
    }

    private boolean canWebViewScroll(int dX, int dY) {

        // A slope of exactly 1 counts as horizontal. When dX and dY are both 0 the slope stays 1
        // and the method returns false, so a motionless gesture goes to central.
        float slope = 1;

        if (dX != 0) {
            slope = Math.abs(dY / (float) dX);
        } else if (dY != 0) { // If dX = 0, we have a line straight up and down. Specify a valid slope.
            slope = Float.MAX_VALUE;
        }

        if (slope > 1) {
            // Mostly vertical movement.
            int vScrollOffset = getVerticalScrollOffset();
            // dY < 0 means the finger moved down, which scrolls the content up.
            if (dY < 0) {
                // Finger is going down, scrolling up
                if (vScrollOffset > 0) {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger DOWN / scrolling UP. Returning true since vScrollOffset =%d.", vScrollOffset);
                    return true;
                }

            } else if (dY > 0) {  // For being extra explicit.
                // Finger is going up, scrolling down
                int vScrollExtent = getVerticalScrollExtent();
                int vScrollRange = getVerticalScrollRange();

                // all these should be in the same units
                if (vScrollExtent + vScrollOffset < vScrollRange) {

                    // For example, an extent of 800 at offset 1000 in a range of 2400 leaves 600
                    // to scroll.
                    int availableY = vScrollRange - (vScrollExtent + vScrollOffset);

                    if (availableY > 0) {
                        DpsLog.d(DpsLogCategory.WEBVIEW, "Finger UP / scrolling DOWN. Returning true since availableY =%d.", availableY);
                        return true;
                    }
                }
            } else {
                DpsLog.e(DpsLogCategory.WEBVIEW, "WebOverlayView is being asked to move in a y direction, because slope is > 1 [%f], yet dY=0.", slope);
            }
        } else {
            // Mostly horizontal movement.
            int hScrollOffset = getHorizontalScrollOffset();
            if (dX < 0) {
                // Finger moved RIGHT. Let's see if we have any space to the left...
                if (hScrollOffset > 0) {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger RIGHT / scrolling LEFT. Returning true since hScrollOffset =%d.", hScrollOffset);
                    return true;

                }
            } else if (dX > 0) {  // For being extra explicit.
                // Finger is going LEFT, scrolling RIGHT
                int hScrollExtent = getHorizontalScrollExtent();
                int hScrollRange = getHorizontalScrollRange();

                // all these should be in the same units
                if (hScrollExtent + hScrollOffset < hScrollRange) {

                    int availableX = hScrollRange - (hScrollExtent + hScrollOffset);
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger LEFT / scrolling RIGHT. Returning true since availableX =%d.", availableX);
                    return true;
                }
            } else {
                DpsLog.e(DpsLogCategory.WEBVIEW, "WebOverlayView is being asked to move in an x direction, because slope is < 1 [%f], yet dX=0.", slope);
            }
        }

        return false;
    }

    private void resetGestureState(MotionEvent ev, int[] location) {
        MotionEvent releaseEvent = getLatestUpEvent();
        setLatestUpEvent(null);
        if (null != releaseEvent) {
            releaseEvent.recycle();
        }

        MotionEvent oldEvent = getLatestDownEvent();
        setLatestDownEvent(MotionEvent.obtain(ev));

        if (null != oldEvent) {
            oldEvent.recycle();
        }

        onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());

        // Reset the gesture target
        _hasSentDownToWebView = false;
        // UNKNOWN sends events to the webview until the ICS evaluation or routeEvent picks another
        // target.
        setGestureTarget(GestureTarget.UNKNOWN);

        // It's a brand new event, set downreturned to false.
        _downReturned = false;
        _numUnansweredEvents = 0;

        // Clear out the event cache
        _motionEventCache.clear();

        _gestureMotionState.reset();
    }

    private boolean willWebViewScroll(GestureMotionState gestureMotionState) {

        boolean webViewWillScroll = false;

        // For example, with width 1080, scrollX 0 and range 2160, a LEFT move scrolls, and a RIGHT
        // move does not because scrollX is 0.
        int webviewScrollRange = computeHorizontalScrollRange();

        int _wMeas = getWidth();

        // Get the offset
        int _hScrollOffset = getScrollX();

        if (gestureMotionState.direction == Direction.LEFT) {
            if (_wMeas + _hScrollOffset != webviewScrollRange) {
                // Not yet at the right edge
                webViewWillScroll = true;
            }
        } else if (gestureMotionState.direction == Direction.RIGHT) {
            if (_hScrollOffset != 0) {
                // Not yet at the left edge
                webViewWillScroll = true;
            }
        }

        return webViewWillScroll;
    }

    /**
     * Both mediators use the same bridge name, so page scripts call the same name whichever one is
     * bound. The WebView exposes injected objects only from the next page load.
     */
    protected void setReadingApiEnabled(boolean enabled) {
        if (enabled) {
            // Switch to swipe API
            addJavascriptInterface(new ReadingApiMediator(this), "_adobedps_native_bridge");
        } else {
            // Switch to JSApi
            addJavascriptInterface(new JsApiMediator(this), "_adobedps_native_bridge");
        }
    }

}
