package com.belrerel.android.momentum.jsapi;

import com.belrerel.android.momentum.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger injection adapter for AnalyticsApi
 *
 * THIS IS A GENERATED FILE - DO NOT EDIT!
 */
public final class AnalyticsApi$$InjectAdapter extends Binding<AnalyticsApi> implements MembersInjector<AnalyticsApi>, Provider<AnalyticsApi> {
  private Binding<TrackerService> trackerService;
  private Binding<JsApiService> supertype;

  public AnalyticsApi$$InjectAdapter() {
    super("com.belrerel.android.momentum.jsapi.AnalyticsApi", "members/com.belrerel.android.momentum.jsapi.AnalyticsApi", true, AnalyticsApi.class);
  }
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    trackerService = (Binding<TrackerService>)linker.requestBinding("com.belrerel.android.momentum.analytics.TrackerService", AnalyticsApi.class);
    supertype = (Binding<JsApiService>)linker.requestBinding("members/com.belrerel.android.momentum.jsapi.JsApiService", AnalyticsApi.class, false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(trackerService);
    injectMembersBindings.add(supertype);
  }
  @Override
  public AnalyticsApi get() {
    AnalyticsApi result = new AnalyticsApi(trackerService.get());
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(AnalyticsApi object) {
    supertype.injectMembers(object);
  }
}
