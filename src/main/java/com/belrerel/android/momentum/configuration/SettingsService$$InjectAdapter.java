/*
 * Dagger binding that builds SettingsService objects by constructor injection. attach asks the
 * linker for the bindings of the four constructor dependencies, and getDependencies reports them
 * so the graph can link them. get then calls each binding and passes the results to the
 * constructor, so attach must run before get.
 */
package com.belrerel.android.momentum.configuration;

import com.belrerel.android.momentum.utils.NetworkUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SettingsService$$InjectAdapter extends Binding<SettingsService>
    implements Provider<SettingsService> {
  private Binding<ConfigService> configService;
  private Binding<LocalSettingsReader> localSettingsReader;
  private Binding<BackgroundExecutor> backgroundExecutor;
  private Binding<NetworkUtils> networkUtils;

  public SettingsService$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, true to mark the binding as a
    // singleton, and the class being bound.
    super("com.belrerel.android.momentum.configuration.SettingsService", "members/com.belrerel.android.momentum.configuration.SettingsService", true, SettingsService.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each request names SettingsService as the requester, so a missing binding can be reported
    // against it.
    configService = (Binding<ConfigService>) linker.requestBinding("com.belrerel.android.momentum.configuration.ConfigService", SettingsService.class);
    localSettingsReader = (Binding<LocalSettingsReader>) linker.requestBinding("com.belrerel.android.momentum.configuration.LocalSettingsReader", SettingsService.class);
    backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor", SettingsService.class);
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.NetworkUtils", SettingsService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the get-time set is filled, because every dependency arrives through the constructor
    // and no fields are injected afterwards.
    getBindings.add(configService);
    getBindings.add(localSettingsReader);
    getBindings.add(backgroundExecutor);
    getBindings.add(networkUtils);
  }

  @Override
  public SettingsService get() {
    // The argument order must match the SettingsService constructor's parameter order.
    return new SettingsService(configService.get(), localSettingsReader.get(), backgroundExecutor.get(), networkUtils.get());
  }
}
