/*
 * Dagger binding for AuthenticationFragment. attach resolves bindings for its six injected
 * dependencies, getDependencies reports them as members-injection dependencies, and injectMembers
 * copies one instance from each binding into the fragment's package-private fields. get builds a
 * fresh fragment and injects it, while the fragment's own onAttach asks the application graph to
 * inject an existing instance. attach must run before get or injectMembers, because the binding
 * fields stay null until then.
 */
package com.belrerel.android.momentum.auth;

import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.library.model.LibraryModel;
import com.belrerel.android.momentum.utils.ExternalIntentHandler;
import com.belrerel.android.momentum.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AuthenticationFragment$$InjectAdapter extends Binding<AuthenticationFragment> implements MembersInjector<AuthenticationFragment>, Provider<AuthenticationFragment> {
  private Binding<LibraryModel> _libraryModel;
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<ExternalIntentHandler> _externalIntentHandler;

  public AuthenticationFragment$$InjectAdapter() {
    // false means not a singleton, so each get returns a new fragment; the members key lets
    // injection of an already built fragment find this adapter.
    super("com.belrerel.android.momentum.auth.AuthenticationFragment", "members/com.belrerel.android.momentum.auth.AuthenticationFragment", false, AuthenticationFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is a fully qualified class name, and AuthenticationFragment.class is passed as the
    // type that requires the binding.
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.belrerel.android.momentum.library.model.LibraryModel", AuthenticationFragment.class);
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("com.belrerel.android.momentum.auth.AuthenticationHandlerFactory", AuthenticationFragment.class);
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("com.belrerel.android.momentum.auth.AuthProgressDialogFactory", AuthenticationFragment.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.NetworkUtils", AuthenticationFragment.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.belrerel.android.momentum.configuration.SettingsService", AuthenticationFragment.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.belrerel.android.momentum.utils.ExternalIntentHandler", AuthenticationFragment.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six go to injectMembersBindings and none to getBindings, because construction uses the
    // no-argument constructor and only field injection needs them.
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_externalIntentHandler);
  }

  @Override
  public AuthenticationFragment get() {
    AuthenticationFragment result = new AuthenticationFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AuthenticationFragment object) {
    // Whether an instance is shared depends on each dependency's own binding; for example,
    // AuthProgressDialogFactory is a singleton.
    object._libraryModel = _libraryModel.get();
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._settingsService = _settingsService.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }
}
