package com.belrerel.android.momentum.jsapi;

import com.belrerel.android.momentum.folioview.model.FolioViewModel;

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
public final class ReadingApi$$InjectAdapter extends Binding<ReadingApi> implements Provider<ReadingApi>, MembersInjector<ReadingApi> {
  private Binding<FolioViewModel> folioViewModel;
  private Binding<FolioApiService> supertype;

  public ReadingApi$$InjectAdapter() {
    super("com.belrerel.android.momentum.jsapi.ReadingApi", "members/com.belrerel.android.momentum.jsapi.ReadingApi", true, ReadingApi.class);
  }
  
  @Override
  public void attach(Linker linker) {
    folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.belrerel.android.momentum.folioview.model.FolioViewModel", ReadingApi.class);
    supertype = (Binding<FolioApiService>) linker.requestBinding("members/com.belrerel.android.momentum.jsapi.FolioApiService", ReadingApi.class, false, true);
  }
  
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(folioViewModel);
    injectMembersBindings.add(supertype);
  }
  
  @Override
  public ReadingApi get() {
    ReadingApi result = new ReadingApi(folioViewModel.get());
    injectMembers(result);
    return result;
  }
  
  @Override
  public void injectMembers(ReadingApi object) {
    supertype.injectMembers(object);
  }

}
