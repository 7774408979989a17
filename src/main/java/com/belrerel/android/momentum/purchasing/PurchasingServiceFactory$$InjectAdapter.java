package com.belrerel.android.momentum.purchasing;

import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding dagger.internal.Binding<PurchasingServiceFactory> used to inject members into
 * instances of {@link PurchasingServiceFactory}.
 */public final class PurchasingServiceFactory$$InjectAdapter extends Binding<PurchasingServiceFactory>        implements MembersInjector<PurchasingServiceFactory>, Provider<PurchasingServiceFactory> {
  /**
   * These bindings stay null until attach runs, so get and injectMembers work only after linking.
   */
  private Binding<SettingsService> _settingsService;  private Binding<LoggingService> _loggingService;
  public PurchasingServiceFactory$$InjectAdapter() {    super("com.belrerel.android.momentum.purchasing.PurchasingServiceFactory",            "members/com.belrerel.android.momentum.purchasing.PurchasingServiceFactory",            true, PurchasingServiceFactory.class);  }
  /**   * Used internally to link bindings/providers together.   */  @Override  @SuppressWarnings("unchecked")  public void attach(Linker linker) {
    // Key strings must match the bound types' fully qualified names exactly. Passing the factory
    // class as requester lets linking errors name it; the casts are unchecked.
    _settingsService = (Binding<SettingsService>) linker.requestBinding(                "com.belrerel.android.momentum.configuration.SettingsService", PurchasingServiceFactory.class);    _loggingService = (Binding<LoggingService>) linker.requestBinding(                "com.belrerel.android.momentum.logging.LoggingService", PurchasingServiceFactory.class);
  }
  /**   * Used internally obtain dependencies.   */  @Override  @SuppressWarnings("unchecked")  public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {    injectMembersBindings.add(_settingsService);    injectMembersBindings.add(_loggingService);  }
  /**   * Returns a fully-initialized instance of PurchasingServiceFactory, injecting dependencies   * into its fields as required.   */  @Override  @SuppressWarnings("unchecked")  public PurchasingServiceFactory get() {    PurchasingServiceFactory result = new PurchasingServiceFactory();    injectMembers(result);    return result;  }
  /**   * Injects any member fields on the given instance of PurchasingServiceFactory, injecting   * dependencies into its fields as required.   */  @Override  @SuppressWarnings("unchecked")  public void injectMembers(PurchasingServiceFactory object) {    object._settingsService = _settingsService.get();    object._loggingService = _loggingService.get();  }}
