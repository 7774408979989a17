/*
 * Dagger binding that supplies AuthProgressDialogFactory through its no-argument constructor; the
 * true flag passed to Binding marks it a singleton, and it links no dependencies.
 */
package com.belrerel.android.momentum.auth;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class AuthProgressDialogFactory$$InjectAdapter extends Binding<AuthProgressDialogFactory> implements Provider<AuthProgressDialogFactory> {
  public AuthProgressDialogFactory$$InjectAdapter() {
    super("com.belrerel.android.momentum.auth.AuthProgressDialogFactory", "members/com.belrerel.android.momentum.auth.AuthProgressDialogFactory", true, AuthProgressDialogFactory.class);
  }

  @Override
  public AuthProgressDialogFactory get() {
    return new AuthProgressDialogFactory();
  }
}
