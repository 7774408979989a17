package com.belrerel.android.momentum.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Injection adapter for Dagger, built from the
 * {@code javax.inject.Inject}-annotated constructor found in
 * {@link com.belrerel.android.momentum.utils.factories.StreamFactory}.
 */
public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory> implements Provider<StreamFactory> {

  public StreamFactory$$InjectAdapter() {
    super("com.belrerel.android.momentum.utils.factories.StreamFactory",
          "members/com.belrerel.android.momentum.utils.factories.StreamFactory",
          true,
          StreamFactory.class);
  }

  @Override
  public StreamFactory get() {
    // With no injected members, providing is a plain constructor call.
    return new StreamFactory();
  }

}
