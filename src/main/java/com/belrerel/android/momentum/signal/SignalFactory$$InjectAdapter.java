package com.belrerel.android.momentum.signal;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding dagger.internal.Binding<SignalFactory> used to provide
 * instances of {@link SignalFactory}.
 */public final class SignalFactory$$InjectAdapter extends Binding<SignalFactory>        implements Provider<SignalFactory> {
  public SignalFactory$$InjectAdapter() {    super("com.belrerel.android.momentum.signal.SignalFactory",            "members/com.belrerel.android.momentum.signal.SignalFactory",            true, SignalFactory.class);  }
  /**   * Returns a new instance of SignalFactory.   */  @Override  public SignalFactory get() {    SignalFactory result = new SignalFactory();    return result;  }}
