/*
 * A Dagger binding that can both create and inject FolioOpenController. attach resolves the
 * SettingsService binding through the linker, and getDependencies reports it. get() builds a
 * controller with its no-argument constructor and fills its settings field through injectMembers
 * before handing it out.
 */
package com.belrerel.android.momentum.library;

import com.belrerel.android.momentum.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * FolioOpenControllerInjectAdapter is an adapter for FolioOpenController.
 *
 */
public final class FolioOpenController$$InjectAdapter extends Binding<FolioOpenController> implements MembersInjector<FolioOpenController>, Provider<FolioOpenController> {
    private Binding<SettingsService> _settingsService;

    public FolioOpenController$$InjectAdapter() {
        // Unlike a members-only adapter, this one has a provide key, so the graph can supply
        // instances. The true flag marks the binding as a singleton, matching the class's
        // @Singleton annotation.
        super("com.belrerel.android.momentum.library.FolioOpenController", "members/com.belrerel.android.momentum.library.FolioOpenController", true, FolioOpenController.class);
    }

    @Override
    public void attach(Linker linker) {
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.belrerel.android.momentum.configuration.SettingsService", FolioOpenController.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_settingsService);
    }

    @Override
    public FolioOpenController get() {
        FolioOpenController result = new FolioOpenController();
        // Injection happens before the controller is returned, so _settingsService is set by the
        // time any caller uses it.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(FolioOpenController object) {
        object._settingsService = _settingsService.get();
    }
}
