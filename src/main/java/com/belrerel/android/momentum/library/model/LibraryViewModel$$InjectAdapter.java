/*
 * Dagger binding that builds LibraryViewModel and fills its injected fields. attach must run
 * first: it asks the linker for every dependency binding. getDependencies then reports the two
 * constructor bindings as get-time needs and the five field bindings as members-injection needs.
 * get() calls the constructor with the signal factory and library model, then hands the new object
 * to injectMembers, so these field values are written only after the constructor has returned.
 */
package com.belrerel.android.momentum.library.model;

import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.library.operation.OperationManager;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.RenditionUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.belrerel.android.momentum.library.model.LibraryViewModel} to allow injection.
 */
public final class LibraryViewModel$$InjectAdapter extends Binding<LibraryViewModel>
    implements MembersInjector<LibraryViewModel>, Provider<LibraryViewModel> {
  /**
   * Two bindings hold LibraryModel under the same key: this one feeds the constructor argument,
   * field__libraryModel feeds the _libraryModel field.
   */
  private Binding<LibraryModel> parameter_libraryModel;
  private Binding<SignalFactory> parameter_signalFactory;
  private Binding<LibraryModel> field__libraryModel;
  private Binding<BackgroundExecutor> field__executor;
  private Binding<RenditionUtils> field__renditionUtils;
  private Binding<SettingsService> field__settingsService;
  private Binding<OperationManager> field__operationManager;

  public LibraryViewModel$$InjectAdapter() {
    // The first key is the provide key and the "members/" key is the members-injection key; the
    // true flag marks the binding as a singleton, matching the @Singleton on the class.
    super("com.belrerel.android.momentum.library.model.LibraryViewModel", "members/com.belrerel.android.momentum.library.model.LibraryViewModel", true, LibraryViewModel.class);
  }
  @Override public void attach(Linker linker) {
    // Each request names the dependency by its fully qualified type and records LibraryViewModel
    // as the requester; these fields stay null until attach runs, so get() and injectMembers
    // depend on it.
    parameter_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.belrerel.android.momentum.signal.SignalFactory", LibraryViewModel.class);
    parameter_libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.belrerel.android.momentum.library.model.LibraryModel", LibraryViewModel.class);
    field__libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.belrerel.android.momentum.library.model.LibraryModel", LibraryViewModel.class);
    field__executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor", LibraryViewModel.class);
    field__renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.RenditionUtils", LibraryViewModel.class);
    field__settingsService = (Binding<SettingsService>) linker.requestBinding("com.belrerel.android.momentum.configuration.SettingsService", LibraryViewModel.class);
    field__operationManager = (Binding<OperationManager>) linker.requestBinding("com.belrerel.android.momentum.library.operation.OperationManager", LibraryViewModel.class);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(parameter_signalFactory);
    getBindings.add(parameter_libraryModel);
    injectMembersBindings.add(field__libraryModel);
    injectMembersBindings.add(field__executor);
    injectMembersBindings.add(field__renditionUtils);
    injectMembersBindings.add(field__settingsService);
    injectMembersBindings.add(field__operationManager);
  }
  @Override public LibraryViewModel get() {
    // Constructor arguments come from the two parameter bindings; the field bindings are applied
    // on the next line.
    LibraryViewModel result = new LibraryViewModel(parameter_signalFactory.get(), parameter_libraryModel.get());
    injectMembers(result);
    return result;
  }
  @Override public void injectMembers(LibraryViewModel object) {
    // Writes straight to the package-private fields, which the adapter can reach because it sits
    // in the same package.
    object._libraryModel = field__libraryModel.get();
    object._executor = field__executor.get();
    object._renditionUtils = field__renditionUtils.get();
    object._settingsService = field__settingsService.get();
    object._operationManager = field__operationManager.get();
  }
}
