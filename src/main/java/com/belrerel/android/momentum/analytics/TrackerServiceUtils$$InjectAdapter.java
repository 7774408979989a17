package com.belrerel.android.momentum.analytics;

import com.belrerel.android.momentum.utils.AlertUtils;
import com.belrerel.android.momentum.utils.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link TrackerServiceUtils}.
 *
 *@generated
 */
public final class TrackerServiceUtils$$InjectAdapter extends Binding<TrackerServiceUtils> implements Provider<TrackerServiceUtils> {
  private Binding<AlertUtils> alertUtils;
  private Binding<PreferencesService> preferenceService;

  public TrackerServiceUtils$$InjectAdapter() {
    super("com.belrerel.android.momentum.analytics.TrackerServiceUtils", "members/com.belrerel.android.momentum.analytics.TrackerServiceUtils", true, TrackerServiceUtils.class);
  }

  /**
   * {@inheritDoc}
   *
   * @generated
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.AlertUtils", TrackerServiceUtils.class);
    preferenceService = (Binding<PreferencesService>) linker.requestBinding("com.belrerel.android.momentum.utils.PreferencesService", TrackerServiceUtils.class);
  }

  /**
   * {@inheritDoc}
   *
   * @generated
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(alertUtils);
    getBindings.add(preferenceService);
  }

  /**
   * {@inheritDoc}
   *
   * @generated
   */
  @Override
  public TrackerServiceUtils get() {
    TrackerServiceUtils result = new TrackerServiceUtils(alertUtils.get(), preferenceService.get());
    return result;
  }

}
