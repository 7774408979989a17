/*
 * Dagger binding that builds DirectEntitlementService through its constructor. The linker calls
 * attach first to resolve the five collaborator bindings by key, getDependencies then reports them
 * for graph checks, and get asks each binding for its instance and passes them to the constructor.
 * The class implements only Provider and not MembersInjector, so no field injection happens after
 * construction.
 */
package com.belrerel.android.momentum.entitlement;

import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.DeviceUtils;
import com.belrerel.android.momentum.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * GENERATED CODE.  DO NOT MODIFY.
 */
public final class DirectEntitlementService$$InjectAdapter extends Binding<DirectEntitlementService> implements Provider<DirectEntitlementService> {
  /**
   * Each of these stays null until attach links it, so get must only run after the linker has
   * attached this binding.
   */
  private Binding<SignalFactory> signalFactory;
  private Binding<HttpUtils> httpUtils;
  private Binding<SettingsService> settingsService;
  private Binding<DeviceUtils> deviceUtils;
  private Binding<DirectEntitlementParser> xmlParser;

  public DirectEntitlementService$$InjectAdapter() {
    // Passes the provide key, the members key, true so the graph keeps a single shared instance in
    // line with @Singleton, and the bound class.
    super("com.belrerel.android.momentum.entitlement.DirectEntitlementService", "members/com.belrerel.android.momentum.entitlement.DirectEntitlementService", true, DirectEntitlementService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.  This method is called only once.
   */
  @Override public void attach(Linker linker) {
    // Each key is the plain class name with no members/ prefix, so the linker returns a provider
    // of a full instance rather than a members injector.
    signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.belrerel.android.momentum.signal.SignalFactory", DirectEntitlementService.class);
    httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.belrerel.android.momentum.utils.HttpUtils", DirectEntitlementService.class);
    settingsService = (Binding<SettingsService>)linker.requestBinding("com.belrerel.android.momentum.configuration.SettingsService", DirectEntitlementService.class);
    deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.belrerel.android.momentum.utils.DeviceUtils", DirectEntitlementService.class);
    xmlParser = (Binding<DirectEntitlementParser>)linker.requestBinding("com.belrerel.android.momentum.entitlement.DirectEntitlementParser", DirectEntitlementService.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> injectables, Set<Binding<?>> needsMembersInjection) {
    // All five go into injectables and none into needsMembersInjection, because the service
    // receives everything through its constructor.
    injectables.add(signalFactory);
    injectables.add(httpUtils);
    injectables.add(settingsService);
    injectables.add(deviceUtils);
    injectables.add(xmlParser);
  }

  @Override public DirectEntitlementService get() {
    // Argument order must match the constructor parameters: signal factory, HTTP utils, settings,
    // device utils, then parser.
    return new DirectEntitlementService(signalFactory.get(), httpUtils.get(), settingsService.get(), deviceUtils.get(), xmlParser.get());
  }

}
