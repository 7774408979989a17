/*
 * Fills the four injected fields of an existing CoverGridView from the application graph. attach
 * resolves one binding per dependency key, and getDependencies reports all four as
 * members-injection dependencies so Dagger links them. injectMembers then copies each binding's
 * get() value into the matching package-visible field. No supertype binding is requested, so only
 * fields declared on CoverGridView itself are set.
 */
package com.belrerel.android.momentum.library;

import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.library.model.LibraryModel;
import com.belrerel.android.momentum.utils.AssetUtils;
import com.belrerel.android.momentum.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * <p>Injection adapter for CoverGridView. This allows injection on non-Activity objects.</p>
 * Use with application.getApplicationGraph().inject(someInstance);
 *
 */
public final class CoverGridView$$InjectAdapter extends Binding<CoverGridView> implements
        MembersInjector<CoverGridView> {
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<LibraryModel> _libraryModel;
    private Binding<AssetUtils> _assetUtils;

    public CoverGridView$$InjectAdapter() {
        // A null provide key makes this a members-only binding: CoverGridView instances come from
        // its own constructors, which call inject(this).
        super(null, "members/com.belrerel.android.momentum.library.CoverGridView", false, CoverGridView.class);
    }

    @Override
    public void attach(Linker linker) {
        this._deviceUtils = (Binding<DeviceUtils>) linker.requestBinding(
                "com.belrerel.android.momentum.utils.DeviceUtils", CoverGridView.class);
        this._settingsService = (Binding<SettingsService>) linker.requestBinding(
                "com.belrerel.android.momentum.configuration.SettingsService", CoverGridView.class);
        this._libraryModel = (Binding<LibraryModel>) linker.requestBinding(
                "com.belrerel.android.momentum.library.model.LibraryModel", CoverGridView.class);
        this._assetUtils = (Binding<AssetUtils>) linker.requestBinding(
                "com.belrerel.android.momentum.utils.AssetUtils", CoverGridView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this._deviceUtils);
        injectMembersBindings.add(this._settingsService);
        injectMembersBindings.add(this._libraryModel);
        injectMembersBindings.add(this._assetUtils);
    }

    @Override
    public void injectMembers(CoverGridView object) {
        // These get() calls run during view construction, because CoverGridView injects itself
        // before reading _settingsService, _assetUtils and _libraryModel, so all four fields must
        // be non-null by the time injectMembers returns.
        object._deviceUtils = this._deviceUtils.get();
        object._settingsService = this._settingsService.get();
        object._libraryModel = this._libraryModel.get();
        object._assetUtils = this._assetUtils.get();
    }
}
