/*
 * A pressable image button that shows an overlay's normal and pressed artwork and reports taps to
 * bindings and analytics. Its lifecycle delegate starts async rendering of both state bitmaps when
 * the view comes near or into view. It releases them when the view moves far or outside. Once
 * every present asset has a bitmap, it installs a state-dependent drawable. Gesture callbacks
 * drive the pressed state and send a CLICK event through the event signal, and match bindings can
 * hold the button pressed. The pressed state is saved to and restored from the overlay data store.
 */
package com.belrerel.android.momentum.content.overlays;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.belrerel.android.momentum.analytics.overlays.ITrackableOverlay;
import com.belrerel.android.momentum.analytics.overlays.OverlayStartTracker;
import com.belrerel.android.momentum.analytics.overlays.OverlayTracker;
import com.belrerel.android.momentum.content.AbstractRenderer;
import com.belrerel.android.momentum.content.IContent;
import com.belrerel.android.momentum.content.RendererFactory;
import com.belrerel.android.momentum.content.delegates.ContentLifecycleDelegate;
import com.belrerel.android.momentum.content.delegates.IContentLifecycle;
import com.belrerel.android.momentum.content.overlays.binding.IBindableOverlayView;
import com.belrerel.android.momentum.content.overlays.binding.OverlayBindingActionService;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.Asset;
import com.belrerel.android.momentum.foliomodel.ButtonOverlay;
import com.belrerel.android.momentum.foliomodel.IOverlayBinding;
import com.belrerel.android.momentum.foliomodel.MatchOverlayBinding;
import com.belrerel.android.momentum.foliomodel.OnEventOverlayBinding;
import com.belrerel.android.momentum.foliomodel.parser.OverlayType;
import com.belrerel.android.momentum.folioview.controller.WindowLocation;
import com.belrerel.android.momentum.folioview.gesture.HasOnDoubleTapListener;
import com.belrerel.android.momentum.folioview.gesture.HasOnGestureListener;
import com.belrerel.android.momentum.folioview.gesture.OnGestureListener;
import com.belrerel.android.momentum.image.RefCountedBitmap;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.Orientation;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.BitmapUtils;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Iterator;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Touch input arrives through the listeners returned by getOnGestureListener,
 * getOnDoubleTapListener and the scale callbacks, not through onTouchEvent.
 */
public class ButtonOverlayView extends ImageButton implements ScaleGestureDetector.OnScaleGestureListener,
                                                              ITrackableOverlay,
                                                              IContent,
                                                              IBindableOverlayView,
                                                              HasOnDoubleTapListener,
                                                              HasOnGestureListener {

    private final OverlayBindingActionService _bindingService;
    private final RendererFactory _rendererFactory;
    private final SignalFactory _signalFactory;
    private final ThreadUtils _threadUtils;
    private final OverlayTracker _tracker;

    private SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
    private SignalFactory.SignalImpl<Event> _eventSignal;

    private final Article _article;
    private final ButtonOverlay _overlay;
    private Orientation _orientation;
    /**
     * True when any binding is a MatchOverlayBinding; such buttons stay pressed after release
     * until a match clears them.
     */
    private final boolean _hasMatchBinding;

    private final Asset _upStateAsset;
    private final Asset _downStateAsset;

    private ContentLifecycleDelegate _lifecycleDelegate;

    private OnGestureListener.SimpleOnGestureListener _gestureListener = null;

    /**
     * Pressed state captured at onDown, so a gesture that turns out to be a scroll, scale or
     * double tap can put the button back as it was.
     */
    private boolean _isPressedBeforeOnDown = false;

    // These reference counted bitmaps hold the rendered bitmaps so that their memory can be freed
    // once onFar is called. These bitmaps will be nulled once onFar is called.
    private AbstractRenderer _upStateRenderer = null;
    /**
     * Pending render for the up state; non-null means a render was started, which stops loadAssets
     * from starting a second one.
     */
    private ListenableFuture<RefCountedBitmap> _upStateFuture = null;
    private RefCountedBitmap _upStateBitmap = null;

    private AbstractRenderer _downStateRenderer = null;
    private ListenableFuture<RefCountedBitmap> _downStateFuture = null;
    private RefCountedBitmap _downStateBitmap = null;

    /**
     * Set when both bitmaps arrive while the view has no handler to post to; onAttachedToWindow
     * then builds the drawable.
     */
    private AtomicBoolean _updateDrawableOnAttach = new AtomicBoolean(false);

    /**
     * True once the current gesture has been consumed by a long press, scroll, scale, double tap
     * or an earlier click; onUp sends CLICK only while this is false.
     */
    private boolean _gestureHandled;

    /**
     * Bytes for both state bitmaps, reported only for IN_VIEW.
     */
    private final int _memoryEstimate;

    // Last pressed state, restored after window focus changes.
    private boolean _pressed;


    ButtonOverlayView(Article article,
                      ButtonOverlay overlay,
                      IOverlayDataStore dataStore,
                      Context context,
                      Orientation orientation,
                      OverlayBindingActionService bindingService,
                      RendererFactory rendererFactory,
                      SignalFactory signalFactory,
                      ThreadUtils threadUtils,
                      BitmapUtils bitmapUtils) {
        super(context);

        _bindingService = bindingService;
        _rendererFactory = rendererFactory;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;
        _tracker = new OverlayStartTracker(overlay, article, OverlayType.BUTTON);
        _propertyChangeSignal = _signalFactory.createSignal();
        _eventSignal = _signalFactory.createSignal();
        _article = article;
        _overlay = overlay;
        _orientation = orientation;

        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }
        boolean hasMatchBinding = false;
        if (_overlay.bindings != null) {
            Iterator<IOverlayBinding> iterator = _overlay.bindings.iterator();
            while (iterator.hasNext()) {
                // The first match binding found is enough, so the loop stops there.
                if (iterator.next() instanceof MatchOverlayBinding) {
                    hasMatchBinding = true;
                    break;
                }
            }
        }
        _hasMatchBinding = hasMatchBinding;

        setBackgroundColor(Color.TRANSPARENT);
        setScaleType(ImageView.ScaleType.FIT_XY);
        setPadding(0, 0, 0, 0);

        initializeGestureDetector();

        // Any orientation other than LANDSCAPE, null included, uses the portrait assets; either
        // asset may be null and then gets no renderer.
        if (_orientation == Orientation.LANDSCAPE) {
            _upStateAsset = overlay.landscapeNormalAsset;
            _downStateAsset = overlay.landscapeDownAsset;
        } else {
            _upStateAsset = overlay.portraitNormalAsset;
            _downStateAsset = overlay.portraitDownAsset;
        }

        if (_upStateAsset != null) {
            _upStateRenderer = _rendererFactory.rendererForAsset(article, _upStateAsset);
        }

        if (_downStateAsset != null) {
            _downStateRenderer = _rendererFactory.rendererForAsset(article, _downStateAsset);
        }

        restoreFromDataStore(dataStore);

        // Near and in-view call super first, then load. Far, outside and exit-far unload before
        // calling super. Only exit-far also saves the pressed state.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, signalFactory) {
            @Override
            public void onNear(int page, WindowLocation loc) {
                super.onNear(page, loc);
                loadAssets();
            }

            @Override
            public void onInView() {
                super.onInView();
                loadAssets();
                _tracker.trackView();
            }

            @Override
            public void onFar(int page, WindowLocation loc) {
                unloadAssets();
                super.onFar(page, loc);
            }

            public void onOutside() {
                unloadAssets();
                super.onOutside();
            }

            public void onExitFar() {
                unloadAssets();
                storeIntoDataStore(dataStore);
                super.onExitFar();
            }
        };

        restoreFromDataStore(dataStore);

        // Sum of both assets' estimates, with a missing asset counting 0; for example, only an up
        // asset gives just its own estimate.
        _memoryEstimate = (_upStateAsset == null ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_upStateAsset.size.width, _upStateAsset.size.height))
                + (_downStateAsset == null ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_downStateAsset.size.width, _downStateAsset.size.height));

    }

    private void initializeGestureDetector() {
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDown");
                // Read before setPressed(true) below, so it reflects the state a match binding may
                // have left.
                _isPressedBeforeOnDown = isPressed();
                _gestureHandled = false;
                setPressed(true);
                if (!_isPressedBeforeOnDown) {
                    // Analytics start and stop are skipped for a button that was already pressed,
                    // so a held button does not open a second tracked interaction.
                    _tracker.trackStart(false);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button long press");
                _gestureHandled = true;
            }

            @Override
            public boolean onUp(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onUp");
                // Example: a tap on an unpressed button with a match binding leaves it pressed,
                // sends CLICK, and only a later handleMatch with set false releases it.
                if (!_hasMatchBinding) { // Match bindings in a button need to keep the button depressed until cancelled.
                    setPressed(false);
                }
                if (!_gestureHandled) {
                    dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                    _gestureHandled = true;
                }
                if (!_isPressedBeforeOnDown) {
                    _tracker.trackStop();
                }
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onSingleTapUp");
                if (!_hasMatchBinding) { // Match bindings in a button need to keep the button depressed until cancelled.
                    setPressed(false);
                }
                return true; // consume the event (especially important if we have a match binding)
            }

            @Override
            public void onCancel() {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Cancel?!?");
            }

            // A scroll means this was not a tap, so the press is undone and no CLICK follows;
            // returning null offers no scrolling of its own.
            @Override
            public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D directionNormal) {
                // Reset pressed state to whatever we had before the onDown.
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return null;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDoubleTap");
                setPressed(_isPressedBeforeOnDown);

                // No click is dispatched on "up" after a double tap.
                _gestureHandled = true;
                return true;
            }

        };
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Reset pressed state to whatever we had before the onDown.
        setPressed(_isPressedBeforeOnDown);
        _gestureHandled = true;
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // No-op
    }

    private void loadAssets() {

        // Nothing to render, for example when no asset exists or both bitmaps are already held, so
        // the view is marked fully ready at once.
        if (allBitmapsAreLoaded()) {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            return;
        }

        // Start rendering the up state bitmap
        if (_upStateRenderer != null) {
            // Priority is refreshed on every call, even when a render is already running, so a
            // move from near to in-view can raise it.
            _upStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
            if (_upStateFuture == null) {
                _upStateFuture = startRendering(_upStateRenderer);
            }
        }

        // Start rendering the down state bitmap
        if (_downStateRenderer != null) {
            _downStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
            if (_downStateFuture == null) {
                _downStateFuture = startRendering(_downStateRenderer);
            }
        }
    }

    /**
     * Renders one state bitmap asynchronously. The callback keeps the result only while the
     * lifecycle is at NEAR or later; otherwise it releases the bitmap.
     */
    private ListenableFuture<RefCountedBitmap> startRendering(final AbstractRenderer renderer) {
        return renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
            @Override
            public void onSuccess(RefCountedBitmap refCountedBitmap) {
                // Bitmaps that arrive once the view is no longer near are released right away.
                if (_lifecycleDelegate.getLifecycleState().ordinal() < IContentLifecycle.LifecycleState.NEAR.ordinal()) {
                    refCountedBitmap.release();
                    return; // return early
                }
                // Renderer identity decides which slot the bitmap fills; a bitmap from neither
                // renderer is neither stored nor released.
                if (renderer == _downStateRenderer) {
                    _downStateBitmap = refCountedBitmap;
                } else if (renderer == _upStateRenderer) {
                    _upStateBitmap = refCountedBitmap;
                }
                if (allBitmapsAreLoaded()) {
                    // The callback may run off the main thread, so the drawable is built through
                    // post; with no handler yet, the flag defers it to attach.
                    if (getHandler() != null) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                updateDrawable();
                            }
                        });
                    } else {
                        _updateDrawableOnAttach.set(true);
                    }

                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Cancelled is totally ok
                if (!(t instanceof CancellationException)) {
                    DpsLog.d(DpsLogCategory.HYPERLINKS, t, "Failed to load button state!");
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // compareAndSet clears the flag in the same step, so one deferred update runs at most
        // once.
        if (_updateDrawableOnAttach.compareAndSet(true, false)) {
            updateDrawable();
        }
    }

    /**
     * A state with no asset counts as loaded, so a button with only an up asset is complete once
     * that bitmap arrives.
     */
    private boolean allBitmapsAreLoaded() {
        return (_downStateAsset == null || _downStateBitmap != null) && (_upStateAsset == null || _upStateBitmap != null);
    }

    private void updateDrawable() {
        // StateListDrawable uses the first entry that matches. The pressed entry is added before
        // the empty state set, which matches every state. Without a down bitmap, the pressed
        // button shows the up artwork.
        StateListDrawable drawable = new StateListDrawable();

        if (_downStateBitmap != null) {
            drawable.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(getContext().getResources(), _downStateBitmap.getBitmap()));
        }

        if (_upStateBitmap != null) {
            drawable.addState(new int[]{}, new BitmapDrawable(getContext().getResources(), _upStateBitmap.getBitmap()));
        }
        setImageDrawable(drawable);
        // Setting FULL here is what tells the lifecycle the artwork is on screen.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
    }

    @Override
    public boolean setLayerType(int layerType) {
        return false; // Layer type changes are not supported.
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are handled through the gesture listener instead.
        return false;
    }

    private void unloadAssets() {

        // The drawable wrapping these bitmaps is dropped before the bitmaps are released below.
        setImageDrawable(null);

        // It is possible that these futures never finished but are now still running in the renderer till they are
        // finished. We have to cancel them in that case.
        if (_downStateFuture != null) {
            _downStateFuture.cancel(true);
            _downStateFuture = null;
        }
        if (_downStateRenderer != null) {
            // Cancelling the future and also the renderer stops work still queued there; the
            // callback's lifecycle check covers a result that slips through.
            _downStateRenderer.cancel();
        }
        if (_downStateBitmap != null) {
            _downStateBitmap.release();
            _downStateBitmap = null;
        }

        if (_upStateFuture != null) {
            _upStateFuture.cancel(true);
            _upStateFuture = null;
        }
        if (_upStateRenderer != null) {
            _upStateRenderer.cancel();
        }
        if (_upStateBitmap != null) {
            _upStateBitmap.release();
            _upStateBitmap = null;
        }
        // The next loadAssets finds all futures null and starts both renders again.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // Only the in-view state is charged memory; near, far and others report 0, even though
        // bitmaps may already be held while near.
        switch (state) {
            case IN_VIEW:
                return _memoryEstimate;
            default:
                return 0;
        }
    }

    public ButtonOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    private void storeIntoDataStore(IOverlayDataStore dataStore) {
        // Stores the boolean pressed state under this overlay's data; restoreFromDataStore reads
        // it back and ignores any value that is not a Boolean.
        dataStore.storeDataForOverlay(getData(), isPressed());
    }

    private void restoreFromDataStore(IOverlayDataStore dataStore) {
        Object data = dataStore.retrieveDataForOverlay(getData());
        if (data instanceof Boolean) {
            setPressed((Boolean) data);
        }
    }

    @Override
    public void handleMatch(MatchOverlayBinding match, boolean set) {
        // Only the "selected" attribute is handled; other matches are ignored. The call may come
        // from any thread, hence postSetPressed.
        if (match.attributeToSet.equals("selected")) {
            postSetPressed(set);
        }
    }

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<Event> getEventSignal() {
        return _eventSignal;
    }

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService actionService) {
        // No-op
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService actionService) {
        // No-op
    }

    /**
     * Builds a new Event for each dispatch, carrying the type and this view, and sends it to every
     * listener on the event signal.
     */
    private void dispatchEvent(OnEventOverlayBinding.Type eventType) {
        Event event = new IBindableOverlayView.Event();
        event.type = eventType;
        event.view = this;
        _eventSignal.dispatch(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Keep the pressed state the button had before the window focus change.
        boolean previousPressedState = _pressed;
        super.onWindowFocusChanged(hasWindowFocus);
        setPressed(previousPressedState);
    }

    @Override
    public void setPressed(boolean pressed) {
        // Every pressed change goes through here, so _pressed always mirrors the last value set
        // and onWindowFocusChanged can restore it.
        super.setPressed(pressed);
        _pressed = pressed;
    }

    private void postSetPressed(final boolean pressed) {
        // Applied at once on the main thread; otherwise queued with post so the view is only
        // changed from the main thread.
        if (_threadUtils.isMainThread()) {
            setPressed(pressed);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    setPressed(pressed);
                }
            });
        }
    }
}
