package com.belrerel.android.momentum.content.overlays.binding;

import android.app.Activity;
import android.view.View;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.content.overlays.IOverlayView;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.BaseOverlayAction;
import com.belrerel.android.momentum.foliomodel.BindableOverlay;
import com.belrerel.android.momentum.foliomodel.IOverlayBinding;
import com.belrerel.android.momentum.foliomodel.MatchOverlayBinding;
import com.belrerel.android.momentum.foliomodel.OnEventOverlayBinding;
import com.belrerel.android.momentum.foliomodel.Overlay;
import com.belrerel.android.momentum.folioview.FolioActivity;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.utils.ActivityLifecycleService;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Allows an overlay view to be bound to or hook up action to
 * other overlay views.
 */
@Singleton
public class OverlayBindingActionService {

    /**
     * Filled by the application graph inside the constructor, because the constructor needs it
     * before any outside member injection could run.
     */
    @Inject
    ActivityLifecycleService _activityLifecycleService;

    /**
     * A key used to store IOverlayView instances in a map by their
     * overlay id and article index
     */
    public static class OverlayHashKey {
        /**
         * Holds "overlayId@articleIndex" from makeId, so the same overlay id in two articles gives
         * two distinct keys.
         */
        private final String _key;

        // Overlay ids are tracked per article rather than for the entire folio.
        public OverlayHashKey(Article article, Overlay overlay) {
            _key = makeId(article, overlay.id);
        }

        public OverlayHashKey(Article article, String overlayId) {
            _key = makeId(article, overlayId);
        }

        /**
         * Hash and equality both come from the combined string, so two keys built separately for
         * the same article and id find the same map entry.
         */
        @Override
        public int hashCode() {
            return _key.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof OverlayHashKey) {
                return _key.equals(((OverlayHashKey)o)._key);
            }
            return false;
        }

        @Override
        public String toString() {
            return _key;
        }
    }

    /**
     * Service's task scheduler instance, which assumes ownership of
     * all task-based (versus handler based) logic
     */
    private final OverlayActionTaskScheduler _taskScheduler;

    /**
     * Instance of the current folio; whenever the folio changes, we need
     * to clear our state
     */
    private Folio _currentFolio;

    /**
     * Map of Overlay hash key -> view. Used to track references
     * to all overlay views instances in the current folio
     */
    private Map<OverlayHashKey, IOverlayView> _overlays =
        new HashMap<OverlayHashKey, IOverlayView>();

    /**
     * Map of Overlay hash key -> list of views.
     *
     * Used to track references to overlay views that were encountered
     * that are targets to listener/bindings but weren't created yet
     */
    private Map<OverlayHashKey, Set<IOverlayView>> _pendingHookups =
        new HashMap<OverlayHashKey, Set<IOverlayView>>();

    /**
     * Map of Overlay hash key -> list of event signal handlers that have been bound
     * to an overlay.
     *
     * Used to primarily keep a reference to the signal so they don't get garbage collected
     */
    private Map<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.Event>>> _eventHandlers =
        new HashMap<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.Event>>>();

    /**
     * Map of Overlay hash key -> list of property change signal handlers that have been bound to an overlay.
     *
     * Used to primarily keep a reference to the signal so they don't get garbage collected
     */
    private Map<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.PropertyChange>>> _changeHandlers =
        new HashMap<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.PropertyChange>>>();

    /**
     * Map of binding owner view -> removals of the handlers it added to overlays' signals.
     *
     * Run when the owner is unregistered, so targets that stay registered neither keep it
     * nor schedule its actions
     */
    private Map<IOverlayView, List<Runnable>> _handlerRemovals =
        new HashMap<IOverlayView, List<Runnable>>();

    /**
     * Whether or not the current host activity is in the foreground.
     */
    private boolean _isActivityInForeground = true;

    /**
     * Activity has been paused - we should cancel all tasks
     */
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity) {
                // Shares the scheduleAction lock, so no task can be scheduled between clearing the
                // foreground flag and cancelling the queue.
                synchronized(_taskScheduler) {
                    _isActivityInForeground = false;
                    _taskScheduler.cancelAll();
                }
            }
        }
    };

    /**
     * Activity has been destroyed - reset all state
     */
    private final Signal.Handler<Activity> _activityDestroyedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity) {
                // Only FolioActivity events count. Lifecycle events from other activities leave
                // the bindings untouched.
                OverlayBindingActionService.this.reset();
            }
        }
    };

    /**
     * Activity has been resumed - allow tasks to be scheduled again
     */
    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity) {
                synchronized(_taskScheduler) {
                    // This only allows new scheduling. Tasks cancelled on pause are not restored.
                    _isActivityInForeground = true;
                }
            }
        }
    };

    OverlayBindingActionService(OverlayActionTaskScheduler scheduler) {
        // The injector's members pass runs only after construction, so the constructor injects
        // itself here before reading _activityLifecycleService below.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _taskScheduler = scheduler;

        // Register for activity lifecycle events so we can pause tasks as needed
        _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        _activityLifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);
        _activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
    }

    /**
     * Construct a new binding action service
     *
     * @param executor - The background thread executor
     */
    @Inject
    public OverlayBindingActionService(BackgroundExecutor executor) {
        this(new OverlayActionTaskScheduler(executor, 10));
    }

    /**
     * Set the current folio being shown. This will cause the service to
     * reset all of it's internal state and clear any pending tasks
     *
     * @param folio - The current folio
     */
    public void setCurrentFolio(Folio folio) {
        // Compares references, so passing the same folio again keeps all state. Passing null while
        // a folio is set still resets.
        if (folio != _currentFolio) {
            _currentFolio = folio;
            reset();
        }
    }

    /**
     * Register an overlay so it can be used to bind events to
     * and (later) perform actions upon
     *
     * @param overlay - The overlay being registered
     * @param view - Reference to the UI view
     */
    public void registerOverlay(Article article, Overlay overlay, View view) {
        if (view instanceof IOverlayView) {
            OverlayHashKey key = new OverlayHashKey(article, overlay);
            // A second register for the same id in the same article is ignored, and the first view
            // stays bound.
            if (_overlays.containsKey(key) == false) {
                IOverlayView overlayView = (IOverlayView)view;
                DpsLog.d(DpsLogCategory.OVERLAYS, "Registering overlay %s with binding service...", overlay.id);
                // The view must be in _overlays before hookupListeners. Self-targeting bindings
                // and waiting views both look their target up there.
                _overlays.put(key, (IOverlayView)view);
                hookupListeners(article, overlayView, null);

                // Children are registered only after the parent is stored, so children that target
                // the parent resolve it at once.
                if (overlayView instanceof IBindableOverlayView) {
                    ((IBindableOverlayView)overlayView).registerChildrenForBinding(this);
                }
            }
            else
            {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Ignoring register to overlay %s since already there?", overlay.id);
            }
        }
        else
        {
            DpsLog.w(DpsLogCategory.OVERLAYS, "Ignoring register for overlay since not an IOverlayView?!?");
        }
    }

    /**
     * Unregister an overlays events
     *
     * @param overlay - Overlay instance
     */
    public void unregisterOverlay(Article article, Overlay overlay) {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Unregistering overlay %s", overlay.id);
        OverlayHashKey key = new OverlayHashKey(article, overlay);

        // Null when the overlay was never registered. removeListeners and the instanceof check
        // below both tolerate that.
        IOverlayView view = _overlays.remove(key);

        // Remove signal handlers
        removeListeners(view);
        // Overlays still registered that target this one lost their handlers above, so they wait
        // for it to be registered again.
        if (view != null) {
            // A view that goes away no longer waits for its own targets.
            for (Set<IOverlayView> waiting : _pendingHookups.values()) {
                waiting.remove(view);
            }
            // Nor do its handlers stay on the targets
            List<Runnable> removals = _handlerRemovals.remove(view);
            if (removals != null) {
                for (Runnable removal : removals) {
                    removal.run();
                }
            }
            queueBindingsTargeting(article, overlay.id);
        }
        // Dropping these lists releases the last references this service holds to the handlers.
        // Pending hookups for this key are kept.
        _eventHandlers.remove(key);
        _changeHandlers.remove(key);

        if (view != null && view instanceof IBindableOverlayView) {
            ((IBindableOverlayView)view).unregisterChildrenForBinding(this);
        }
    }

    /**
     * Reset the service to a clean state. This will clear all
     * listeners, stop pending tasks, and so forth.
     */
    public void reset() {
        // Reset all the listeners in the overlays
        DpsLog.d(DpsLogCategory.OVERLAYS, "Resetting binding service");

        // Cancels queued tasks before the view maps are cleared. This does not change the
        // foreground flag or the current folio.
        _taskScheduler.cancelAll();

        for (IOverlayView view : _overlays.values()) {
            removeListeners(view);
        }

        _overlays.clear();
        _pendingHookups.clear();
        _eventHandlers.clear();
        _changeHandlers.clear();
        _handlerRemovals.clear();
    }

    /**
     * Retrieves an overlay view using it's ID attribute
     *
     * @param overlayId - The overlay DOM id
     * @return The overlay's View, or null if none is registered
     */
    public synchronized View getOverlayById(Article article, String overlayId) {
        OverlayHashKey key = new OverlayHashKey(article, overlayId);
        IOverlayView view = _overlays.get(key);
        // Returns null both for an unknown id and for a registered view that is not an android
        // View.
        return view instanceof View ? (View)view : null;
    }

    /**
     * Attempts to cancel event tasks that match the specified type
     * and overlay ids.
     *
     * @param overlayId - The overlays user-defined ID
     * @param onEventType The event type to match
     */
    public void cancelEventTasksForOverlay(Article article, OnEventOverlayBinding.Type onEventType, String overlayId) {
        // Must build the id the same way as scheduleAction, or no task id would match.
        String id = makeId(article, overlayId);
        _taskScheduler.cancelTasksByIdAndEventType(id, onEventType);
    }

    private void scheduleAction(
            BaseOverlayAction action,
            IOverlayView overlayView,
            Article article,
            Overlay overlay,
            OnEventOverlayBinding.Type onEventType) {

        synchronized(_taskScheduler)
        {
            // Actions raised while in the background are dropped, not deferred.
            if (_isActivityInForeground == false) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Failed to schedule overlay binding action; activity is in the background");
                return;
            }

            String overlayId = overlay.id;

            //  Task id is the overlay id and the article index
            Runnable task = OverlayActionTasks.createTaskForAction(action, overlayView, overlayId, onEventType, this);
            // A null task means the action produced nothing to run, so existing tasks for the
            // overlay stay queued.
            if (task != null) {
                String taskId = makeId(article, overlayId);
                // Replace any tasks already scheduled for this overlay
                _taskScheduler.cancelTasksById(taskId);
                _taskScheduler.schedule(task, taskId, onEventType);
            }
        }
    }

    /**
     * Unsubscribe any event signal handlers for the given overlay view
     *
     * @param view - Instance of IOverlayView to remove handlers from
     */
    private void removeListeners(IOverlayView view) {
        // Only bindable views have signals to clear
        if (view instanceof IBindableOverlayView) {
            IBindableOverlayView overlayView = (IBindableOverlayView)view;
            // Clears every handler on the view's signals, including those added for other overlays
            // that target this view.
            overlayView.getEventSignal().removeAll();
            overlayView.getPropertyChangeSignal().removeAll();
        }
    }

    /**
     * Queues as pending every registered overlay in the article with a binding to the given target id
     */
    private void queueBindingsTargeting(Article article, String targetId) {
        for (Map.Entry<OverlayHashKey, IOverlayView> entry : _overlays.entrySet()) {
            IOverlayView other = entry.getValue();
            Overlay data = other.getData();
            if (!(data instanceof BindableOverlay) || ((BindableOverlay)data).bindings == null
                    || !entry.getKey().equals(new OverlayHashKey(article, data.id))) {
                continue;
            }
            for (IOverlayBinding binding : ((BindableOverlay)data).bindings) {
                String target = binding instanceof MatchOverlayBinding ? ((MatchOverlayBinding)binding).target
                        : binding instanceof OnEventOverlayBinding ? ((OnEventOverlayBinding)binding).target : null;
                if (targetId.equals(target)) {
                    addPendingHookup(article, targetId, other);
                    break;
                }
            }
        }
    }

    /**
     * Register an signal event handler for the specified overlay id
     *
     * @param overlayId - Overlay id to associate the handler to
     * @param eventHandler - Signal handler instance
     * @param owner - View whose binding added the handler
     * @param signal - Signal the handler was added to
     */
    private void registerEventHandler(
            Article article,
            String overlayId,
            Signal.Handler<IBindableOverlayView.Event> eventHandler,
            IOverlayView owner,
            Signal<IBindableOverlayView.Event> signal) {

        OverlayHashKey key = new OverlayHashKey(article, overlayId);
        List<Signal.Handler<IBindableOverlayView.Event>> handlers = _eventHandlers.get(key);
        if (handlers == null) {
            handlers = new ArrayList<Signal.Handler<IBindableOverlayView.Event>>();
            _eventHandlers.put(key, handlers);
        }
        // Duplicates are kept. Each call adds another entry, and reset or unregister of the target
        // or of the owner clears them.
        handlers.add(eventHandler);
        addHandlerRemoval(owner, signal, handlers, eventHandler);
    }

    /**
     * Register an signal property change event handler for the specified overlay id
     *
     * @param article - Article instance
     * @param overlay - Overlay to associate the handler to
     * @param changeHandler - Signal handler instance
     * @param owner - View whose binding added the handler
     * @param signal - Signal the handler was added to
     */
    private void registerChangeHandler(
            Article article,
            Overlay overlay,
            Signal.Handler<IBindableOverlayView.PropertyChange> changeHandler,
            IOverlayView owner,
            Signal<IBindableOverlayView.PropertyChange> signal) {

        // Keyed by the watched (target) overlay, so unregistering the target drops these handlers.
        OverlayHashKey key = new OverlayHashKey(article, overlay);
        List<Signal.Handler<IBindableOverlayView.PropertyChange>> handlers = _changeHandlers.get(key);
        if (handlers == null) {
            handlers = new ArrayList<Signal.Handler<IBindableOverlayView.PropertyChange>>();
            _changeHandlers.put(key, handlers);
        }
        handlers.add(changeHandler);
        addHandlerRemoval(owner, signal, handlers, changeHandler);
    }

    /**
     * Keeps the removal of a handler from its signal and list until its owner is unregistered
     */
    private <T> void addHandlerRemoval(
            IOverlayView owner,
            final Signal<T> signal,
            final List<Signal.Handler<T>> handlers,
            final Signal.Handler<T> handler) {

        List<Runnable> removals = _handlerRemovals.get(owner);
        if (removals == null) {
            removals = new ArrayList<Runnable>();
            _handlerRemovals.put(owner, removals);
        }
        removals.add(new Runnable() {
            @Override
            public void run() {
                signal.remove(handler);
                handlers.remove(handler);
            }
        });
    }

    /**
     * Adds a pending hook up for an overlay that wasn't created yet but was listed as a
     * target for various binding purposes in another overlay.
     *
     * @param overlayId - User defined id of the overlay (target)
     * @param view - Reference to the overlay instance that wants to be bound
     */
    private void addPendingHookup(Article article, String overlayId, IOverlayView view) {

        OverlayHashKey key = new OverlayHashKey(article, overlayId);
        Set<IOverlayView> overlayViews = _pendingHookups.get(key);
        if (overlayViews == null) {
            overlayViews = new HashSet<IOverlayView>();
            _pendingHookups.put(key, overlayViews);
        }
        // Uses a set, so a view with several bindings to the same missing target waits only once.
        // When the target arrives, hookupListeners runs all of those bindings.
        overlayViews.add(view);
    }

    /**
     * Hooks up the bindings of the given view, then any pending bindings of other
     * views that target it.
     *
     * @param article - Article instance
     * @param view - Instance of overlay view to bind
     * @param caller - Id of the newly registered target overlay whose pending hookups are
     *                 being processed, or null to process all bindings of the view
     */
    private void hookupListeners(Article article, IOverlayView view, String caller) {

        // With caller null every binding is processed. With a caller, only bindings whose target
        // equals that id run, so already-bound bindings are not doubled.
        Overlay overlay = view.getData();
        String overlayId = overlay.id;

        if (overlay instanceof BindableOverlay) {
            BindableOverlay bindable = (BindableOverlay)overlay;

            List<IOverlayBinding> bindings = bindable.bindings;
            if (bindings != null) {
                for (IOverlayBinding binding : bindings) {
                    processBinding(article, binding, view, caller);
                }
            }
        }

        // Pending hook-ups are nested. Meaning we could have a lookup key that's in the map
        // and it has lookup keys within it. As we find each add'l pending item, this
        // recursion creates the stack.
        Set<IOverlayView> overlayViews = _pendingHookups.remove(new OverlayHashKey(article, overlayId));
        if (overlayViews != null) {
            for (IOverlayView overlayView : overlayViews) {
                hookupListeners(article, overlayView, overlayId);
            }
        }
    }

    private void processBinding(
            final Article article,
            final IOverlayBinding binding,
            final IOverlayView hookupView,
            final String caller) {

        if (binding instanceof MatchOverlayBinding) {
            MatchOverlayBinding match = (MatchOverlayBinding)binding;

            // A pending hookup re-runs all of the view's bindings, so this skips the ones aimed at
            // other targets.
            if (caller != null && caller.equals(match.target) == false) {
                return;
            }

            // A null target means the binding watches its own view, which is always non-null here.
            // So a null target never becomes pending.
            IOverlayView matchView = match.target != null ? _overlays.get(new OverlayHashKey(article, match.target)) : hookupView;
            if (matchView != null) {

                // If either side is not bindable, nothing is attached and nothing is queued as
                // pending.
                if (matchView instanceof IBindableOverlayView && hookupView instanceof IBindableOverlayView) {
                    IBindableOverlayView bindableOverlayView = (IBindableOverlayView)matchView;
                    final IBindableOverlayView bindableHookupView = (IBindableOverlayView) hookupView;

                    Signal.Handler<IBindableOverlayView.PropertyChange> handler = new Signal.Handler<IBindableOverlayView.PropertyChange>() {
                        @Override
                        public void onDispatch(IBindableOverlayView.PropertyChange propertyChange) {

                            if (match.attributeToMatch.equals(propertyChange.name)) {
                                // handleMatch receives false as well as true on every change of
                                // the attribute, so the view can undo an earlier match.
                                if (match.valueToMatch != null) {
                                    boolean isMatch = match.valueToMatch.equals(propertyChange.value);
                                    bindableHookupView.handleMatch(match, isMatch);
                                }
                                else
                                {
                                    // When valueToMatch is null, changes to the attribute only log
                                    // an error and handleMatch is never called.
                                    DpsLog.e(DpsLogCategory.OVERLAYS, "Null match binding value to match");
                                }
                            }
                        }
                    };

                    registerChangeHandler(article, matchView.getData(), handler, hookupView,
                            bindableOverlayView.getPropertyChangeSignal());

                    bindableOverlayView.getPropertyChangeSignal().add(handler);
                }
            }
            else
            {
                // Hookup the binding to the pending view when added
                addPendingHookup(article, match.target, hookupView);
            }
        }
        else if (binding instanceof OnEventOverlayBinding) {
            OnEventOverlayBinding event = (OnEventOverlayBinding)binding;

            if (caller != null && caller.equals(event.target) == false) {
                return;
            }

            // Same target rules as match bindings: null means the owner's own view.
            IOverlayView targetView = event.target != null ? _overlays.get(new OverlayHashKey(article, event.target)) : hookupView;
            if (targetView != null) {
                addEventHandler(article, targetView, hookupView, event);
            }
            else {
                // Hookup the binding to the pending view when added
                addPendingHookup(article, event.target, hookupView);
            }
        }
    }

    private void addEventHandler(
            final Article article,
            final IOverlayView targetView,
            final IOverlayView bindingOwner,
            final OnEventOverlayBinding eventBinding) {

        // A non-bindable target gets no handler, and the binding is not kept as pending.
        if (targetView instanceof IBindableOverlayView) {

            IBindableOverlayView bindableOverlayView = (IBindableOverlayView)targetView;
            Signal.Handler<IBindableOverlayView.Event> handler = new Signal.Handler<IBindableOverlayView.Event>() {
                @Override
                public void onDispatch(IBindableOverlayView.Event event) {
                    // The binding owner is the view whose action is scheduled when
                    // the target view dispatches the bound event.
                    Overlay overlay = bindingOwner.getData();
                    // Each handler receives every event from the target's signal, so it filters
                    // for its own binding type.
                    if (eventBinding.type == event.type) {
                        // Schedules with the owner's overlay, not the target's, so the task id and
                        // later cancels use the owner's id.
                        scheduleAction(eventBinding.action, bindingOwner, article, overlay, event.type);
                    }
                }
            };

            bindableOverlayView.getEventSignal().add(handler);

            // Store in hash table so they don't get garbage collected
            registerEventHandler(article, targetView.getData().id, handler, bindingOwner,
                    bindableOverlayView.getEventSignal());
        }
    }

    /**
     * Simple helper to generate a per-article id for an overlay.
     *
     * @param overlayId - User defined ID for the overlay
     * @return The overlay id combined with the article index
     */
    static String makeId(Article article, String overlayId) {
        // Shared by the hash keys and task ids. For example, overlay "btn1" in article index 3
        // gives "btn1@3".
        return overlayId + "@" + article.getIndex();
    }
}
