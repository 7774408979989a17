/*
 * Tracks the device's active network and publishes changes through a signal. The constructor hooks
 * application lifecycle callbacks so that each resumed activity calls monitorNetworkState and each
 * paused one calls stopMonitoringNetworkState. A reference count registers the connectivity
 * receiver on the first monitor call and unregisters it when the last one stops. Broadcasts and
 * the public updateNetworkInfo both feed updateNetworkInfo(NetworkInfo), which compares the new
 * info with the cached one field by field. Only on a change does it update the cached state, log
 * it and dispatch the signal.
 */
package com.belrerel.android.momentum.utils;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.net.ConnectivityManagerCompat;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetworkUtils {
    private ConnectivityManager _connectivityManager;
    private boolean _isConnected = false;
    private NetworkInfo _networkInfo = null;
    /**
     * Count of monitorNetworkState calls not yet matched by a stop; the receiver is registered
     * while this is above zero.
     */
    private int _monitorCount = 0;

    // Construct a broadcast receiver if we are monitoring changes to the network state.
    private BroadcastReceiver _connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Ignores the broadcast's extras and asks the ConnectivityManager for the current
            // active network, which may be null.
            ConnectivityManager connMgr = ( ConnectivityManager )context.getSystemService( Context.CONNECTIVITY_SERVICE );

            updateNetworkInfo( connMgr.getActiveNetworkInfo() );
        }
    };

    /**
     * Captured at field initialisation and used for both registerReceiver and unregisterReceiver,
     * so both calls go to the same context.
     */
    Context _context = MainApplication.getAppContext();

    /**
     * Created once in the constructor; it is dispatched with the new NetworkInfo, possibly null,
     * each time updateNetworkInfo detects a change.
     */
    private final SignalFactory.SignalImpl<NetworkInfo> _networkChangedSignal;

    @Inject
    public NetworkUtils(SignalFactory signalFactory, ConnectivityManager connectivityManager, Application app) {

        // Each resume adds a monitor and each pause removes one, so by default only a foreground
        // activity keeps the receiver alive. Example: a separate monitorNetworkState call raises
        // the count to 1, a resume makes it 2, a pause brings it back to 1, and the receiver stays
        // registered.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                monitorNetworkState();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                stopMonitoringNetworkState();
            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }
        });

        _connectivityManager = connectivityManager;
        _networkChangedSignal = signalFactory.createSignal();
    }

    /**
     * If you are going to watch the network state for more than just the current Activity, call this.
     */
    public synchronized void monitorNetworkState() {

        // Only the step up from zero registers the receiver; the immediate update fills the cached
        // state without waiting for the next broadcast.
        if (_monitorCount == 0) {
            _context.registerReceiver(_connectivityReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));

            updateNetworkInfo();
        }

        _monitorCount++;
    }

    /**
     * Once you are done watching the network state, call this to undo the receiver.
     */
    public synchronized void stopMonitoringNetworkState() {
        // The check runs before the decrement, so the receiver is unregistered only when the last
        // monitor leaves. A call at zero neither unregisters nor drives the count negative.
        if (_monitorCount == 1) {
            _context.unregisterReceiver(_connectivityReceiver);
        }

        if (_monitorCount > 0)
        {
            _monitorCount--;
        }
    }

    public void updateNetworkInfo() {
        // Polls the system and runs the result through the same change detection used for
        // broadcasts.
        ConnectivityManager connMgr = (ConnectivityManager)MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        updateNetworkInfo(networkInfo);
    }

    /**
     * Synchronized with the monitor methods, isOnline and getNetworkInfo, so readers never see
     * _networkInfo and _isConnected from two different updates.
     */
    synchronized void updateNetworkInfo(NetworkInfo networkInfo)
    {
        // Resolved from the system service if none was injected. isNetworkMetered reads this same field.
        if ( _connectivityManager == null )
        {
            _connectivityManager = ( ConnectivityManager )_context.getSystemService( Context.CONNECTIVITY_SERVICE );
        }

        boolean isDifferent = false;

        // A differing field, or exactly one side null, replaces the cached info. Losing the
        // network leaves _networkInfo null and _isConnected false.
        if ( !areNetworkInfosEqual( _networkInfo, networkInfo ) )
        {
            _networkInfo = networkInfo;
            _isConnected = _networkInfo != null && _networkInfo.isConnected();

            isDifferent = true;
        }
        else if ( _networkInfo != null && _networkInfo.isConnected() != _isConnected )
        {
            // update the connected flag if only the connection state has changed but other details are the same
            _isConnected = _networkInfo.isConnected();

            isDifferent = true;
        }

        // Both branches end here, so a change is logged and dispatched exactly once, and a
        // repeated identical broadcast produces nothing.
        if ( isDifferent )
        {
            if ( _networkInfo != null )
            {
                DpsLog.d(DpsLogCategory.UTILS, "Network: %s", MoreObjects.toStringHelper(_networkInfo)
                        .add("type", _networkInfo.getTypeName())
                        .add("subtype", _networkInfo.getSubtypeName())
                        .add("extra", _networkInfo.getExtraInfo())
                        .add("state", _networkInfo.getState())
                        .add("detailedState", _networkInfo.getDetailedState())
                        .add("isAvailable", _networkInfo.isAvailable())
                        .add("isFailover", _networkInfo.isFailover())
                        .add("isRoaming", _networkInfo.isRoaming())
                        .add("reason", _networkInfo.getReason())
                        .add("isMetered", ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager))
                        .toString());
            }
            else
            {
                DpsLog.d(DpsLogCategory.UTILS, "Network: none");
            }

            // Dispatched while this object's lock is still held; listeners get the cached info,
            // which is null when there is no active network.
            _networkChangedSignal.dispatch( _networkInfo );
        }
    }

    /**
     * Returns the cached flag, not a live query; it stays false until the first update after
     * monitoring starts or updateNetworkInfo is called.
     */
    public synchronized boolean isOnline() {
        return _isConnected;
    }

    public synchronized NetworkInfo getNetworkInfo() {
        return _networkInfo;
    }

    /**
     * The signal fires only from updateNetworkInfo, so subscribers hear nothing while no
     * monitoring is active and nobody polls.
     */
    public Signal<NetworkInfo> getNetworkChangedSignal() {
        return _networkChangedSignal;
    }

    /**
     * Check if the connection on which we're transmitting is metered. This will require the
     * ACCESS_NETWORK_STATE permission.
     *
     * @return true if the connection is metered, and false otherwise
     */
    public boolean isNetworkMetered()
    {
        // Queries the system on each call rather than reading the cached _networkInfo, so it may
        // disagree with getNetworkInfo until the next update.
        return ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager);
    }

    /**
     * Two infos for the same Wi-Fi type that differ only in extra info or reason count as
     * different. Objects.equal boxes the primitive results and accepts null strings.
     */
    boolean areNetworkInfosEqual(NetworkInfo a, NetworkInfo b) {

        boolean isEqual;

        // The same reference, including both null, counts as equal. Passing the cached object back
        // therefore compares equal, and only the else-if in updateNetworkInfo can notice its
        // changed connected state.
        if (a == b)
        {
            isEqual = true;
        }
        else if (a == null || b == null)
        {
            isEqual = false;
        }
        else
        {
            isEqual =
                Objects.equal(a.getType(), b.getType()) &&
                Objects.equal(a.getSubtype(), b.getSubtype()) &&
                Objects.equal(a.getState(), b.getState()) &&
                Objects.equal(a.getDetailedState(), b.getDetailedState()) &&
                Objects.equal(a.isAvailable(), b.isAvailable()) &&
                Objects.equal(a.isFailover(), b.isFailover()) &&
                Objects.equal(a.isRoaming(), b.isRoaming()) &&
                Objects.equal(a.getExtraInfo(), b.getExtraInfo()) &&
                Objects.equal(a.getReason(), b.getReason());
        }

        return isEqual;
    }
}
