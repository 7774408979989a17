/*
 * Dagger members injector for OverlayTracker: attach looks up the bindings for FolioViewUtils and
 * TrackerService, getDependencies reports them, and injectMembers copies their current values into
 * the tracker's injected fields. attach must run before injectMembers, because both binding fields
 * stay null until then.
 */
package com.belrerel.android.momentum.analytics.overlays;

import com.belrerel.android.momentum.analytics.TrackerService;
import com.belrerel.android.momentum.folioview.controller.FolioViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<OverlayTracker>} implementation which satisfies
 * Dagger's infrastructure requirements by injecting the @Inject fields.
 */
public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker> implements MembersInjector<OverlayTracker>{
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<TrackerService> _trackerService;

    // Constructor
    public OverlayTracker$$InjectAdapter() {
        // A null provide key with a members key means this binding only fills the fields of an
        // existing OverlayTracker, and it is not a singleton.
        super(null, "members/com.belrerel.android.momentum.analytics.overlays.OverlayTracker", false, OverlayTracker.class);
    }

    // Link @Inject Fields
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.belrerel.android.momentum.folioview.controller.FolioViewUtils", OverlayTracker.class);
        _trackerService = (Binding<TrackerService>) linker.requestBinding("com.belrerel.android.momentum.analytics.TrackerService", OverlayTracker.class);
    }

    // Return @Inject Dependencies
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_trackerService);
    }

    // Assign @Inject Fields
    @Override
    public void injectMembers(OverlayTracker o) {
        // Both fields must be set here, because the tracker's constructor calls computeScreenIndex
        // on _folioViewUtils right after injection.
        o._folioViewUtils = _folioViewUtils.get();
        o._trackerService = _trackerService.get();
    }
}
