/*
 * A Dagger binding that builds TransactionApi instances and fills their injected fields. attach()
 * resolves one binding for each of the five injected dependencies and one for the members of the
 * JsApiService superclass, and getDependencies() reports all six. get() calls the no-argument
 * constructor and then injectMembers(), which sets the five fields from their bindings and passes
 * the superclass fields to the supertype binding. attach() has to run before get() or
 * injectMembers(), because both read the binding fields it sets.
 */
package com.belrerel.android.momentum.jsapi;

import com.belrerel.android.momentum.auth.AuthenticationProvider;
import com.belrerel.android.momentum.library.model.LibraryModel;
import com.belrerel.android.momentum.library.operation.OperationFactory;
import com.belrerel.android.momentum.library.operation.OperationManager;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for transaction management on messaging interface
 */
public final class TransactionApi$$InjectAdapter extends Binding<TransactionApi> implements Provider<TransactionApi>, MembersInjector<TransactionApi> {
  private Binding<OperationFactory> _libraryOperationFactory;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<LibraryModel> _libraryModel;
  private Binding<OperationManager> _operationManager;
  private Binding<BackgroundExecutor> _executor;
  /**
   * Injects the fields declared on JsApiService; its "members/" key asks only for member
   * injection, not for a provider of the superclass.
   */
  private Binding<JsApiService> supertype;

  public TransactionApi$$InjectAdapter() {
    // The provide key is the class name and the members key is the same name prefixed "members/";
    // true marks the binding as a singleton, matching @Singleton on TransactionApi.
    super("com.belrerel.android.momentum.jsapi.TransactionApi", "members/com.belrerel.android.momentum.jsapi.TransactionApi", true, TransactionApi.class);
  }

  @Override
  public void attach(Linker linker) {
    _libraryOperationFactory = (Binding<OperationFactory>) linker.requestBinding("com.belrerel.android.momentum.library.operation.OperationFactory", TransactionApi.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.belrerel.android.momentum.auth.AuthenticationProvider", TransactionApi.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.belrerel.android.momentum.library.model.LibraryModel", TransactionApi.class);
    _operationManager = (Binding<OperationManager>) linker.requestBinding("com.belrerel.android.momentum.library.operation.OperationManager", TransactionApi.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor", TransactionApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.belrerel.android.momentum.jsapi.JsApiService", TransactionApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into the members set and none into the get set, because the
    // constructor takes no arguments and all values arrive through field injection.
    injectMembersBindings.add(_libraryOperationFactory);
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_operationManager);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(supertype);
  }

  @Override
  public TransactionApi get() {
    TransactionApi result = new TransactionApi();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(TransactionApi object) {
    object._libraryOperationFactory = _libraryOperationFactory.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._libraryModel = _libraryModel.get();
    object._operationManager = _operationManager.get();
    object._executor = _executor.get();
    supertype.injectMembers(object);
  }
}
