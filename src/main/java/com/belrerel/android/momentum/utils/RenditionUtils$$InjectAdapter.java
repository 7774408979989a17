/*
 * Lets the Dagger 1 object graph build RenditionUtils and fill its three injected fields. attach
 * must run first so each dependency binding is resolved through the linker. get then calls the
 * no-argument constructor and passes the new object to injectMembers, which copies one instance
 * from each binding into the matching field.
 */
package com.belrerel.android.momentum.utils;

import com.belrerel.android.momentum.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class RenditionUtils$$InjectAdapter extends Binding<RenditionUtils>
    implements MembersInjector<RenditionUtils>, Provider<RenditionUtils> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<LibraryModel> _libraryModel;
  private Binding<FolioDescriptorUtils> _folioDescriptorUtils;

  public RenditionUtils$$InjectAdapter() {
    // Registers both the provide key and the members key for RenditionUtils, and the true flag
    // marks the binding as a singleton.
    super("com.belrerel.android.momentum.utils.RenditionUtils", "members/com.belrerel.android.momentum.utils.RenditionUtils", true, RenditionUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.DeviceUtils", RenditionUtils.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.belrerel.android.momentum.library.model.LibraryModel", RenditionUtils.class);
    _folioDescriptorUtils = (Binding<FolioDescriptorUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.FolioDescriptorUtils", RenditionUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three bindings go into the members-injection set, not the get set, because they feed
    // fields rather than constructor arguments.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_folioDescriptorUtils);
  }

  @Override
  public RenditionUtils get() {
    RenditionUtils result = new RenditionUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RenditionUtils object) {
    object._deviceUtils = _deviceUtils.get();
    object._libraryModel = _libraryModel.get();
    object._folioDescriptorUtils = _folioDescriptorUtils.get();
  }
}
