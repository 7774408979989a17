package com.belrerel.android.momentum.content.delegates;

import com.belrerel.android.momentum.content.IContent;
import com.belrerel.android.momentum.folioview.controller.WindowLocation;
import com.belrerel.android.momentum.signal.Signal;

/**
 * Interface class for signature implementation of content lifecycle delegates. Methods define lifecycle events to be
 * implemented by the content delegate.
 *
 * The positional lifecycle stage of the content is available via the <code>getLifecycleState()</code> method.
 *
 */
public interface IContentLifecycle
{
    /** States defining the load readiness of a specified content. */
    public enum ReadyState
    {
        /**
         * setReadyState dispatches on any change between these values, including a move back to
         * NONE.
         */
        NONE, PARTIAL, FULL
    }

    /**
     * The state in which the content is in its associated position in the PagedContainer.
     */
    public enum LifecycleState
    {
        /**
         * Order matters because delegates compare ordinals. Anything past OUTSIDE (FAR, NEAR,
         * IN_VIEW) counts as in range, and past NEAR means IN_VIEW. Adding or reordering constants
         * changes those checks.
         */
        EXIT_FAR, OUTSIDE, FAR, NEAR, IN_VIEW
    }

    /**
     * Called automatically by the associated view whenever it is outside the far range.
     */
    public void onOutside();

    /**
     * Called automatically by the associated view whenever it is within the far, but outside the near range.
     *
     * @param position
     *         the position within the far range set.
     * @param location
     *         the range location either before, or after the in view range.
     */
    public void onFar(int position, WindowLocation location);

    /**
     * Called automatically by the associated view whenever it is within the near, but outside the main range.
     *
     * @param position
     *         the position within the near range.
     * @param location
     *         the range location either before or after the in range range
     */
    public void onNear(int position, WindowLocation location);

    /**
     * Called automatically by the associated view whenever it is within the main range.
     */
    public void onInView();

    /**
     * Called automatically by the associated view whenever it is outside the far range and was previously in an
     * in view state within the range.
     */
    public void onExitFar();

    /**
     * Called automatically by the associated view whenever it is focused. This is usually initiated externally by a
     * method call on the view.
     */
    public void onFocus();

    /**
     * Called automatically by the associated view whenever it is no longer focused. This is usually initiated
     * externally by a method call on the view.
     */
    public void onUnfocus();

    /**
     * Gets the lifecycle stage of the associated view.
     *
     * @return The stage the content is in relative to the paged container.
     */
    public LifecycleState getLifecycleState();

    /**
     * Checks whether the associated view is in a focused state.
     *
     * @return Indicates whether the view is focused.
     * @see IContentLifecycle#onFocus()
     * @see IContentLifecycle#onUnfocus()
     */
    public boolean isFocused();

    /**
     * Sets the ready state of the associated view.
     *
     * @param toState
     *         the state to transition the view to.
     */
    public void setReadyState(ReadyState toState);

    /**
     * Indicates whether the view is ready to be displayed.
     *
     * @return Indicates the readiness of the view
     * @see IContentLifecycle#setReadyState(ReadyState)
     */
    public ReadyState getReadyState();

    /**
     * Add a visibility blocker to the view, this blocker may be independent of any other blockers, but the
     * visibility state will not change when more than one blocker exists.
     *
     * @param blocker
     *         the blocker
     * @return if adding the blocker changed the visibility state.
     */
    public boolean addVisibilityBlocker(Object blocker);

    /**
     * Remove a visibility blocker from the blocker set and update visibility state appropriately.
     *
     * @param blocker
     *         the visibility blocker
     * @return if removing the blocker changed the visibility state.
     */
    public boolean removeVisibilityBlocker(Object blocker);

    /**
     * Gets the Signal associated with the visibility of the associated view.
     *
     * @return the signal associated with the visibility of the view
     */
    public Signal<Integer> getChangingVisibilitySignal();

    /**
     * Adds a listener for the whenever the views associated ready to display state changes.
     *
     * @param handler
     *         the handler
     */
    public void addReadyToDisplayHandler(Signal.Handler<IContent> handler);

    /**
     * Remove a listener for the whenever the  associated ready to display state changes.
     *
     * @param handler
     *         the handler
     */
    public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler);
}
