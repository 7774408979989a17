/*
 * Supplies LibraryModel instances to the Dagger graph. attach looks up nine bindings by fully
 * qualified type name. getDependencies splits them into the two the constructor needs and the
 * seven that are set on fields afterwards. get builds the model from the constructor pair and then
 * calls injectMembers for the rest. SignalFactory is requested twice under the same key, once as a
 * constructor argument and once for the field.
 */
package com.belrerel.android.momentum.library.model;

import com.belrerel.android.momentum.auth.AuthenticationProvider;
import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.library.operation.OperationFactory;
import com.belrerel.android.momentum.model.FolioFactory;
import com.belrerel.android.momentum.persistence.PersistenceManager;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.AssetUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link LibraryModel}, allowing for dependencies to be injected.
 *
 */
public final class LibraryModel$$InjectAdapter
      extends Binding<LibraryModel>
      implements Provider<LibraryModel>,
                 MembersInjector<LibraryModel> {

    /**
     * The constructor-argument bindings are kept apart from the field bindings below so
     * getDependencies can report them as needed by get rather than by member injection.
     */
    private Binding<SignalFactory>         _constructor_signalFactory;
    private Binding<AuthenticationProvider> _constructor_authenticationProvider;
    private Binding<BackgroundExecutor>    _executor;
    private Binding<FolioFactory>          _folioFactory;
    private Binding<AssetUtils>            _assetUtils;
    private Binding<PersistenceManager>    _persistenceManager;
    private Binding<OperationFactory>      _operationFactory;
    private Binding<SignalFactory>         _signalFactory;
    private Binding<SettingsService>       _settingsService;

    public LibraryModel$$InjectAdapter() {
        // The true flag marks this as a singleton binding, matching @Singleton on LibraryModel,
        // and LibraryModel.class is recorded as the requester.
        super("com.belrerel.android.momentum.library.model.LibraryModel",
              "members/com.belrerel.android.momentum.library.model.LibraryModel",
              true,
              LibraryModel.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each request names the dependency by its fully qualified type name and records
        // LibraryModel as the requester; the cast restores the element type, which requestBinding
        // does not carry.
        _constructor_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.belrerel.android.momentum.signal.SignalFactory",
                                                           LibraryModel.class);
        _constructor_authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.belrerel.android.momentum.auth.AuthenticationProvider",
                                                                    LibraryModel.class);
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.belrerel.android.momentum.persistence.PersistenceManager",
                                                    LibraryModel.class);
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.belrerel.android.momentum.library.operation.OperationFactory",
                                                  LibraryModel.class);
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor",
                                                LibraryModel.class);
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.belrerel.android.momentum.signal.SignalFactory",
                                               LibraryModel.class);
        _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.belrerel.android.momentum.model.FolioFactory",
                                              LibraryModel.class);
        _assetUtils = (Binding<AssetUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.AssetUtils",
                                            LibraryModel.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.belrerel.android.momentum.configuration.SettingsService",
                                                 LibraryModel.class);
    }

    /**
     * getBindings receives what get needs to call the constructor, and injectMembersBindings
     * receives what injectMembers needs to set fields; putting a binding in the wrong set
     * misreports which step depends on it.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(_constructor_signalFactory);
        getBindings.add(_constructor_authenticationProvider);
        injectMembersBindings.add(_persistenceManager);
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_folioFactory);
        injectMembersBindings.add(_assetUtils);
        injectMembersBindings.add(_settingsService);
    }

    @Override
    public LibraryModel get() {
        // The constructor runs with its two arguments first, so the model's listener on the
        // authentication provider is in place before any field is set; the seven injected fields
        // stay null until injectMembers returns.
        LibraryModel result = new LibraryModel(_constructor_signalFactory.get(), _constructor_authenticationProvider.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(LibraryModel instance) {
        // These fields are package-private, so the direct assignments work only because this
        // adapter is in LibraryModel's package.
        instance._persistenceManager = _persistenceManager.get();
        instance._operationFactory = _operationFactory.get();
        instance._executor = _executor.get();
        instance._signalFactory = _signalFactory.get();
        instance._folioFactory = _folioFactory.get();
        instance._assetUtils = _assetUtils.get();
        instance._settingsService = _settingsService.get();
    }
}
