/*
 * Fills the StorageUtils and FileUtils fields of an existing StorageLocation but cannot create
 * one, since its constructors take arguments and carry no @Inject. attach resolves both bindings
 * before injectMembers reads them.
 */
package com.belrerel.android.momentum.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class StorageLocation$$InjectAdapter extends Binding<StorageLocation>
    implements MembersInjector<StorageLocation> {
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;

  public StorageLocation$$InjectAdapter() {
    // A null provide key means the graph offers StorageLocation only for members injection, never
    // as a value to inject elsewhere; false means it is not a singleton.
    super(null, "members/com.belrerel.android.momentum.utils.StorageLocation", false, StorageLocation.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.StorageUtils", StorageLocation.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.FileUtils", StorageLocation.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
  }

  @Override
  public void injectMembers(StorageLocation object) {
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
  }
}
