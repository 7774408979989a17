/*
 * Decides, from touch events reported by page scripts, whether a gesture belongs to the web view
 * or to the central FolioViewGestureDetector, and records the choice with setGestureTarget. A
 * touchmove claims the gesture for the web view when the page consumed it or the content can
 * scroll that way. Otherwise, if the target is still undecided, the stored down event and a
 * synthetic move go to the central detector and the web view gets a cancel. On touchend,
 * touchcancel or touchleave, the central detector receives either a cancelled up or the stored
 * down and up replayed. Event handling is posted to the main looper.
 */
package com.belrerel.android.momentum.webview;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.folioview.gesture.FolioViewGestureDetector;

import javax.inject.Inject;

/**
 * Routes touch events reported from Javascript either to the web view or to
 * the central viewer gesture detector.
 */
public class JavascriptEventToViewerGesture implements JavascriptEventHandler {
    /**
     * Injected in the constructor; it receives every replayed or synthetic event.
     */
    @Inject
    FolioViewGestureDetector _centralGestureDetector;

    private final DpsAbstractWebView _webView;

    /**
     * Javascript event handler.
     * @param webView WebView that is loading data into a DPS viewer.
     */
    public JavascriptEventToViewerGesture(DpsAbstractWebView webView) {
        // Injection runs before the web view is stored, so the detector is ready for the first
        // event.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _webView = webView;
    }

    @Override
    public void onJSEvent(String type, int x, int y, int dx, int dy, final boolean consumed) {
        if ("touchstart".equals(type)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchstart.");
            // Only on API level 15 does a touchstart mark the down as returned on the web view;
            // other levels skip this step.
            if (Build.VERSION.SDK_INT == 15) {
                _webView.setDownReturned(true);
            }
        }

        if ("touchmove".equals(type)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchmove. consumed? %s", consumed);

            // A page that consumed the move, or content that can still scroll in the move's
            // direction, makes the web view the target.
            if (consumed || canScroll(x, y, dx, dy)) {
                DpsLog.d(DpsLogCategory.WEBVIEW, "Setting target to WEBVIEW based on touchmove event from JS.");

                _webView.setGestureTarget(GestureTarget.WEBVIEW);
            }

            // Checked after the block above, so a move that made the target WEBVIEW never reaches
            // the central detector. Only an unconsumed move with no target yet is handed over.
            if (!consumed && _webView.getGestureTarget() == GestureTarget.UNKNOWN) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The stored down is taken before the check below, so it is retrieved even
                        // when the handover is abandoned.
                        MotionEvent down = _webView.retrieveLatestDownEventForConsumption();

                        // If after posting to the UI thread we determine that we should not send
                        // it to myself, then we don't do anything.
                        if (_centralGestureDetector.isDpsHandlingPointer()) {
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Sending move to central");
                            // Marking CENTRAL first stops later touchmove events from posting
                            // another handover, since those require the target to be UNKNOWN.
                            _webView.setGestureTarget(GestureTarget.CENTRAL);

                            // Send down to central detector
                            if (down != null) {
                                // Place the down event at its raw screen location.
                                down.setLocation(down.getRawX(), down.getRawY());

                                DpsLog.d(DpsLogCategory.JS_BRIDGE,
                                        "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                        down.hashCode(), down.getAction(),
                                        down.getX(), down.getY(), down.getRawX(), down.getRawY());

                                // Sent before the synthetic move, so the central detector receives
                                // the gesture in down-then-move order.
                                _centralGestureDetector.onTouchEvent(down);
                                // Okay, done with the MotionEvent now.
                                down.recycle();
                            }

                            // NOT consumed. Send a move to central to pickup.
                            MotionEvent move = MotionEvent.obtain(0, 0,
                                MotionEvent.ACTION_MOVE,
                                _webView.getLatestX(),
                                _webView.getLatestY(),
                                0);

                            DpsLog.d(DpsLogCategory.JS_BRIDGE,
                                    "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                    move.hashCode(), move.getAction(),
                                    move.getX(), move.getY(), move.getRawX(), move.getRawY());

                            _centralGestureDetector.onTouchEvent(move);


                            // Send a cancel to the webview to clear any state.
                            // X, Y, doesn't matter as it isn't going to act on it.
                            MotionEvent cancel = MotionEvent.obtain(move);
                           cancel.setAction(MotionEvent.ACTION_CANCEL);

                            _webView.consumeTouchEvent(cancel);
                            // Both synthetic events are recycled once sent and must not be used
                            // after this point.
                            cancel.recycle();

                            move.recycle();
                        } else {
                            // Reached when the central detector no longer handles the pointer by
                            // the time the post runs. The target is left as it was.
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "WAS going to send move to central, but am too late.");
                        }
                    }
                });
            }
        } else if ("touchend".equals(type) || "touchcancel".equals(type) || "touchleave".equals(type)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchend so resetting. consumed? %s", consumed);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // When the page consumed the event or the web view owned the gesture, the
                    // central detector gets the stored up turned into a cancel, so it ends any
                    // gesture in progress instead of receiving a real up.
                    if (consumed || _webView.getGestureTarget() == GestureTarget.WEBVIEW) {
                        MotionEvent up = _webView.retrieveLatestUpEventForConsumption();

                        if (up != null) {
                            up.setAction(MotionEvent.ACTION_CANCEL);
                            DpsLog.d(DpsLogCategory.JS_BRIDGE,
                                    "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                    up.hashCode(), up.getAction(),
                                    up.getX(), up.getY(), up.getRawX(), up.getRawY());

                            _centralGestureDetector.onTouchEvent(up);
                            up.recycle();
                        }
                    } else {
                        // Replay the latest down followed by the latest up to the central detector.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // This second post queues the replay behind anything already
                                // waiting on the main looper, such as a pending handover from a
                                // touchmove.
                                MotionEvent down = _webView.retrieveLatestDownEventForConsumption();

                                if (down != null) {
                                    _centralGestureDetector.onTouchEvent(down);
                                    down.recycle();
                                }

                                MotionEvent up = _webView.retrieveLatestUpEventForConsumption();

                                if (up != null) {
                                    _centralGestureDetector.onTouchEvent(up);
                                    up.recycle();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public boolean canScroll(int x, int y, int dx, int dy) {
        // dy / dx uses integer division, so the ratio is truncated before Math.abs. For example,
        // dx=3 and dy=2 give 0 (horizontal), dx=2 and dy=3 give 1 (vertical), and dx=0 falls back
        // to Integer.MAX_VALUE, which always counts as vertical.
        float slope = dx != 0 ? Math.abs(dy / dx) : Integer.MAX_VALUE;

        // && binds tighter than ||, so there are two alternatives: a mostly horizontal move needs
        // isOffsetX, x>0 and dx>0, and a mostly vertical one needs isOffsetY, y>0 and dy>0.
        // Example: dx=5 and dy=-12 give slope 2, which is vertical, but dy is negative, so the
        // result is false.
        return slope < 1 && _webView.isOffsetX() && x > 0 && dx > 0 ||
               slope >= 1 && _webView.isOffsetY() && y > 0 && dy > 0;
    }
}
