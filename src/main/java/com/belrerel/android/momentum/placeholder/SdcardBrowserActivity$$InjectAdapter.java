/*
 * Supplies SdcardBrowserActivity instances to the Dagger object graph and fills their injected
 * fields. attach must run first, because it obtains the bindings for the tracker service, the
 * folio open controller and the DpsActivity member injector. get and injectMembers then read from
 * those bindings. Each get call builds a new activity, because the binding is marked
 * NOT_SINGLETON.
 */
package com.belrerel.android.momentum.placeholder;

import com.belrerel.android.momentum.analytics.TrackerService;
import com.belrerel.android.momentum.library.FolioOpenController;
import com.belrerel.android.momentum.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SdcardBrowserActivity$$InjectAdapter extends Binding<SdcardBrowserActivity> implements Provider<SdcardBrowserActivity>, MembersInjector<SdcardBrowserActivity> {
  private Binding<TrackerService> _trackerService;
  private Binding<FolioOpenController> _folioOpenController;
  private Binding<DpsActivity> supertype;

  public SdcardBrowserActivity$$InjectAdapter() {
    super("com.belrerel.android.momentum.placeholder.SdcardBrowserActivity", "members/com.belrerel.android.momentum.placeholder.SdcardBrowserActivity", NOT_SINGLETON, SdcardBrowserActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.belrerel.android.momentum.analytics.TrackerService", SdcardBrowserActivity.class);
    _folioOpenController = (Binding<FolioOpenController>) linker.requestBinding("com.belrerel.android.momentum.library.FolioOpenController", SdcardBrowserActivity.class);
    // The members/ key requests the parent class's member injector rather than a provider, so the
    // fields that DpsActivity declares are filled as well.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.belrerel.android.momentum.utils.DpsActivity", SdcardBrowserActivity.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
    // All three bindings go into the member-injection set and none into the constructor set,
    // because the activity is created with its no-argument constructor.
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_folioOpenController);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SdcardBrowserActivity get() {
    SdcardBrowserActivity result = new SdcardBrowserActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SdcardBrowserActivity object) {
    object._trackerService = _trackerService.get();
    object._folioOpenController = _folioOpenController.get();
    // The fields DpsActivity declares are filled after this class's own two fields.
    supertype.injectMembers(object);
  }

}
