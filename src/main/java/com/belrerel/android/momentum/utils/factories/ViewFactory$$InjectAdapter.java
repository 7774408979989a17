package com.belrerel.android.momentum.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Injection adapter for Dagger, built from the
 * {@code javax.inject.Inject}-annotated constructor found in
 * {@link com.belrerel.android.momentum.utils.factories.ViewFactory}.
 */
public final class ViewFactory$$InjectAdapter extends Binding<ViewFactory> implements Provider<ViewFactory> {

  public ViewFactory$$InjectAdapter() {
    super("com.belrerel.android.momentum.utils.factories.ViewFactory",
          "members/com.belrerel.android.momentum.utils.factories.ViewFactory",
          true,
          ViewFactory.class);
  }

  @Override
  public ViewFactory get() {
    // No members need injecting, so the constructor alone builds it.
    return new ViewFactory();
  }

}
