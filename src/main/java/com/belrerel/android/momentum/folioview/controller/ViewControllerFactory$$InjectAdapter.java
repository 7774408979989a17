/*
 * Supplies ViewControllerFactory instances to the dagger object graph and fills their three
 * injected fields. attach asks the Linker for the SignalFactory, FolioViewUtils and
 * SettingsService bindings by their class-name keys. get builds an instance through the
 * no-argument constructor and hands it to injectMembers, which takes one value from each binding.
 * attach must run before get or injectMembers, because the binding fields stay null until then.
 */
package com.belrerel.android.momentum.folioview.controller;

import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ViewControllerFactory$$InjectAdapter extends Binding<ViewControllerFactory> implements MembersInjector<ViewControllerFactory>, Provider<ViewControllerFactory> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<SettingsService> _settingsService;

  public ViewControllerFactory$$InjectAdapter() {
    // The true flag marks the binding as a singleton, which matches the @Singleton annotation on
    // ViewControllerFactory.
    super("com.belrerel.android.momentum.folioview.controller.ViewControllerFactory", "members/com.belrerel.android.momentum.folioview.controller.ViewControllerFactory", true, ViewControllerFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified name of the dependency. The casts are unchecked, so each key
    // has to name the type of the field it fills.
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.belrerel.android.momentum.signal.SignalFactory", ViewControllerFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("com.belrerel.android.momentum.folioview.controller.FolioViewUtils", ViewControllerFactory.class);
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.belrerel.android.momentum.configuration.SettingsService", ViewControllerFactory.class);
  }

  /**
   * Adds the bindings needed to inject the members of this class.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> injectedModules) {
    injectedModules.add(_signalFactory);
    injectedModules.add(_folioViewUtils);
    injectedModules.add(_settingsService);

  }

  /**
   * Creates a new instance and injects its members.
   */
  @Override
  public ViewControllerFactory get() {
    ViewControllerFactory result = new ViewControllerFactory();
    // Fields are injected only after construction, so the constructor body cannot use them.
    injectMembers(result);
    return result;
  }

  /**
   * Injects the bound dependencies into the given instance.
   */
  @Override
  public void injectMembers(ViewControllerFactory object) {
    // Each value comes from a binding linked in attach; if attach has not run, these fields are
    // null and the calls throw NullPointerException.
    object._signalFactory = _signalFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._settingsService = _settingsService.get();

  }
}
