/*
 * Dagger binding that builds and injects FullscreenVideoActivity. attach() looks up the bindings
 * for FolioViewModel, DeviceUtils and the members of the DpsActivity supertype, and
 * getDependencies() reports them. get() and injectMembers() read those bindings, so attach() has
 * to run before either of them. Injection fills this class's two fields first and then hands the
 * same object to the supertype's members binding.
 */
package com.belrerel.android.momentum.content.overlays;

import com.belrerel.android.momentum.folioview.model.FolioViewModel;
import com.belrerel.android.momentum.utils.DeviceUtils;
import com.belrerel.android.momentum.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code FullscreenVideoActivity}.
 */
public final class FullscreenVideoActivity$$InjectAdapter extends Binding<FullscreenVideoActivity> implements MembersInjector<FullscreenVideoActivity>, Provider<FullscreenVideoActivity> {
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<DpsActivity> supertype;

  public FullscreenVideoActivity$$InjectAdapter() {
    // The first key provides instances and the "members/" key covers field injection only; false
    // marks the binding as not a singleton, so each get() builds a new activity.
    super("com.belrerel.android.momentum.content.overlays.FullscreenVideoActivity", "members/com.belrerel.android.momentum.content.overlays.FullscreenVideoActivity", false, FullscreenVideoActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.belrerel.android.momentum.folioview.model.FolioViewModel", FullscreenVideoActivity.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.DeviceUtils", FullscreenVideoActivity.class);
    // The "members/" key asks for the supertype's field injector rather than a provider of
    // DpsActivity instances.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.belrerel.android.momentum.utils.DpsActivity", FullscreenVideoActivity.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public FullscreenVideoActivity get() {
    FullscreenVideoActivity result = new FullscreenVideoActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FullscreenVideoActivity object) {
    object._folioViewModel = _folioViewModel.get();
    object._deviceUtils = _deviceUtils.get();
    // Supertype fields are injected after this class's own fields, through the DpsActivity members
    // binding.
    supertype.injectMembers(object);
  }

}
