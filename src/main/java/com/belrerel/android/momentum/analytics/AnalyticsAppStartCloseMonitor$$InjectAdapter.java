/*
 * Dagger binding that builds the singleton monitor: attach resolves the preferences factory
 * binding, get calls the no-argument constructor and then injectMembers, which fills the
 * package-visible field from that binding. attach must run before get or injectMembers, because
 * the field stays null until then.
 */
package com.belrerel.android.momentum.analytics;

import com.belrerel.android.momentum.utils.SharedPreferencesFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link AnalyticsAppStartCloseMonitor}
 */
public final class AnalyticsAppStartCloseMonitor$$InjectAdapter
    extends Binding<AnalyticsAppStartCloseMonitor>
    implements MembersInjector<AnalyticsAppStartCloseMonitor>, Provider<AnalyticsAppStartCloseMonitor> {

  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;

  public AnalyticsAppStartCloseMonitor$$InjectAdapter() {
    // Registers the provide key and the members-prefixed key, marks the binding as singleton, and
    // names the monitor class as the requester.
    super("com.belrerel.android.momentum.analytics.AnalyticsAppStartCloseMonitor", "members/com.belrerel.android.momentum.analytics.AnalyticsAppStartCloseMonitor", true, AnalyticsAppStartCloseMonitor.class);
  }

  /** {@inheritDoc} */
  @Override
  public void attach(Linker linker) {
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>)linker.requestBinding("com.belrerel.android.momentum.utils.SharedPreferencesFactory", AnalyticsAppStartCloseMonitor.class);
  }

  /** {@inheritDoc} */
  @Override
  public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> injectedBindings2) {
    // Only the members-injection set gets the dependency, because the constructor takes no
    // arguments and needs nothing from the first set.
    injectedBindings2.add(_sharedPreferencesFactory);
  }

  /** {@inheritDoc} */
  @Override
  public AnalyticsAppStartCloseMonitor get() {
    AnalyticsAppStartCloseMonitor result = new AnalyticsAppStartCloseMonitor();
    injectMembers(result);
    return result;
  }

  /** {@inheritDoc} */
  @Override
  public void injectMembers(AnalyticsAppStartCloseMonitor object) {
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
  }

}
