/*
 * Dagger binding that builds ScrollerFactory through its no-argument constructor. The super call
 * supplies the provide key, the members-injection key and a true singleton flag.
 */
package com.belrerel.android.momentum.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Injection adapter for Dagger, built from the
 * {@code javax.inject.Inject}-annotated constructor found in
 * {@link com.belrerel.android.momentum.utils.factories.ScrollerFactory}.
 */
public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory> implements Provider<ScrollerFactory> {

  public ScrollerFactory$$InjectAdapter() {
    super("com.belrerel.android.momentum.utils.factories.ScrollerFactory",
          "members/com.belrerel.android.momentum.utils.factories.ScrollerFactory",
          true,
          ScrollerFactory.class);
  }

  @Override
  public ScrollerFactory get() {
    return new ScrollerFactory();
  }

}
