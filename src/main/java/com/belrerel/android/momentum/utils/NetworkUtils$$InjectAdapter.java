/*
 * Dagger binding that builds NetworkUtils from three dependencies: a SignalFactory, a
 * ConnectivityManager and the Application. Dagger calls attach to look up the three bindings by
 * key and getDependencies to report them. Only after that does it call get, which resolves each
 * binding and passes the results to the constructor.
 */
package com.belrerel.android.momentum.utils;

import android.app.Application;
import android.net.ConnectivityManager;

import com.belrerel.android.momentum.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NetworkUtils$$InjectAdapter extends Binding<NetworkUtils> implements Provider<NetworkUtils> {
  private Binding<SignalFactory> signalFactory;
  private Binding<ConnectivityManager> connectivityManager;
  private Binding<Application> app;

  public NetworkUtils$$InjectAdapter() {
    super("com.belrerel.android.momentum.utils.NetworkUtils", "members/com.belrerel.android.momentum.utils.NetworkUtils", true, NetworkUtils.class);
  }

  @Override public void attach(Linker linker) {
    // Each key is the dependency's fully qualified type name; NetworkUtils.class is passed as the
    // requesting class.
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.belrerel.android.momentum.signal.SignalFactory", NetworkUtils.class);
    connectivityManager = (Binding<ConnectivityManager>) linker.requestBinding("android.net.ConnectivityManager", NetworkUtils.class);
    app = (Binding<Application>) linker.requestBinding("android.app.Application", NetworkUtils.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Reported as get-time dependencies only; nothing is added to injectMembersBindings because
    // NetworkUtils uses constructor injection.
    getBindings.add(signalFactory);
    getBindings.add(connectivityManager);
    getBindings.add(app);
  }

  @Override public NetworkUtils get() {
    // Argument order must match the NetworkUtils constructor: signal factory, connectivity
    // manager, then application.
    return new NetworkUtils(signalFactory.get(), connectivityManager.get(), app.get());
  }
}
