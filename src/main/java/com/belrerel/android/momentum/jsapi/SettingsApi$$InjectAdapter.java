/*
 * Tells Dagger how to build a SettingsApi: get() calls the constructor with the resolved
 * TrackerService and then runs members injection, which here only delegates to the JsApiService
 * members binding. attach must run before get() or injectMembers, since both read the bindings it
 * fills.
 */
package com.belrerel.android.momentum.jsapi;

import com.belrerel.android.momentum.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * <p>Injection adapter for SettingsApi. This allows injection on non-Activity objects.</p>
 * Use with application.getApplicationGraph().inject(someInstance);
 *
 */
public final class SettingsApi$$InjectAdapter extends Binding<SettingsApi> implements
        MembersInjector<SettingsApi>, Provider<SettingsApi> {
    private Binding<TrackerService> trackerService;
    private Binding<JsApiService> supertype;

    public SettingsApi$$InjectAdapter() {
        // Both a provide key and a members key are given, so this binding can hand out new
        // instances as well as inject existing ones; false means each get() builds a fresh object.
        super("com.belrerel.android.momentum.jsapi.SettingsApi","members/com.belrerel.android.momentum.jsapi.SettingsApi", false, SettingsApi.class);
    }

    @Override
    public void attach(Linker linker) {
        this.trackerService = (Binding<TrackerService>) linker.requestBinding(
                "com.belrerel.android.momentum.analytics.TrackerService",
                SettingsApi.class);
        supertype = (Binding<JsApiService>)linker.requestBinding("members/com.belrerel.android.momentum.jsapi.JsApiService", SettingsApi.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // TrackerService is a constructor argument, so it is listed as a get binding, while the
        // supertype is only a members-injection dependency.
        getBindings.add(this.trackerService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public SettingsApi get() {
        SettingsApi result = new SettingsApi(trackerService.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SettingsApi object) {
        supertype.injectMembers(object);
    }
}
