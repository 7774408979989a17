/*
 * Supplies StorageLocationFactory to the Dagger 1 graph. The factory has no injected fields, so
 * get just calls its no-argument constructor.
 */
package com.belrerel.android.momentum.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class StorageLocationFactory$$InjectAdapter extends Binding<StorageLocationFactory>
    implements Provider<StorageLocationFactory> {

  public StorageLocationFactory$$InjectAdapter() {
    // The true flag marks the binding as a singleton.
    super("com.belrerel.android.momentum.utils.StorageLocationFactory", "members/com.belrerel.android.momentum.utils.StorageLocationFactory", true, StorageLocationFactory.class);
  }

  @Override
  public StorageLocationFactory get() {
    StorageLocationFactory result = new StorageLocationFactory();
    return result;
  }
}
