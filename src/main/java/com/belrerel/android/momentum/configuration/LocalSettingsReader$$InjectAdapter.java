/*
 * Dagger adapter that builds LocalSettingsReader from the bound Android Context. attach resolves
 * the Context binding, and getDependencies reports it as a constructor dependency. get passes the
 * resolved Context to the constructor, so attach must run first.
 */
package com.belrerel.android.momentum.configuration;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LocalSettingsReader$$InjectAdapter extends Binding<LocalSettingsReader> implements Provider<LocalSettingsReader> {
  private Binding<Context> context;

  public LocalSettingsReader$$InjectAdapter() {
    // The true flag marks the binding as a singleton, so one reader instance is shared.
    super("com.belrerel.android.momentum.configuration.LocalSettingsReader", "members/com.belrerel.android.momentum.configuration.LocalSettingsReader", true, LocalSettingsReader.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", LocalSettingsReader.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
  }

  @Override
  public LocalSettingsReader get() {
    return new LocalSettingsReader(context.get());
  }

}
