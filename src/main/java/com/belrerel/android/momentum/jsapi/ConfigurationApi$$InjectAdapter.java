package com.belrerel.android.momentum.jsapi;

import com.belrerel.android.momentum.utils.DeviceUtils;
import com.belrerel.android.momentum.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger injection adapter for ConfigurationApi
 *
 * THIS IS A GENERATED FILE - DO NOT EDIT!
 */
public final class ConfigurationApi$$InjectAdapter extends Binding<ConfigurationApi> implements MembersInjector<ConfigurationApi>, Provider<ConfigurationApi> {
  private Binding<DeviceUtils> deviceUtils;
  private Binding<ExternalIntentHandler> externalIntentHandler;
  private Binding<JsApiService> supertype;

  public ConfigurationApi$$InjectAdapter() {
    super("com.belrerel.android.momentum.jsapi.ConfigurationApi", "members/com.belrerel.android.momentum.jsapi.ConfigurationApi", false, ConfigurationApi.class);
  }
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.belrerel.android.momentum.utils.DeviceUtils", ConfigurationApi.class);
    externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("com.belrerel.android.momentum.utils.ExternalIntentHandler", ConfigurationApi.class);
    supertype = (Binding<JsApiService>)linker.requestBinding("members/com.belrerel.android.momentum.jsapi.JsApiService", ConfigurationApi.class, false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(deviceUtils);
    getBindings.add(externalIntentHandler);
    injectMembersBindings.add(supertype);
  }
  @Override
  public ConfigurationApi get() {
    ConfigurationApi result = new ConfigurationApi(deviceUtils.get(), externalIntentHandler.get());
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(ConfigurationApi object) {
    supertype.injectMembers(object);
  }
}
