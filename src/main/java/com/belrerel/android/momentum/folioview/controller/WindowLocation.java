/*
 * Names the nine slots of a content window around the page in view: the center, plus a near and a
 * far slot in each of four directions. Each slot carries a starting lifecycle state, a signed step
 * from the center, a sub-priority from 0 to 3 that orders the four slots at one distance, and an
 * enabled flag. The current lifecycle state is mutable. Because each enum constant is a single
 * instance, a change made anywhere is seen everywhere until reset restores the starting state.
 */
package com.belrerel.android.momentum.folioview.controller;

import com.belrerel.android.momentum.content.delegates.IContentLifecycle;

public enum WindowLocation {

    IN_VIEW(IContentLifecycle.LifecycleState.IN_VIEW, 0, 0, true),
    NEAR_RIGHT(IContentLifecycle.LifecycleState.NEAR, 1, 0, true),
    NEAR_DOWN(IContentLifecycle.LifecycleState.NEAR, 1, 1, true),
    NEAR_LEFT(IContentLifecycle.LifecycleState.NEAR, -1, 2, true),
    NEAR_UP(IContentLifecycle.LifecycleState.NEAR, -1, 3, true),
    FAR_RIGHT(IContentLifecycle.LifecycleState.FAR, 2, 0, true),
    FAR_DOWN(IContentLifecycle.LifecycleState.FAR, 2, 1, true),
    FAR_LEFT(IContentLifecycle.LifecycleState.FAR, -2, 2, true),
    FAR_UP(IContentLifecycle.LifecycleState.FAR, -2, 3, true);

    private final IContentLifecycle.LifecycleState _initialState;
    private final int _distanceFromCenter;
    private final int _subPriorityWithinWindow;
    private final boolean _enabled;

    /**
     * Not final: setLifecycleState changes it for every user of this constant at once.
     */
    private IContentLifecycle.LifecycleState _state;

    WindowLocation(final IContentLifecycle.LifecycleState state,
                   final int distanceFromCenter,
                   final int subPriorityWithinWindow,
                   final boolean enabled) {
        _initialState = state;
        _state = state;
        _distanceFromCenter = distanceFromCenter;
        _subPriorityWithinWindow = subPriorityWithinWindow;
        _enabled = enabled;
    }

    public IContentLifecycle.LifecycleState getLifecycleState() {
        return _state;
    }

    public void setLifecycleState(final IContentLifecycle.LifecycleState state) {
        _state = state;
    }

    /**
     * Signed step from the center: positive for right and down, negative for left and up. For
     * example, NEAR_LEFT gives -1 and FAR_DOWN gives 2; WindowSize adds it to a center coordinate.
     */
    public int getDistanceFromInView() {
        return _distanceFromCenter;
    }

    public int getSubPriorityWithinWindow() {
        return _subPriorityWithinWindow;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    /**
     * Puts back the state given in the constant's declaration, undoing any setLifecycleState.
     */
    public void reset() {
        _state = _initialState;
    }
}
