/*
 * Dagger binding that builds SettingsFragment instances and fills their injected fields. The
 * linker calls attach first to resolve the SettingsService, StorageUtils and FileUtils bindings by
 * type name, and getDependencies then reports those three as members-injection dependencies. Only
 * after that can get or injectMembers run, since the binding fields stay null until attach. Each
 * get call creates a new fragment and injects it.
 */
package com.belrerel.android.momentum.library.settings;

import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.utils.FileUtils;
import com.belrerel.android.momentum.utils.StorageUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/** Dagger injection adapter that provides SettingsFragment instances and injects their members. */
public final class SettingsFragment$$InjectAdapter extends Binding<SettingsFragment> implements MembersInjector<SettingsFragment>, Provider<SettingsFragment> {
    private Binding<SettingsService> _settingsService;

    private Binding<StorageUtils> _storageUtils;

    private Binding<FileUtils> _fileUtils;

    public SettingsFragment$$InjectAdapter() {
        // The provide key is the class name and the members key is the same name with a "members/"
        // prefix; false marks the binding as non-singleton, so each get returns a new fragment.
        super("com.belrerel.android.momentum.library.settings.SettingsFragment",
                "members/com.belrerel.android.momentum.library.settings.SettingsFragment", false,
                SettingsFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        // The linker returns untyped bindings, hence the unchecked casts; SettingsFragment.class
        // is passed as the requesting class.
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.belrerel.android.momentum.configuration.SettingsService", SettingsFragment.class);
        _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.StorageUtils", SettingsFragment.class);
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.FileUtils", SettingsFragment.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three go into the members set rather than the get set, because they fill fields and
        // are not constructor arguments.
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_storageUtils);
        injectMembersBindings.add(_fileUtils);
    }

    @Override
    public SettingsFragment get() {
        SettingsFragment settingsFragment = new SettingsFragment();
        injectMembers(settingsFragment);
        return settingsFragment;
    }

    @Override
    public void injectMembers(SettingsFragment settingsFragment) {
        // The fields are package-private, which lets this adapter in the same package assign them
        // directly.
        settingsFragment._settingsService = _settingsService.get();
        settingsFragment._storageUtils = _storageUtils.get();
        settingsFragment._fileUtils = _fileUtils.get();
    }
}
