package com.belrerel.android.momentum.utils;

import com.belrerel.android.momentum.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * FolioDescriptorUtils$$InjectAdapter is used to inject dependencies into field values in
 * FolioDescriptorUtils.
 *
 * @generated
 */
public final class FolioDescriptorUtils$$InjectAdapter extends Binding<FolioDescriptorUtils> implements MembersInjector<FolioDescriptorUtils>, Provider<FolioDescriptorUtils> {
  private Binding<LibraryModel> _libraryModel;


  public FolioDescriptorUtils$$InjectAdapter() {
    super("com.belrerel.android.momentum.utils.FolioDescriptorUtils", "members/com.belrerel.android.momentum.utils.FolioDescriptorUtils", true, FolioDescriptorUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.belrerel.android.momentum.library.model.LibraryModel", FolioDescriptorUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_libraryModel);
  }

  @Override
  public FolioDescriptorUtils get() {
    FolioDescriptorUtils result = new FolioDescriptorUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioDescriptorUtils object) {
    object._libraryModel = _libraryModel.get();
  }

}
