/*
 * Builds the single AlertUtils by field injection. get calls the no-argument constructor and then
 * injectMembers, which fills the three fields from bindings that attach fetched from the linker.
 * Because these are fields, getDependencies lists them under injectMembersBindings. IS_SINGLETON
 * lets the graph keep one instance.
 */
package com.belrerel.android.momentum.utils;

import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Provider}-based implementation of {@code com.belrerel.android.momentum.utils.AlertUtils}.
 */
public final class AlertUtils$$InjectAdapter extends Binding<AlertUtils> implements MembersInjector<AlertUtils>, Provider<AlertUtils> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ThreadUtils> _threadUtils;

  public AlertUtils$$InjectAdapter() {
    super("com.belrerel.android.momentum.utils.AlertUtils", "members/com.belrerel.android.momentum.utils.AlertUtils", IS_SINGLETON, AlertUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.belrerel.android.momentum.utils.PreferencesService", AlertUtils.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.NetworkUtils", AlertUtils.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.ThreadUtils", AlertUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public AlertUtils get() {
    AlertUtils result = new AlertUtils();
    // The fields are set only after construction, so the constructor cannot use them.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AlertUtils object) {
    object._preferencesService = _preferencesService.get();
    object._networkUtils = _networkUtils.get();
    object._threadUtils = _threadUtils.get();
  }

}
