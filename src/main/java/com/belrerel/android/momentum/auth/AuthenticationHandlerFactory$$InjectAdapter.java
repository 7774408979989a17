/*
 * Dagger adapter that builds an AuthenticationHandlerFactory and fills its LibraryModel field.
 * attach looks up the LibraryModel binding through the Linker, and getDependencies reports it as a
 * members-injection dependency. get calls the no-arg constructor and then injectMembers, so attach
 * must run before either of them.
 */
package com.belrerel.android.momentum.auth;

import com.belrerel.android.momentum.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AuthenticationHandlerFactory$$InjectAdapter extends Binding<AuthenticationHandlerFactory> implements Provider<AuthenticationHandlerFactory>, MembersInjector<AuthenticationHandlerFactory> {
  private Binding<LibraryModel> _libraryModel;

  public AuthenticationHandlerFactory$$InjectAdapter() {
    // The true flag marks the binding as a singleton, which matches the @Singleton on the class.
    super("com.belrerel.android.momentum.auth.AuthenticationHandlerFactory", "members/com.belrerel.android.momentum.auth.AuthenticationHandlerFactory", true, AuthenticationHandlerFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.belrerel.android.momentum.library.model.LibraryModel", AuthenticationHandlerFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_libraryModel);
  }

  @Override
  public AuthenticationHandlerFactory get() {
    AuthenticationHandlerFactory result = new AuthenticationHandlerFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AuthenticationHandlerFactory object) {
    object._libraryModel = _libraryModel.get();
  }

}
