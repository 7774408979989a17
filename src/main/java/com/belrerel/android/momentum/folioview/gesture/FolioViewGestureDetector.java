package com.belrerel.android.momentum.folioview.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Single detector that sends each event to a scale detector first and to the base GestureDetector
 * only when no two-pointer scale is under way.
 */
@Singleton
public class FolioViewGestureDetector extends GestureDetector {

    private FolioViewScaleGestureDetector _scaleGestureDetector;

    private FolioViewGestureListener _gestureListener;

    private boolean _dpsHandlingPointer = false;

    // Whether a two-pointer scale gesture is in progress, or ended less than 100 ms ago
    private boolean _isScaling = false;
    // Clears _isScaling; posted with a delay when the gesture ends so the scale state
    //  outlives the final up event
    private Runnable _resetIsScaling = new Runnable() {
        @Override
        public void run() {
            _isScaling = false;
        }
    };

    // Shared so that a pending _resetIsScaling can be removed again
    private final Handler _handler = new Handler(Looper.getMainLooper());

    @Inject
    public FolioViewGestureDetector(Context context, FolioViewGestureListener gestureListener) {
        super(context, gestureListener);
        if (gestureListener == null) {
            throw new IllegalArgumentException("Listener must not be null.");
        }
        // Long press is off, so holding a finger still never raises a long-press callback.
        setIsLongpressEnabled(false);
        _gestureListener = gestureListener;
        _scaleGestureDetector = new FolioViewScaleGestureDetector(context, gestureListener);
    }

    public boolean onTouchEvent(MotionEvent motionEvent) {
        boolean handled = false;
        // pass the event to the scale gesture detector first.
        _scaleGestureDetector.onTouchEvent(motionEvent);

        // if the scale gesture detector is in progress, don't pass the event along to the
        //  gesture detector, to prevent unwanted tap events
        if (_scaleGestureDetector.isInProgress() && motionEvent.getPointerCount() == 2) {
            _isScaling = true;
            handled = true;
        } else {
            // pass the event along to the gesture detector
            handled = super.onTouchEvent(motionEvent);
        }

        final int action = motionEvent.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                _dpsHandlingPointer = true;
                // A new gesture starts unscaled, and dropping the pending reset keeps it from
                // firing mid-gesture.
                _isScaling = false;
                _handler.removeCallbacks(_resetIsScaling);
                break;

            case MotionEvent.ACTION_UP:
                // onUp is called here on every up, even after a scale, and its result is OR'd in.
                handled |= _gestureListener.onUp(motionEvent);
                _dpsHandlingPointer = false;

                // Keeps isScaling() true for 100 ms after the last finger lifts.
                _handler.postDelayed(_resetIsScaling, 100);
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancel ends the gesture too, so the same 100 ms reset is scheduled.
                _dpsHandlingPointer = false;
                _handler.postDelayed(_resetIsScaling, 100);
                break;
        }
        return handled;
    }

    /**
     * True from a down until its up or cancel, unless changed through the setter.
     */
    public boolean isDpsHandlingPointer() {
        return _dpsHandlingPointer;
    }

    public void setDpsHandlingPointer(boolean dpsHandlingPointer) {
        this._dpsHandlingPointer = dpsHandlingPointer;
    }

    public boolean isScaling() {
        return _isScaling;
    }
}
