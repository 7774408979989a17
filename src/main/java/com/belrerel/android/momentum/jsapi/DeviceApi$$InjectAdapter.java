package com.belrerel.android.momentum.jsapi;

import com.belrerel.android.momentum.purchasing.PurchasingServiceFactory;
import com.belrerel.android.momentum.utils.DeviceUtils;
import com.belrerel.android.momentum.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger injection adapter for DeviceApi
 *
 * THIS IS A GENERATED FILE - DO NOT EDIT!
 */
public final class DeviceApi$$InjectAdapter extends Binding<DeviceApi> implements MembersInjector<DeviceApi>, Provider<DeviceApi> {
  private Binding<DeviceUtils> deviceUtils;
  private Binding<NetworkUtils> networkUtils;
  private Binding<PurchasingServiceFactory> purchasingServiceFactory;
  private Binding<JsApiService> supertype;

  public DeviceApi$$InjectAdapter() {
    super("com.belrerel.android.momentum.jsapi.DeviceApi", "members/com.belrerel.android.momentum.jsapi.DeviceApi", true, DeviceApi.class);
  }
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.belrerel.android.momentum.utils.DeviceUtils", DeviceApi.class);
    networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.belrerel.android.momentum.utils.NetworkUtils", DeviceApi.class);
    purchasingServiceFactory = (Binding<PurchasingServiceFactory>)linker.requestBinding("com.belrerel.android.momentum.purchasing.PurchasingServiceFactory", DeviceApi.class);
    supertype = (Binding<JsApiService>)linker.requestBinding("members/com.belrerel.android.momentum.jsapi.JsApiService", DeviceApi.class, false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(deviceUtils);
    getBindings.add(networkUtils);
    getBindings.add(purchasingServiceFactory);
    injectMembersBindings.add(supertype);
  }
  @Override
  public DeviceApi get() {
    DeviceApi result = new DeviceApi(deviceUtils.get(), networkUtils.get(), purchasingServiceFactory.get());
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(DeviceApi object) {
    supertype.injectMembers(object);
  }
}
