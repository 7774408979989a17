package com.belrerel.android.momentum.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Injection adapter for Dagger, built from the
 * {@code javax.inject.Inject}-annotated constructor found in
 * {@link com.belrerel.android.momentum.utils.concurrent.ThreadUtils}.
 */
public final class ThreadUtils$$InjectAdapter extends Binding<ThreadUtils> implements Provider<ThreadUtils> {

  public ThreadUtils$$InjectAdapter() {
    super("com.belrerel.android.momentum.utils.concurrent.ThreadUtils",
          "members/com.belrerel.android.momentum.utils.concurrent.ThreadUtils",
          true,
          ThreadUtils.class);
  }

  @Override
  public ThreadUtils get() {
    // Nothing is injected into members, so the constructor alone provides it.
    return new ThreadUtils();
  }

}
