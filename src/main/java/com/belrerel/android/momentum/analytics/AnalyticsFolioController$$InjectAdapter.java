/*
 * Dagger binding that creates the singleton folio controller: attach looks up the FolioViewUtils
 * and TrackerService bindings by key, getDependencies reports both for members injection, and get
 * runs the no-argument constructor and then injectMembers to fill the two package-visible fields.
 * Both fields stay null until attach has run.
 */
package com.belrerel.android.momentum.analytics;

import com.belrerel.android.momentum.folioview.controller.FolioViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link AnalyticsFolioController}
 */
public final class AnalyticsFolioController$$InjectAdapter
    extends Binding<AnalyticsFolioController>
    implements MembersInjector<AnalyticsFolioController>, Provider<AnalyticsFolioController> {

  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<TrackerService> _trackerService;

  public AnalyticsFolioController$$InjectAdapter() {
    // The third argument marks the binding as singleton, matching the controller's @Singleton
    // annotation, and the last names the class that requires it.
    super("com.belrerel.android.momentum.analytics.AnalyticsFolioController", "members/com.belrerel.android.momentum.analytics.AnalyticsFolioController", true, AnalyticsFolioController.class);
  }

  /** {@inheritDoc} */
  @Override
  public void attach(Linker linker) {
    _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("com.belrerel.android.momentum.folioview.controller.FolioViewUtils", AnalyticsFolioController.class);
    _trackerService = (Binding<TrackerService>)linker.requestBinding("com.belrerel.android.momentum.analytics.TrackerService", AnalyticsFolioController.class);
  }

  /** {@inheritDoc} */
  @Override
  public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> injectedBindings2) {
    injectedBindings2.add(_folioViewUtils);
    injectedBindings2.add(_trackerService);
  }

  /** {@inheritDoc} */
  @Override
  public AnalyticsFolioController get() {
    // Fields are injected only after construction, so the controller's constructor cannot use
    // either dependency.
    AnalyticsFolioController result = new AnalyticsFolioController();
    injectMembers(result);
    return result;
  }

  /** {@inheritDoc} */
  @Override
  public void injectMembers(AnalyticsFolioController object) {
    object._folioViewUtils = _folioViewUtils.get();
    object._trackerService = _trackerService.get();
  }

}
