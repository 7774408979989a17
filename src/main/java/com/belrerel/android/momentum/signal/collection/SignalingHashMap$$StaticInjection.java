/*
 * Sets the shared static SignalFactory of SignalingHashMap. attach fetches the SignalFactory
 * binding from the linker, and inject stores its value, so inject relies on attach having run
 * first. An instance built before inject runs cannot create its signals.
 */
package com.belrerel.android.momentum.signal.collection;

import com.belrerel.android.momentum.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@code dagger.internal.StaticInjection} instance for {@code com.belrerel.android.momentum.signal.collection.SignalingHashMap}.
 */
public final class SignalingHashMap$$StaticInjection extends StaticInjection {

  private Binding<SignalFactory> _signalFactory;

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.belrerel.android.momentum.signal.SignalFactory", SignalingHashMap.class);
  }

  @Override
  public void inject() {
    SignalingHashMap._signalFactory = _signalFactory.get();
  }
}
