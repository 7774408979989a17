package com.belrerel.android.momentum.content.delegates;

import android.view.View;

import com.belrerel.android.momentum.content.IContent;
import com.belrerel.android.momentum.content.LoadPriority;
import com.belrerel.android.momentum.folioview.controller.WindowLocation;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * Provides a base implementation of the IContentLifecycle interface. All in-range content
 * decorators should use the functionality provided by this class or a subclass of this class.
 * <p/>
 * Protected access is shared explicitly.
 *
 */
public class ContentLifecycleDelegate implements IContentLifecycle
{
    protected final IContent _content;
    protected final LoadPriority.ContentType _contentType;
    /**
     * A new delegate starts OUTSIDE, so it counts as out of range until the first range callback
     * arrives.
     */
    protected LifecycleState _state = LifecycleState.OUTSIDE;
    protected boolean _isFocused = false;
    /**
     * Each distinct blocker counts once, and the view stays hidden while this set is non-empty.
     */
    protected final Set<Object> _visibilityBlockers = new HashSet<Object>();
    protected ReadyState _readyState = ReadyState.NONE;
    private final Object _readyStateLock = new Object();
    protected LoadPriority _loadPriority;
    protected WindowLocation _location = null;
    private final SignalFactory.SignalImpl<IContent> _readyToDisplaySignal;
    /**
     * Mirrors the handlers added to the signal, so a handler is registered at most once and is
     * removed from the signal only if it was added here.
     */
    private final Set<Signal.Handler<IContent>> _readyToDisplayHandlers;
    private final SignalFactory.SignalImpl<Integer> _changingVisibilitySignal;

    /**
     * Instantiates a new ContentLifecycleDelegage
     *
     * @param content
     *         the content linked to this delegate
     * @param contentType
     *         the content type
     * @param signalFactory
     *         the SignalFactory provided by the event system
     */
    public ContentLifecycleDelegate(IContent content, LoadPriority.ContentType contentType, SignalFactory signalFactory)
    {
        _content = content;
        _contentType = contentType;
        _readyToDisplaySignal = signalFactory.createSignal();
        _readyToDisplayHandlers = new HashSet<Signal.Handler<IContent>>();
        _changingVisibilitySignal = signalFactory.createSignal();
    }

    @Override
    public void onOutside()
    {
        _state = LifecycleState.OUTSIDE;
        _location = null;
    }

    @Override
    public void onFar(int position, WindowLocation location)
    {
        _state = LifecycleState.FAR;
        _location = location;

        updateLoadPriority(position);
    }

    @Override
    public void onNear(int position, WindowLocation location)
    {
        _state = LifecycleState.NEAR;
        _location = location;

        updateLoadPriority(position);
    }

    @Override
    public void onInView()
    {
        _state = LifecycleState.IN_VIEW;
        _location = WindowLocation.IN_VIEW;

        // IN_VIEW content always gets sub-priority 0, whatever position it had while near or far.
        updateLoadPriority(0);
    }

    @Override
    public void onExitFar()
    {
        _state = LifecycleState.EXIT_FAR;
        _location = null;
        // Cleared so the next onFar or onNear always builds a fresh LoadPriority.
        _loadPriority = null;

        // The signal and the mirror set are cleared together so they stay in step. Listeners must
        // register again after the content comes back into range.
        _readyToDisplaySignal.removeAll();
        _readyToDisplayHandlers.clear();
    }

    public void onFocus()
    {
        _isFocused = true;
    }

    public void onUnfocus()
    {
        _isFocused = false;
    }

    @Override
    public synchronized LifecycleState getLifecycleState()
    {
        return _state;
    }

    public synchronized WindowLocation getWindowLocation()
    {
        return _location;
    }

    @Override
    public synchronized boolean isFocused()
    {
        return _isFocused;
    }

    @Override
    public void setReadyState(ReadyState toState)
    {
        synchronized (_readyStateLock)
        {
            // Dispatches only on an actual change, in either direction. Setting the same state
            // twice notifies nobody.
            if (_readyState != toState)
            {
                _readyState = toState;
                _readyToDisplaySignal.dispatch(_content);
            }
        }
    }

    public synchronized LoadPriority getLoadPriority()
    {
        return _loadPriority;
    }

    public void addReadyToDisplayHandler(Signal.Handler<IContent> handler)
    {
        // Set.add returns false for a duplicate, so the same handler never reaches the signal
        // twice.
        if (_readyToDisplayHandlers.add(handler))
        {
            _readyToDisplaySignal.add(handler);
        }
    }

    public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler)
    {
        if (_readyToDisplayHandlers.remove(handler))
        {
            _readyToDisplaySignal.remove(handler);
        }
    }

    @Override
    public ReadyState getReadyState()
    {
        synchronized (_readyStateLock)
        {
            return _readyState;
        }
    }

    @Override
    public boolean addVisibilityBlocker(Object blocker)
    {
        boolean wasChanged = false;

        // Only the first blocker hides the view, and later blockers just join the set. Adding the
        // same blocker again changes nothing and returns false.
        if (_visibilityBlockers.add(blocker) && _visibilityBlockers.size() == 1)
        {
            setContentVisibility(blocker, View.INVISIBLE);
            wasChanged = true;
        }

        return wasChanged;
    }

    @Override
    public boolean removeVisibilityBlocker(Object blocker)
    {
        boolean wasChanged = false;
        // Visibility comes back only when the last blocker leaves. Removing an unknown blocker
        // returns false.
        if (_visibilityBlockers.remove(blocker) && _visibilityBlockers.isEmpty())
        {
            setContentVisibility(blocker, View.VISIBLE);
            wasChanged = true;
        }
        return wasChanged;
    }

    /**
     * Sets the content visibility dispatching a changing visibility signal with the new value.
     *
     * @param blocker
     *         the blocker
     * @param visibility
     *         the visibility
     */
    protected void setContentVisibility(Object blocker, int visibility)
    {
        // The view is updated before the signal fires, so handlers already see the new visibility.
        _content.getView().setVisibility(visibility);
        _changingVisibilitySignal.dispatch(visibility);
    }

    @Override
    public Signal<Integer> getChangingVisibilitySignal()
    {
        return _changingVisibilitySignal;
    }

    /**
     * Creates a new LoadPriority object and updates the associated field with it if and only if the field is null or
     * any of the internal fields in the current loadPriority differs from the specified value.
     *
     * @param position
     *         the position
     */
    protected void updateLoadPriority(int position)
    {
        // The priority is rebuilt only when the content type, state or position differs. For
        // example, calling onNear at position 2 twice keeps the same instance, while a later onFar
        // at position 2 makes a new one because the state changed.
        if (_loadPriority == null ||
            _loadPriority.getContentType() != _contentType ||
            _loadPriority.getLifecycleState() != _state ||
            _loadPriority.getSubPriority() != position)
        {
            _loadPriority = new LoadPriority(_contentType, _state, position);
        }
    }
}
