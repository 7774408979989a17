/*
 * Supplies SharedPreferencesFactory to the Dagger 1 graph. The class has no injected fields, so
 * nothing is attached and get only calls the no-argument constructor.
 */
package com.belrerel.android.momentum.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SharedPreferencesFactory$$InjectAdapter extends Binding<SharedPreferencesFactory>
    implements Provider<SharedPreferencesFactory> {

  public SharedPreferencesFactory$$InjectAdapter() {
    // The true flag marks this binding as a singleton.
    super("com.belrerel.android.momentum.utils.SharedPreferencesFactory", "members/com.belrerel.android.momentum.utils.SharedPreferencesFactory", true, SharedPreferencesFactory.class);
  }

  @Override
  public SharedPreferencesFactory get() {
    SharedPreferencesFactory result = new SharedPreferencesFactory();
    return result;
  }
}
