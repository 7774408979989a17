/*
 * Tracks the storage locations the app can use and which volume is selected. The constructor
 * subscribes to activity resume and pause signals. On resume it registers a receiver for media
 * mount and removal intents and rebuilds the location list; on pause it unregisters that receiver.
 * refreshLocations collects the primary external files directory plus secondary directories named
 * by environment variables, turns each into a StorageLocation, and keeps the selected volume
 * listed even when it is absent. It then fires the storage-changed signal. The selected id and
 * capacity are cached in fields and persisted in the "StoragePrefs" preferences, and writing the
 * id key also fires that signal through the preference listener.
 */
package com.belrerel.android.momentum.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance owns the location list, the receiver and the preference listener.
 * getLocations, getLocation and refreshLocations all lock on this instance.
 */
@Singleton
public class StorageUtils implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Inject DeviceUtils _deviceUtils;
    @Inject FileUtils _fileUtils;
    @Inject StorageLocationFactory _storageLocationFactory;
    /**
     * Stays null until the first getLocations or refresh. After that the same list object is
     * cleared and refilled, so a list already returned to a caller changes underneath it.
     */
    private List<StorageLocation> _locations;
    Context _context;
    /**
     * A null value in either cache means the preference has not been read yet.
     */
    private String _selectedId;
    private Long _selectedCapacity;
    private SharedPreferences _sharedPreferences;
    private BroadcastReceiver _storageReceiver;
    //region Signals
    private final SignalFactory.SignalImpl<Void> _storageChangedSignal;

    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity param) {
            // Each resume re-registers the receiver and rebuilds the list, so changes made while
            // paused are picked up.
            monitorStorage();
        }
    };

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity param) {
            stopMonitoringStorage();
        }
    };
    //endregion

    /**
     * Constructor (Dagger)
     * @param sharedPreferencesFactory The preferences factory to use.
     * @param backgroundExecutor The background executor.
     * @param signalFactory The signal factory.
     * @param lifecycleService The lifecycle service.
     */
    @Inject
    public StorageUtils(SharedPreferencesFactory sharedPreferencesFactory,
    		BackgroundExecutor backgroundExecutor,
    		SignalFactory signalFactory,
    		ActivityLifecycleService lifecycleService) {
        _locations = null;
        _context = MainApplication.getAppContext();
        _selectedId = null;
        _selectedCapacity = null;
        _sharedPreferences = null;
        _storageReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                DpsLog.d(DpsLogCategory.UTILS, "Storage intent: %s for %s", intent.getAction(), intent.getData());
                // All four media actions lead to the same full rebuild; the intent's data is only
                // logged.
                refreshLocations();
            }
        };

        lifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
        lifecycleService.getActivityPausedSignal().add(_activityPausedHandler);

        _sharedPreferences = sharedPreferencesFactory.getSharedPreferences("StoragePrefs", Context.MODE_PRIVATE);
        // Registering this object means a selected-id write from setSelectedLocationVolumeId comes
        // back through onSharedPreferenceChanged.
        _sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        _storageChangedSignal = signalFactory.createSignal();
    }
    /**
     * Dispatches the storage changed signal when the selected storage id changes.
     * @param sharedPreferences The shared preferences.
     * @param key The specific key of the preference that changed.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the id key dispatches; capacity changes fire nothing. A removed id key also reaches
        // this branch.
        if (key.equals("selectedStorageId")) {
            _storageChangedSignal.dispatch(null);
        }
    }

    /**
     * Gets the signal that provides a notification of changes.
     * @return the signal that provides notification of changes.
     */
    public Signal<Void> getStorageChangedSignal() {
        return _storageChangedSignal;
    }

    public void setSelectedLocationVolumeId(String id) {
        // A null cache always causes a write. For example, cached "internal" with id "internal"
        // skips the write, while cached "internal" with id null stores null and removes the key,
        // so the next getter call returns "internal" again.
        if ((_selectedId == null) || (_selectedId.equals(id) != true)) {
            _selectedId = id;
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            if (id != null) {
                editor.putString("selectedStorageId", id);
            } else {
                editor.remove("selectedStorageId");
            }
            // apply() writes to disk asynchronously, but the cached field above is already
            // updated.
            editor.apply();
        }
    }

    public String getSelectedLocationVolumeId() {
        if (_selectedId == null) {
            // With no stored id, the selection falls back to "internal", and that value is then
            // cached.
            _selectedId = _sharedPreferences.getString("selectedStorageId", "internal");
        }
        return _selectedId;
    }

    public void setSelectedLocationCapacity(Long capacity) {
        // Uses the same change check as the id setter; Long.equals compares values, not
        // references.
        if ((_selectedCapacity == null) || (_selectedCapacity.equals(capacity) != true)) {
            _selectedCapacity = capacity;
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            if (capacity != null) {
                editor.putLong("selectedStorageCapacity", capacity);
            } else {
                editor.remove("selectedStorageCapacity");
            }
            editor.apply();
        }
    }

    public long getSelectedLocationCapacity() {
        if (_selectedCapacity == null) {
            // A missing key reads as 0, which is cached, so later calls skip the preferences.
            _selectedCapacity = Long.valueOf(_sharedPreferences.getLong("selectedStorageCapacity", 0L));
        }
        return _selectedCapacity.longValue();
    }

    public synchronized List<StorageLocation> getLocations() {
        if (_locations == null) {
            // Fills the list on first use; later calls return the existing list without refreshing
            // it.
            refreshLocations();
        }
        return _locations;
    }

    public synchronized StorageLocation getLocation(String volumeId) {
        // Matches the first location whose id equals volumeId under Objects.equal, so a null
        // volumeId matches a location with a null id.
        List<StorageLocation> locations = getLocations();
        for (StorageLocation location : locations) {
            if (Objects.equal(location.getVolumeId(), volumeId)) {
                return location;
            }
        }
        return null;
    }

    public List<File> getExternalStorageDirs() {
        List<String> paths = new ArrayList<String>();
        List<File> dirs = new ArrayList<File>();
        // The variable may hold several roots joined by File.pathSeparator; for example, "/a:/b"
        // gives two candidates.
        String secondaries = _deviceUtils.getEnv("SECONDARY_STORAGE");
        if (!Strings.isNullOrEmpty(secondaries)) {
            paths.addAll(Arrays.asList(secondaries.split(File.pathSeparator)));
        }
        String tertiary = _deviceUtils.getEnv("EXTERNAL_STORAGE2");
        if (!Strings.isNullOrEmpty(tertiary)) {
            paths.add(tertiary);
        }
        for (String path : paths) {
            // Each root maps to <root>/Android/data/<applicationId>/files, and ensureDirExists may
            // replace the File object.
            File dir = _fileUtils.buildPath(_fileUtils.createFile(path), "Android", "data", _deviceUtils.getApplicationId(), "files");
            dir = _fileUtils.ensureDirExists(dir);
            // Only the primary user gets writable locations; others get a null placeholder.
            if (_deviceUtils.isPrimaryUser() && _fileUtils.canWriteCompat(dir)) {
                dirs.add(dir);
            } else {
                dirs.add(null);
            }
        }
        // The result has one entry per candidate root, in order, and null entries mark unusable
        // ones.
        return dirs;
    }

    /*
     * Start monitoring the external storage.
     */
    private void monitorStorage() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addDataScheme("file");
        _context.registerReceiver(_storageReceiver, filter);
        // Rebuilds at once so the list matches current storage instead of waiting for the next
        // media intent.
        refreshLocations();
    }

    /*
     * Stop monitoring external storage.
     */
    private void stopMonitoringStorage() {
        // Be sure to stop receiving storage intents.
        try {
            _context.unregisterReceiver(_storageReceiver);
        } catch (IllegalArgumentException ignored) {
            // Receiver was not registered.
        }
    }

    /*
     * Refreshes the list of storage locations.
     * Dispatches the storage changed signal.
     */
    private synchronized void refreshLocations() {
        // This can run on the receiver's thread or on a getLocations caller's thread; the lock
        // keeps the clear-and-refill from interleaving.
        if (_locations == null) { 
            _locations = new ArrayList<StorageLocation>();
        }
        _locations.clear();
        // getExternalFilesDir returns null when shared storage is unavailable, and in that case no
        // primary entry is added.
        File primaryDir = MainApplication.getAppContext().getExternalFilesDir(null);
        if (primaryDir != null) {
            StorageLocation primary = _storageLocationFactory.createStorageLocation(primaryDir);
            if (primary != null) {
                _locations.add(primary);
            }
        }
        List<File> dirs = getExternalStorageDirs();
        for (File dir : dirs) {
            if (dir != null) {
                // Null entries from getExternalStorageDirs are skipped, and so are directories the
                // factory rejects with a null.
                StorageLocation loc = _storageLocationFactory.createStorageLocation(dir);
                if (loc != null) {
                    _locations.add(loc);
                }
            }
        }
        // Keep the selected location in the list even when it isn't currently available.
        String volId = getSelectedLocationVolumeId();
        // getLocation re-enters getLocations, but _locations is already non-null here, so no
        // second refresh starts.
        if (getLocation(volId) == null) {
            // Add a location built from the stored id and capacity.
            _locations.add(_storageLocationFactory.createStorageLocation(volId, getSelectedLocationCapacity()));
        }
        // Fires on every refresh, even when the list is unchanged.
        _storageChangedSignal.dispatch(null);
    }
}
