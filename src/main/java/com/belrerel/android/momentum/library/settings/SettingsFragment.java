/*
 * Builds the settings screen from an XML preference resource, with its services injected from the
 * application graph in the constructor. onCreate hides the analytics preference unless an opt-in
 * flag is set, hides the storage location preference when there is no external storage, and
 * subscribes to storage changes. refreshUi runs once the activity exists and again on each storage
 * change, updating the storage summary and whether it can be tapped. Tapping the storage
 * preference opens a selector dialog.
 */
package com.belrerel.android.momentum.library.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.utils.FileUtils;
import com.belrerel.android.momentum.utils.StorageLocation;
import com.belrerel.android.momentum.utils.StorageUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/** Fragment that allows users to change settings within the application. */
public class SettingsFragment extends PreferenceFragment {

    @Inject
    SettingsService _settingsService;

    @Inject
    StorageUtils _storageUtils;

    @Inject
    FileUtils _fileUtils;

    /**
     * The handler is kept in a field so one instance is registered; it can fire while the fragment
     * is detached, which refreshUi guards with isAdded.
     */
    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void value) {
            refreshUi();
        }
    };

    /** The Preference corresponding to the analytics enabled preference. */
    private Preference _analyticsEnabledPreference = null;

    /** The Preference corresponding to the storage location. */
    private Preference _storageLocationPreference = null;

    public SettingsFragment() {
        // Injection happens at construction, so the services are set before onCreate reads them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        // Exclude any preferences as appropriate.
        _analyticsEnabledPreference = findPreference(getResources().getString(R.string.pref_analyticsEnabled));
        _storageLocationPreference = findPreference(getResources().getString(R.string.pref_storageLocation));

        Boolean showOptInDialog = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        // A null setting is treated like false, so the analytics preference stays only when the
        // stored value is true.
        if (showOptInDialog == null || !showOptInDialog) {
            getPreferenceScreen().removePreference(_analyticsEnabledPreference);
        }

        // Without external directories there is no other place to choose, so the storage
        // preference is dropped.
        if (_storageUtils.getExternalStorageDirs().isEmpty()) {
            getPreferenceScreen().removePreference(_storageLocationPreference);
        }

        _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first refresh waits until the activity is created, because the refresh needs the
        // fragment attached to use resources.
        refreshUi();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        // If the selected preference is the storage location, and no picker is showing yet, display a picker.
        if (preference == _storageLocationPreference) {
            // The tag lookup keeps a second tap from stacking another dialog;
            // executePendingTransactions commits the show right away so a quick repeat tap finds
            // it.
            if (getFragmentManager().findFragmentByTag("storageSelectorFragmentTag") == null) {
                StorageSelectorFragment fragment = new StorageSelectorFragment();
                fragment.show(getFragmentManager(), "storageSelectorFragmentTag");
                getFragmentManager().executePendingTransactions();
            }
        }

        // Returning false leaves further click handling to the default behavior.
        return false;
    }

    /** Refresh the UI of this settings fragment so the settings will reflect the latest changes. */
    private void refreshUi() {
        if (isAdded()) {
            StorageLocation selectedStorageLocation = _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());
            // When the selected volume id maps to no location, the summary and enabled state are
            // left as they were.
            if (selectedStorageLocation != null) {
                if (selectedStorageLocation.isInternal()) {
                    _storageLocationPreference.setSummary(R.string.settings_storageLocationDescriptionInternalStorage);
                } else if (selectedStorageLocation.canWrite()) {
                    // Both halves of the size pair fill the format string, and getTotalBytes is
                    // read once for each half.
                    _storageLocationPreference.setSummary(
                            String.format(
                                    getResources().getString(R.string.settings_storageLocationDescriptionSDCard),
                                    _fileUtils.getReadableFileSize(selectedStorageLocation.getTotalBytes()).first,
                                    _fileUtils.getReadableFileSize(selectedStorageLocation.getTotalBytes()).second));
                } else {
                    _storageLocationPreference.setSummary(R.string.settings_storageLocationDescriptionReadOnlySDCard);
                }

                // Remove any null external storage locations, and determine if the picker should be
                // enabled (i.e. if there is an external storage directory, or the selected location isn't internal).
                List<File> externalStorageDirs = _storageUtils.getExternalStorageDirs();
                // This removes every null entry, not just the first.
                externalStorageDirs.removeAll(Collections.singleton(null));
                // For example, one SD directory gives enabled, and no directories with internal
                // selected gives disabled. No directories with a non-internal selection still
                // gives enabled.
                _storageLocationPreference.setEnabled(!(externalStorageDirs.size() <= 0 && selectedStorageLocation.isInternal()));
            }
        }
    }
}
