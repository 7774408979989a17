package com.belrerel.android.momentum.jsapi;

import com.belrerel.android.momentum.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for injectable members (fields and methods) and their dependencies.
 *
 * @generated
 */
public final class LibraryApi$$InjectAdapter extends Binding<LibraryApi> implements Provider<LibraryApi>, MembersInjector<LibraryApi> {
  private Binding<LibraryModel> libraryModel;
  private Binding<FolioApiService> supertype;

  public LibraryApi$$InjectAdapter() {
    super("com.belrerel.android.momentum.jsapi.LibraryApi", "members/com.belrerel.android.momentum.jsapi.LibraryApi", true, LibraryApi.class);
  }
  
  @Override
  public void attach(Linker linker) {
    libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.belrerel.android.momentum.library.model.LibraryModel", LibraryApi.class);
    supertype = (Binding<FolioApiService>) linker.requestBinding("members/com.belrerel.android.momentum.jsapi.FolioApiService", LibraryApi.class, false, true);
  }
  
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(libraryModel);
    injectMembersBindings.add(supertype);
  }
  
  @Override
  public LibraryApi get() {
    LibraryApi result = new LibraryApi(libraryModel.get());
    injectMembers(result);
    return result;
  }
  
  @Override
  public void injectMembers(LibraryApi object) {
    supertype.injectMembers(object);
  }

}
