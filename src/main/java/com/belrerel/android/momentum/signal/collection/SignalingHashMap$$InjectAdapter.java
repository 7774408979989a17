/*
 * Supplies a fresh, empty SignalingHashMap to the Dagger graph on each get call, since the binding
 * is marked NOT_SINGLETON and has no dependencies to link.
 */
package com.belrerel.android.momentum.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Provider}-based implementation of {@code com.belrerel.android.momentum.signal.collection.SignalingHashMap}.
 */
public final class SignalingHashMap$$InjectAdapter extends Binding<SignalingHashMap> implements Provider<SignalingHashMap> {
  public SignalingHashMap$$InjectAdapter() {
    super("com.belrerel.android.momentum.signal.collection.SignalingHashMap<K, V>", "members/com.belrerel.android.momentum.signal.collection.SignalingHashMap", NOT_SINGLETON, SignalingHashMap.class);
  }

  @Override
  public SignalingHashMap get() {
    return new SignalingHashMap<>();
  }

}
