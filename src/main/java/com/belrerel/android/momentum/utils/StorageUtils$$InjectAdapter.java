/*
 * Lets Dagger build and fill a StorageUtils. attach looks up a binding for each of seven
 * dependencies, keyed by its fully qualified class name. getDependencies reports four of them as
 * constructor inputs and three as field inputs. get calls the four-argument constructor and then
 * hands the new object to injectMembers, which sets the three fields. attach must run before get
 * or injectMembers, because every binding field stays null until then.
 */
package com.belrerel.android.momentum.utils;

import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<StorageUtils>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Instantiating the class</li>
 * <li>Injecting the annotated fields.</li>
 * </ul>
 */
public final class StorageUtils$$InjectAdapter extends Binding<StorageUtils>
    implements MembersInjector<StorageUtils>, Provider<StorageUtils> {
  /**
   * Of the seven bindings, the first three feed the injected fields and the last four feed the
   * constructor.
   */
  private Binding<DeviceUtils> deviceUtilsBinding;
  private Binding<FileUtils> fileUtilsBinding;
  private Binding<StorageLocationFactory> storageLocationFactoryBinding;
  private Binding<ActivityLifecycleService> activityLifecycleServiceBinding;
  private Binding<BackgroundExecutor> backgroundExecutorBinding;
  private Binding<SharedPreferencesFactory> sharedPreferencesFactoryBinding;
  private Binding<SignalFactory> signalFactoryBinding;

  public StorageUtils$$InjectAdapter() {
    // The first key serves requests for a full instance, and the second serves requests for member
    // injection only. The true flag marks the binding as a singleton, matching the @Singleton
    // annotation on StorageUtils.
    super("com.belrerel.android.momentum.utils.StorageUtils", "members/com.belrerel.android.momentum.utils.StorageUtils", true, StorageUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The order of these requests has no effect, because get passes the constructor arguments in
    // parameter order whatever order they were requested in.
    sharedPreferencesFactoryBinding = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.belrerel.android.momentum.utils.SharedPreferencesFactory", StorageUtils.class);
    backgroundExecutorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor", StorageUtils.class);
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.belrerel.android.momentum.signal.SignalFactory", StorageUtils.class);
    activityLifecycleServiceBinding = (Binding<ActivityLifecycleService>) linker.requestBinding("com.belrerel.android.momentum.utils.ActivityLifecycleService", StorageUtils.class);
    deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.DeviceUtils", StorageUtils.class);
    fileUtilsBinding = (Binding<FileUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.FileUtils", StorageUtils.class);
    storageLocationFactoryBinding = (Binding<StorageLocationFactory>) linker.requestBinding("com.belrerel.android.momentum.utils.StorageLocationFactory", StorageUtils.class);
  }

  /**
   * Register the types returned or injected by this binding.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // This split mirrors the code: the four bindings added to getBindings are read in get, and the
    // three added to injectMembersBindings are read in injectMembers.
    getBindings.add(sharedPreferencesFactoryBinding);
    getBindings.add(backgroundExecutorBinding);
    getBindings.add(signalFactoryBinding);
    getBindings.add(activityLifecycleServiceBinding);
    injectMembersBindings.add(deviceUtilsBinding);
    injectMembersBindings.add(fileUtilsBinding);
    injectMembersBindings.add(storageLocationFactoryBinding);
  }

  /**
   * Creates the injectable and injects its members.
   */
  @Override
  public StorageUtils get() {
    // The argument order must match the constructor signature: preferences factory, executor,
    // signal factory, lifecycle service.
    StorageUtils result = new StorageUtils(sharedPreferencesFactoryBinding.get(), backgroundExecutorBinding.get(), signalFactoryBinding.get(), activityLifecycleServiceBinding.get());
    // The three field dependencies are assigned only after the constructor returns, and the
    // constructor itself reads none of them.
    injectMembers(result);
    return result;
  }

  /**
   * Injects the {@code @Inject} annotated fields of {@code instance}.
   */
  @Override
  public void injectMembers(StorageUtils instance) {
    // These fields are written directly, which works only because StorageUtils declares them
    // package-visible and this adapter sits in the same package.
    instance._deviceUtils = deviceUtilsBinding.get();
    instance._fileUtils = fileUtilsBinding.get();
    instance._storageLocationFactory = storageLocationFactoryBinding.get();
  }
}
