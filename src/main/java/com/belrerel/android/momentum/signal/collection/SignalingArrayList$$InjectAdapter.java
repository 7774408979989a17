/*
 * Supplies SignalingArrayList instances to the Dagger object graph. The binding is marked not
 * singleton, so each get call builds a fresh, empty list.
 */
package com.belrerel.android.momentum.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Provider}-based implementation of {@code com.belrerel.android.momentum.signal.collection.SignalingArrayList}.
 */
public final class SignalingArrayList$$InjectAdapter extends Binding<SignalingArrayList> implements Provider<SignalingArrayList> {
  public SignalingArrayList$$InjectAdapter() {
    // The first key names the provided type and the second is its members-injection key.
    // NOT_SINGLETON stops the graph from caching the returned list.
    super("com.belrerel.android.momentum.signal.collection.SignalingArrayList<E>", "members/com.belrerel.android.momentum.signal.collection.SignalingArrayList", NOT_SINGLETON, SignalingArrayList.class);
  }

  @Override
  public SignalingArrayList get() {
    return new SignalingArrayList<>();
  }

}
