/*
 * Fills the static SignalFactory field of SignalingArrayList in two steps. attach asks the linker
 * for the SignalFactory binding, and inject later reads its value and stores it. attach must run
 * before inject, or the binding field is still null.
 */
package com.belrerel.android.momentum.signal.collection;

import com.belrerel.android.momentum.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@code dagger.internal.StaticInjection} instance for {@code com.belrerel.android.momentum.signal.collection.SignalingArrayList}.
 */
public final class SignalingArrayList$$StaticInjection extends StaticInjection {

  private Binding<SignalFactory> _signalFactory;

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.belrerel.android.momentum.signal.SignalFactory", SignalingArrayList.class);
  }

  @Override
  public void inject() {
    // The field is shared by every list and must be set before any SignalingArrayList is
    // constructed, because its field initializers call createSignal on it.
    SignalingArrayList._signalFactory = _signalFactory.get();
  }
}
