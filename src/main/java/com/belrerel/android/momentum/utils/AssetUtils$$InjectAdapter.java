/*
 * Builds the single AssetUtils by constructor injection. attach fetches the Context binding from
 * the linker, getDependencies reports it as needed by get, and get passes its value to the
 * constructor. IS_SINGLETON lets the graph keep one instance.
 */
package com.belrerel.android.momentum.utils;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Provider}-based implementation of {@code com.belrerel.android.momentum.utils.AssetUtils}.
 */
public final class AssetUtils$$InjectAdapter extends Binding<AssetUtils> implements Provider<AssetUtils> {
  private Binding<Context> context;

  public AssetUtils$$InjectAdapter() {
    super("com.belrerel.android.momentum.utils.AssetUtils", "members/com.belrerel.android.momentum.utils.AssetUtils", IS_SINGLETON, AssetUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", AssetUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
  }

  @Override
  public AssetUtils get() {
    return new AssetUtils(context.get());
  }

}
