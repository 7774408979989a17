/*
 * Supplies a Dagger binding that creates HtmlLibraryFragment instances and fills their three
 * injected service fields. The linker calls attach first to look up one binding per dependency by
 * its key string. getDependencies then reports those bindings for graph checks. Only after that
 * can get or injectMembers read values from them, since the binding fields stay null until attach
 * runs.
 */
package com.belrerel.android.momentum;

import com.belrerel.android.momentum.analytics.TrackerServiceUtils;
import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.belrerel.android.momentum.HtmlLibraryFragment}.
 */
public final class HtmlLibraryFragment$$InjectAdapter extends Binding<HtmlLibraryFragment> implements MembersInjector<HtmlLibraryFragment>, Provider<HtmlLibraryFragment> {
  /**
   * Set by attach; each holds the binding whose get supplies the same-named field of the fragment.
   */
  private Binding<PreferencesService> _preferencesService;
  private Binding<SettingsService> _settingsService;
  private Binding<TrackerServiceUtils> _trackerServiceUtils;

  public HtmlLibraryFragment$$InjectAdapter() {
    // The class name is the provide key and the members/ form is the members key; false marks this
    // binding as not a singleton, so each get builds a new fragment.
    super("com.belrerel.android.momentum.HtmlLibraryFragment", "members/com.belrerel.android.momentum.HtmlLibraryFragment", false, HtmlLibraryFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified type name, and HtmlLibraryFragment.class is
    // named as the requester.
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.belrerel.android.momentum.utils.PreferencesService", HtmlLibraryFragment.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.belrerel.android.momentum.configuration.SettingsService", HtmlLibraryFragment.class);
    _trackerServiceUtils = (Binding<TrackerServiceUtils>) linker.requestBinding("com.belrerel.android.momentum.analytics.TrackerServiceUtils", HtmlLibraryFragment.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into injectMembersBindings and none into getBindings, because they only fill
    // fields and are not constructor arguments.
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_trackerServiceUtils);
  }

  @Override
  public HtmlLibraryFragment get() {
    // The no-argument constructor already runs inject(this) on the application graph, so on this
    // path the fields are set there and then again by injectMembers.
    HtmlLibraryFragment result = new HtmlLibraryFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(HtmlLibraryFragment object) {
    // Each value comes from its linked binding's get, so whether a service instance is shared is
    // decided by that binding.
    object._preferencesService = _preferencesService.get();
    object._settingsService = _settingsService.get();
    object._trackerServiceUtils = _trackerServiceUtils.get();
  }

}
