/*
 * Builds the single ActivityLifecycleService for the Dagger graph by constructor injection. attach
 * asks the linker for the MainApplication and SignalFactory bindings, getDependencies reports both
 * as needed by get, and get passes their values to the constructor. IS_SINGLETON lets the graph
 * keep one instance.
 */
package com.belrerel.android.momentum.utils;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Provider}-based implementation of {@code com.belrerel.android.momentum.utils.ActivityLifecycleService}.
 */
public final class ActivityLifecycleService$$InjectAdapter extends Binding<ActivityLifecycleService> implements Provider<ActivityLifecycleService> {
  private Binding<MainApplication> app;
  private Binding<SignalFactory> signalFactory;

  public ActivityLifecycleService$$InjectAdapter() {
    super("com.belrerel.android.momentum.utils.ActivityLifecycleService", "members/com.belrerel.android.momentum.utils.ActivityLifecycleService", IS_SINGLETON, ActivityLifecycleService.class);
  }

  @Override
  public void attach(Linker linker) {
    app = (Binding<MainApplication>) linker.requestBinding("com.belrerel.android.momentum.MainApplication", ActivityLifecycleService.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.belrerel.android.momentum.signal.SignalFactory", ActivityLifecycleService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings go into getBindings rather than injectMembersBindings because they are
    // constructor arguments, not injected fields.
    getBindings.add(app);
    getBindings.add(signalFactory);
  }

  @Override
  public ActivityLifecycleService get() {
    // The argument order must match the constructor: the application first, then the factory.
    return new ActivityLifecycleService(app.get(), signalFactory.get());
  }

}
