/*
 * Dagger binding for NotificationHelper: it requests no dependencies, and get calls the
 * no-argument constructor, which reads the notification service from the application context.
 */
package com.belrerel.android.momentum.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class NotificationHelper$$InjectAdapter extends Binding<NotificationHelper> implements Provider<NotificationHelper> {
  public NotificationHelper$$InjectAdapter() {
    super("com.belrerel.android.momentum.utils.NotificationHelper", "members/com.belrerel.android.momentum.utils.NotificationHelper", true, NotificationHelper.class);
  }

  @Override public NotificationHelper get() {
    return new NotificationHelper();
  }
}
