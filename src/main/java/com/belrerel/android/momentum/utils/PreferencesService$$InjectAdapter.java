/*
 * Dagger binding that creates PreferencesService from a single SharedPreferencesFactory. attach
 * looks the factory binding up by its fully qualified type name and getDependencies reports it.
 * get then resolves the factory and passes it to the constructor.
 */
package com.belrerel.android.momentum.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreferencesService$$InjectAdapter extends Binding<PreferencesService> implements Provider<PreferencesService> {
  private Binding<SharedPreferencesFactory> sharedPreferencesFactory;

  public PreferencesService$$InjectAdapter() {
    super("com.belrerel.android.momentum.utils.PreferencesService", "members/com.belrerel.android.momentum.utils.PreferencesService", true, PreferencesService.class);
  }

  @Override public void attach(Linker linker) {
    sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.belrerel.android.momentum.utils.SharedPreferencesFactory", PreferencesService.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(sharedPreferencesFactory);
  }

  @Override public PreferencesService get() {
    // The factory is only stored here; PreferencesService asks it for shared preferences later, on
    // first use.
    return new PreferencesService(sharedPreferencesFactory.get());
  }
}
