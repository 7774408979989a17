/*
 * Binds BackgroundExecutor for Dagger by calling its no-argument constructor. The super call
 * passes the provide key, the members-injection key, a true singleton flag and the class that
 * requires the binding.
 */
package com.belrerel.android.momentum.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Injection adapter for Dagger, built from the
 * {@code javax.inject.Inject}-annotated constructor found in
 * {@link com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor}.
 */
public final class BackgroundExecutor$$InjectAdapter extends Binding<BackgroundExecutor> implements Provider<BackgroundExecutor> {

  public BackgroundExecutor$$InjectAdapter() {
    super("com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor",
          "members/com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor",
          true,
          BackgroundExecutor.class);
  }

  @Override
  public BackgroundExecutor get() {
    return new BackgroundExecutor();
  }

}
