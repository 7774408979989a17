package com.belrerel.android.momentum.utils;

import com.belrerel.android.momentum.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * ExternalIntentHandler$$InjectAdapter is used to inject dependencies into field values in
 * ExternalIntentHandler.
 *
 * @generated
 */
public final class ExternalIntentHandler$$InjectAdapter extends Binding<ExternalIntentHandler> implements MembersInjector<ExternalIntentHandler>, Provider<ExternalIntentHandler> {
  private Binding<TrackerService> _trackerService;


  public ExternalIntentHandler$$InjectAdapter() {
    super("com.belrerel.android.momentum.utils.ExternalIntentHandler", "members/com.belrerel.android.momentum.utils.ExternalIntentHandler", true, ExternalIntentHandler.class);
  }

  @Override
  public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.belrerel.android.momentum.analytics.TrackerService", ExternalIntentHandler.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_trackerService);
  }

  @Override
  public ExternalIntentHandler get() {
    ExternalIntentHandler result = new ExternalIntentHandler();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ExternalIntentHandler object) {
    object._trackerService = _trackerService.get();
  }

}
