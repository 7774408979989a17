package com.belrerel.android.momentum.jsapi;

import com.belrerel.android.momentum.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger injection adapter for AuthenticationApi
 *
 * THIS IS A GENERATED FILE - DO NOT EDIT!
 */
public final class AuthenticationApi$$InjectAdapter extends Binding<AuthenticationApi> implements MembersInjector<AuthenticationApi>, Provider<AuthenticationApi> {
  private Binding<AuthenticationProvider> authenticationProvider;
  private Binding<JsApiService> supertype;

  public AuthenticationApi$$InjectAdapter() {
    super("com.belrerel.android.momentum.jsapi.AuthenticationApi", "members/com.belrerel.android.momentum.jsapi.AuthenticationApi", true, AuthenticationApi.class);
  }
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    authenticationProvider = (Binding<AuthenticationProvider>)linker.requestBinding("com.belrerel.android.momentum.auth.AuthenticationProvider", AuthenticationApi.class);
    supertype = (Binding<JsApiService>)linker.requestBinding("members/com.belrerel.android.momentum.jsapi.JsApiService", AuthenticationApi.class, false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(authenticationProvider);
    injectMembersBindings.add(supertype);
  }
  @Override
  public AuthenticationApi get() {
    AuthenticationApi result = new AuthenticationApi(authenticationProvider.get());
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(AuthenticationApi object) {
    supertype.injectMembers(object);
  }
}
