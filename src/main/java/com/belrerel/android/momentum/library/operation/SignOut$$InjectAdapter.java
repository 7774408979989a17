/*
 * Dagger binding that creates SignOut instances and fills in their injected fields. attach() must
 * run first. It asks the Linker for one binding per injected SignOut field, plus a members binding
 * for the Operation superclass. get() and injectMembers() read those fields, so they fail on null
 * before linking. get() builds the object with the no-argument constructor and then calls
 * injectMembers(), which sets SignOut's own fields before injecting the superclass members.
 */
package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.auth.AuthenticationProvider;
import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.entitlement.EntitlementService;
import com.belrerel.android.momentum.library.model.LibraryModel;
import com.belrerel.android.momentum.persistence.PersistenceManager;
import com.belrerel.android.momentum.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A per-class Dagger adapter.
 */
public final class SignOut$$InjectAdapter extends Binding<SignOut> implements MembersInjector<SignOut>, Provider<SignOut> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<EntitlementService> _entitlementService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<SettingsService> _settingsService;
  /**
   * Members-only binding for Operation, used to fill fields declared on the superclass.
   */
  private Binding<Operation> supertype;

  public SignOut$$InjectAdapter() {
    // The first key names the provided SignOut and the second its members injection; false makes
    // get() build a new instance on each call.
    super("com.belrerel.android.momentum.library.operation.SignOut", "members/com.belrerel.android.momentum.library.operation.SignOut", false, SignOut.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.belrerel.android.momentum.auth.AuthenticationProvider", SignOut.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.belrerel.android.momentum.entitlement.EntitlementService", SignOut.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.belrerel.android.momentum.library.model.LibraryModel", SignOut.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.NetworkUtils", SignOut.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.belrerel.android.momentum.persistence.PersistenceManager", SignOut.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.belrerel.android.momentum.configuration.SettingsService", SignOut.class);
    // The superclass is requested by its members key only, because only its fields are injected,
    // not its construction.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.belrerel.android.momentum.library.operation.Operation", SignOut.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> injectableMembers) {
    // Every dependency is reported as a member injection and none as a constructor binding, which
    // matches the no-argument construction in get().
    injectableMembers.add(_authenticationProvider);
    injectableMembers.add(_entitlementService);
    injectableMembers.add(_libraryModel);
    injectableMembers.add(_networkUtils);
    injectableMembers.add(_persistenceManager);
    injectableMembers.add(_settingsService);
    injectableMembers.add(supertype);
  }

  @Override
  public SignOut get() {
    SignOut result = new SignOut();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SignOut object) {
    object._authenticationProvider = _authenticationProvider.get();
    object._entitlementService = _entitlementService.get();
    object._libraryModel = _libraryModel.get();
    object._networkUtils = _networkUtils.get();
    object._persistenceManager = _persistenceManager.get();
    object._settingsService = _settingsService.get();
    // Superclass fields are filled last, after the six SignOut fields.
    supertype.injectMembers(object);
  }
}
