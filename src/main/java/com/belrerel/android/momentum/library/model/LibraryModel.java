/*
 * Holds the library's folios and subscriptions, which are loaded lazily from the database into
 * signaling maps, and allows changes to them only to holders of a ModificationKey. Only one
 * state-changing operation (update, sign-in, sign-out, subscribe) can be running at a time.
 * registerOperation, called through the OperationOwner interface, installs that operation and
 * hands it the current key, which it then passes to the add, remove and setter methods.
 * operationComplete clears the slot and replaces the key, so the finished operation's copy stops
 * working. Changes to the running operation, the sign-in state and the subscription state are all
 * announced on one changed signal.
 */
package com.belrerel.android.momentum.library.model;

import com.belrerel.android.momentum.auth.AuthenticationProvider;
import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.library.operation.LibraryUpdate;
import com.belrerel.android.momentum.library.operation.Operation;
import com.belrerel.android.momentum.library.operation.OperationFactory;
import com.belrerel.android.momentum.library.operation.OperationOwner;
import com.belrerel.android.momentum.library.operation.SignIn;
import com.belrerel.android.momentum.library.operation.SignOut;
import com.belrerel.android.momentum.library.operation.Subscribe;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.FolioFactory;
import com.belrerel.android.momentum.model.PropertyChange;
import com.belrerel.android.momentum.model.Subscription;
import com.belrerel.android.momentum.model.Subscription.SubscriptionHashKey;
import com.belrerel.android.momentum.persistence.PersistenceManager;
import com.belrerel.android.momentum.purchasing.PurchasingService;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.signal.collection.SignalingHashMap;
import com.belrerel.android.momentum.signal.collection.SignalingMap;
import com.belrerel.android.momentum.utils.AssetUtils;
import com.belrerel.android.momentum.utils.ModificationKey;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The model for the state of the library.
 *
 */
@Singleton
public class LibraryModel implements OperationOwner {

    /**
     * Field initializers, including _authenticationChangedHandler, run before this body, so the
     * handler added on the last line already exists; the injected fields are still null while the
     * constructor runs.
     */
    @Inject
    public LibraryModel(SignalFactory signalFactory, AuthenticationProvider authenticationProvider) {
        _changedSignal = signalFactory.createSignal();
        _authenticationProvider = authenticationProvider;
        _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);
    }

    /**
     * Returns the shared map whether or not loading succeeded, so after a database error it may be
     * empty or only partly filled.
     */
    public SignalingMap<String, Folio> getFolios() {
        try {
            return _getFolios();
        } catch (SQLException ex) {
            DpsLog.e(DpsLogCategory.DATABASE, ex, "There was a problem accessing the Database");
        }
        return _folios;
    }

    /**
     * Loads folios from the database once per model. A failed load clears the flag, so the next
     * call tries again; meanwhile calls return whatever was loaded.
     */
    private SignalingHashMap<String, Folio> _getFolios() throws SQLException {
        // The outer lock on the flag makes a concurrent first caller wait until the loading caller
        // finishes, so it never sees the flag set while the map is still filling; the inner lock
        // on this keeps the puts apart from the add and remove methods.
        synchronized (_haveLoadedFolios) {
            if (!_haveLoadedFolios.getAndSet(true)) {
                synchronized (this) {
                    try {
                        for (Folio folio : Folio.getDao()) {
                            // Keeps a folio if it is marked to persist or has any installed
                            // version above -1; every other folio is left out of the map and
                            // unpersisted.
                            if (folio.shouldPersist() || folio.getInstalledVersion() > -1) {
                                _folios.put(folio.getId(), folio);
                            } else {
                                folio.unpersist();
                            }
                        }
                    } catch (SQLException ex) {
                        DpsLog.e(DpsLogCategory.DATABASE, ex, "There was a problem accessing the Database");
                        // Folios put before the error stay in the map, so a retry puts them again
                        // under the same ids.
                        _haveLoadedFolios.set(false);
                    }
                }
            }
        }
        return _folios;
    }

    public SignalingMap<SubscriptionHashKey, Subscription> getSubscriptions() {
        return _getSubscriptions();
    }

    /**
     * Loads subscriptions once, as _getFolios does for folios, but a database error leaves the
     * flag set, so later calls return what was loaded without trying again.
     */
    private SignalingHashMap<SubscriptionHashKey, Subscription> _getSubscriptions() {
        synchronized (_haveLoadedSubscriptions) {
            if (!_haveLoadedSubscriptions.getAndSet(true)) {
                try {

                    synchronized (this) {
                        for (Subscription subscription : Subscription.getDao()) {
                            _subscriptions.put(subscription.getHashKey(), subscription);
                        }
                        // refreshIsCurrentlySubscribed calls _getSubscriptions again on this
                        // thread; both locks are reentrant and the flag is already set, so that
                        // call just returns the map.
                        refreshIsCurrentlySubscribed();
                    }

                } catch (SQLException ex) {
                    DpsLog.e(DpsLogCategory.DATABASE, ex, "There was a problem accessing the Database");
                }
            }
        }
        return _subscriptions;
    }

    /**
     * A {@link Signal} that is dispatched any time a property on the {@link LibraryModel} changes.
     */
    public Signal<List<PropertyChange<LibraryModel>>> getChangedSignal() {
        return _changedSignal;
    }
    /**
     * The SignalImpl type allows dispatch here, while outside code only receives it as a plain
     * Signal through getChangedSignal.
     */
    private final SignalFactory.SignalImpl<List<PropertyChange<LibraryModel>>> _changedSignal;

    /**
     * Needs the model's current key, compared by identity. Folios are keyed by id, so a later
     * duplicate in the list replaces an earlier one, and an entry already in the map under the
     * same id is replaced too.
     */
    public void addFolios(ModificationKey modificationKey, List<Folio> folios) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        try {
            Map<String, Folio> toAdd = new HashMap<String, Folio>();
            for (Folio folio : folios) {
                toAdd.put(folio.getId(), folio);
            }

            // Loading before putAll means stored folios are already in the map, so the new ones
            // overwrite any with matching ids and are not overwritten by them.
            SignalingHashMap<String, Folio> folioMap = _getFolios();
            synchronized (this) {
                folioMap.putAll(toAdd);
            }
        } catch (SQLException ex) {
            DpsLog.e(DpsLogCategory.DATABASE, ex, "There was a problem accessing the Database");
        }
    }

    /**
     * Accepts either the model's key or a key that every listed folio validates. With an empty
     * list only the model key passes, because keyValid stays false when the loop has nothing to
     * check.
     */
    public void removeFolios(ModificationKey modificationKey, List<Folio> folios) {
        boolean keyValid = validateKey(modificationKey);
        if (!keyValid) {
            // Otherwise every folio being removed must accept the key
            for (Folio folio : folios) {
                keyValid = folio.validateKey(modificationKey);
                if (!keyValid) {
                    break;
                }
            }
        }

        if (!keyValid) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        try {
            List<String> keys = new ArrayList<String>();
            for (Folio folio : folios) {
                 keys.add(folio.getId());
            }

            SignalingHashMap<String, Folio> folioMap = _getFolios();
            synchronized(this) {
                folioMap.removeAll(keys);
            }
        } catch (SQLException ex) {
            DpsLog.e(DpsLogCategory.DATABASE, ex, "There was a problem accessing the Database");
        }
    }

    /**
     * Works like addFolios, then recomputes the active subscription so that isCurrentlySubscribed
     * and its change event follow the new entries.
     */
    public void addSubscriptions(ModificationKey modificationKey, List<Subscription> subscriptions) {
        
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        
        Map<SubscriptionHashKey, Subscription> toAdd = new HashMap<SubscriptionHashKey, Subscription>();
        for (Subscription subscription : subscriptions) {
            toAdd.put(subscription.getHashKey(), subscription);
        }

        SignalingHashMap<SubscriptionHashKey, Subscription> subscriptionMap = _getSubscriptions();
        synchronized(this) {
            subscriptionMap.putAll(toAdd);
            refreshIsCurrentlySubscribed();
        }
    }

    /**
     * Only the model key is accepted here, unlike removeFolios. If the active subscription is
     * removed and no other one lacks an end date, the refresh clears it and reports
     * isCurrentlySubscribed changing from true to false.
     */
    public void removeSubscriptions(ModificationKey modificationKey, List<Subscription> subscriptions) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        
        List<SubscriptionHashKey> keys = new ArrayList<SubscriptionHashKey>();
        for (Subscription subscription : subscriptions) {
            keys.add(subscription.getHashKey());
        }

        SignalingHashMap<SubscriptionHashKey, Subscription> subscriptionMap = _getSubscriptions();
        synchronized(this) {
            subscriptionMap.removeAll(keys);
            refreshIsCurrentlySubscribed();
        }
    }

    /**
     * Starts an update only when no state-changing operation is running; returns null otherwise,
     * or when start reports a double start.
     */
    public LibraryUpdate update() {
        if (getCurrentStateChangingOperation() == null) {
            LibraryUpdate op = _operationFactory.createUpdate(this);
            try {
                op.start(_executor);
                return op;
            } catch (Operation.DoubleStartException ex) {
                DpsLog.w(DpsLogCategory.MODEL, ex, "Unexpected double start");
            }
        }
        return null;
    }

    public SignIn signIn(String username, String password) {
        if (getCurrentStateChangingOperation() == null) {
            SignIn op = _operationFactory.createSignIn(username, password, null);
            try {
                op.start(_executor);
                return op;
            } catch (Operation.DoubleStartException ex) {
                DpsLog.w(DpsLogCategory.MODEL, ex, "Unexpected double start");
            }
        }
        return null;
    }

    /**
     * With nothing running, signs out at once and returns the operation. With an update running,
     * it cancels the update, signs out from a handler once the update's removed signal fires, and
     * returns null now. Any other running operation makes it return null and do nothing.
     */
    public SignOut signOut() {
        Operation<?> currentOperation = getCurrentStateChangingOperation();
        SignOut signOutOp = null;
        if (currentOperation == null) {
            signOutOp = _signOut();
        }
        else if (currentOperation instanceof LibraryUpdate) {
            ((LibraryUpdate)currentOperation).getRemovedSignal().addOnce(_chainedSignOutHandler);
            currentOperation.cancel();
        }
        return signOutOp;
    }

    /**
     * A flag indicating if the {@link LibraryModel} is currently signed in.
     * Synced with the {@link AuthenticationProvider}.
     */
    public boolean isSignedIn() {
        return _authenticationProvider.isAuthenticated();
    }

    /**
     * Loads the subscriptions first if they haven't been loaded yet.
     */
    public boolean isCurrentlySubscribed() {
        // _activeSubscription is set only by refreshes, which loading runs, so the load has to
        // happen before the field is read.
        if (!_haveLoadedSubscriptions.get()) {
            _getSubscriptions();
        }

        return _activeSubscription != null;
    }

    /**
     * Unlike update and signIn, this returns the created operation even when start throws a double
     * start; it returns null only when another state-changing operation is running.
     */
    public Subscribe subscribe(String productId, PurchasingService.PurchaseResponse response) {
        Subscribe subscribe = null;

        if (getCurrentStateChangingOperation() == null) {
            subscribe = _operationFactory.createSubscribe(this, productId, response);
            try {
                subscribe.start(_executor);
            } catch (Operation.DoubleStartException ex) {
                DpsLog.w(DpsLogCategory.MODEL, ex, "Unexpected double start");
            }
        }
        return subscribe;
    }

    /**
     * Compares by identity, so only the exact instance handed out by registerOperation passes, and
     * only until operationComplete replaces it.
     */
    public synchronized boolean validateKey(ModificationKey key) {
        return key == _modificationKey;
    }

    /**
     * This key is handed to the current state changing {@link Operation} and must be held by any outside classes in order
     * for those classes to make any state changing modifications to the {@link LibraryModel}.
     */
    protected ModificationKey _modificationKey = new ModificationKey();

    /**
     * Holds every registered operation by id, whether state-changing or not; entries are removed
     * in operationComplete.
     */
    protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();

    public synchronized Operation<?> getCurrentStateChangingOperation() {
        return _currentStateChangingOperation;
    }
    /**
     * Set in registerOperation and cleared in operationComplete only when that same instance
     * finishes.
     */
    protected Operation<?> _currentStateChangingOperation = null;

    /**
     * An operation that is not state-changing is only recorded. A state-changing one takes the
     * empty slot, receives the current key and produces a currentStateChangingOperation change
     * from null to itself. The dispatch comes after the map update while the model's lock is still
     * held, so handlers run under that lock.
     */
    @Override
    public synchronized void registerOperation(Operation<?> operation) {
        List<PropertyChange<LibraryModel>> changes = null;
        if (operation.isStateChanging()) {
            if (_currentStateChangingOperation != null) {
                // Throws before any state is touched, so the running operation and the key stay as
                // they were.
                throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
            }

            _currentStateChangingOperation = operation;
            operation.provideKey(_modificationKey);
            changes = PropertyChange.createList(this, "currentStateChangingOperation", null, _currentStateChangingOperation);
        }

        _currentOperations.put(operation.getId(), operation);

        if (changes != null) {
            _changedSignal.dispatch(changes);
        }
    }

    @Override
    public synchronized void operationComplete(Operation<?> operation) {
        // Called for any registered operation, but only the one in the slot frees it.
        _currentOperations.remove(operation.getId());

        if (_currentStateChangingOperation == operation) {
            _currentStateChangingOperation = null;
            // A new key makes the finished operation's copy fail validateKey, because that check
            // compares identity.
            _modificationKey = new ModificationKey();
            List<PropertyChange<LibraryModel>> changes = PropertyChange.createList(this, "currentStateChangingOperation", operation, null);
            _changedSignal.dispatch(changes);
        }
    }

    /**
     * The last modified date of the library on the server.
     */
    public synchronized String getServerLastModifiedDate() {
        return _serverLastModifiedDate;
    }
    /**
     * Sets the last modified date of the library on the server.
     * @param key The {@link ModificationKey} of the current state changing {@link Operation}.
     */
    public void setServerLastModifiedDate(ModificationKey key, String serverLastModifiedDate) {
        // The key is checked outside the lock and only the assignment is synchronized, which pairs
        // it with the synchronized getter.
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        synchronized(this) {
            _serverLastModifiedDate = serverLastModifiedDate;
        }
    }
    private String _serverLastModifiedDate = null;

    /**
     * Copies the values of both maps under the lock, then persists each item outside it so
     * database writes do not hold the model's lock. Subscriptions are written before folios, and a
     * database error ends the loop, so the items after it are not written by this call.
     */
    public void persist() {
        try {
            Map<SubscriptionHashKey, Subscription> subscriptions = _getSubscriptions();
            Map<String, Folio> folios = _getFolios();
            List<Subscription> subscriptionList;
            List<Folio> folioList;
            synchronized (this) {
                subscriptionList = new ArrayList<Subscription>(subscriptions.values());
                folioList = new ArrayList<Folio>(folios.values());
            }
            for (Subscription subscription : subscriptionList) {
                subscription.persist();
            }
            for (Folio folio : folioList) {
                folio.persist();
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist LibraryModel state to database");
        }
    }

    @Inject
    FolioFactory _folioFactory;

    @Inject
    AssetUtils _assetUtils;

    @Inject
    SettingsService _settingsService;
    @Inject
    PersistenceManager _persistenceManager;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    BackgroundExecutor _executor;

    /**
     * Set once in the constructor; its authentication-changed signal drives the isSignedIn events.
     */
    final AuthenticationProvider _authenticationProvider;
    @Inject
    SignalFactory _signalFactory;

    private AtomicBoolean _haveLoadedFolios = new AtomicBoolean(false); //Used so we know we have actually loaded the folios, versus just an empty list
    /**
     * Set by the first _getSubscriptions call and, unlike the folio flag, never cleared.
     */
    protected AtomicBoolean _haveLoadedSubscriptions = new AtomicBoolean(false);
    private final SignalingHashMap<String, Folio> _folios = new SignalingHashMap<String, Folio>();
    private final SignalingHashMap<SubscriptionHashKey, Subscription> _subscriptions = new SignalingHashMap<SubscriptionHashKey, Subscription>();
    /**
     * The first subscription found with no end date, or null; while one is set, the model listens
     * to its changed signal.
     */
    private Subscription _activeSubscription = null;

    // Signs out once the cancelled update has been removed.
    private final Signal.Handler<Operation<Void>> _chainedSignOutHandler = new Signal.Handler<Operation<Void>>() {
        // Calls _signOut, which still does nothing if another state-changing operation has taken
        // the slot by then; the SignOut it creates is returned to no caller.
        @Override
        public void onDispatch(Operation<Void> operation) {
            _signOut();
        }
    };

    /**
     * Shared by signOut and the chained handler; returns null if an operation is already running
     * or if start reports a double start.
     */
    private SignOut _signOut() {
        if (getCurrentStateChangingOperation() == null) {
            SignOut op = _operationFactory.createSignOut();
            try {
                op.start(_executor);
                return op;
            } catch (Operation.DoubleStartException ex) {
                DpsLog.w(DpsLogCategory.MODEL, ex, "Unexpected double start");
            }
        }
        return null;
    }
    /**
     * Makes the first subscription whose end date is null the active one and moves the endDate
     * listener onto it. An event is sent only when the model goes between having and not having an
     * active subscription; for example, going from none to one reports isCurrentlySubscribed
     * changing from false to true.
     */
    private void refreshIsCurrentlySubscribed() {
        boolean currentlySubscribed = false;
        boolean changed = false;

        Map<SubscriptionHashKey, Subscription> subscriptions = _getSubscriptions();
        synchronized(this) {
            for (Subscription subscription : subscriptions.values()) {
                if (subscription.getEndDate() == null) {
                    currentlySubscribed = true;
                    if (_activeSubscription != subscription) {
                        // True only if there was no active subscription before; replacing one
                        // active subscription with another keeps the answer true, so nothing is
                        // reported.
                        changed = _activeSubscription == null;
                        if (_activeSubscription != null) {
                            _activeSubscription.getChangedSignal().remove(_subscriptionChangedHandler);
                        }
                        _activeSubscription = subscription;
                        _activeSubscription.getChangedSignal().add(_subscriptionChangedHandler);
                    }
                    break;
                }
            }


            // No subscription lacks an end date but one was active, so the active one is cleared
            // and the change from true to false is reported.
            if (!currentlySubscribed && _activeSubscription != null) {
                currentlySubscribed = false;
                _activeSubscription = null;
                changed = true;
            }
        }

        if (changed) {
            // The old value is the negation of the new one, because changed is set only when the
            // answer flips.
            _changedSignal.dispatch(PropertyChange.createList(this, "isCurrentlySubscribed", !currentlySubscribed, (currentlySubscribed)));
        }

    }

    /**
     * Refreshes only on an endDate change, such as the active subscription getting an end date and
     * so no longer counting as current.
     */
    private final Signal.Handler<List<PropertyChange<Subscription>>> _subscriptionChangedHandler = new Signal.Handler<List<PropertyChange<Subscription>>>() {

        @Override
        public void onDispatch(List<PropertyChange<Subscription>> changes) {
            for (PropertyChange<Subscription> change : changes) {
                if (change.getPropertyName().equals("endDate")) {
                    refreshIsCurrentlySubscribed();
                }
            }
        }
    };

    private final Signal.Handler<Boolean> _authenticationChangedHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(Boolean isAuthenticated) {
            // Reports the old value as the opposite of the new one, so each authentication event
            // is sent as a flip of isSignedIn.
            _changedSignal.dispatch(PropertyChange.createList(LibraryModel.this, "isSignedIn", !isAuthenticated, isAuthenticated));
        }
    };
}
