package com.belrerel.android.momentum.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<TimeUtils>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Instantiating the class</li>
 * </ul>
 */
public final class TimeUtils$$InjectAdapter extends Binding<TimeUtils>
    implements Provider<TimeUtils> {

  public TimeUtils$$InjectAdapter() {
    super("com.belrerel.android.momentum.utils.TimeUtils", "members/com.belrerel.android.momentum.utils.TimeUtils", true, TimeUtils.class);
  }

  /**
   * Creates the injectable.
   */
  @Override
  public TimeUtils get() {
    // Plain construction with no dependencies to resolve.
    TimeUtils result = new TimeUtils();
    return result;
  }

}
