/*
 * Wires UpgradeHelper into the Dagger object graph. attach resolves one binding per injected field
 * through the Linker, and getDependencies reports those bindings as members-injection
 * dependencies. get builds an instance with the no-argument constructor and then fills its four
 * fields through injectMembers. attach must run before get or injectMembers, because both read
 * bindings that stay null until then.
 */
package com.belrerel.android.momentum.persistence;

import com.belrerel.android.momentum.entitlement.EntitlementService;
import com.belrerel.android.momentum.utils.FileUtils;
import com.belrerel.android.momentum.utils.SharedPreferencesFactory;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.belrerel.android.momentum.persistence.UpgradeHelper} that performs dependency
 * lookups and field injections.
 */
public final class UpgradeHelper$$InjectAdapter
    extends Binding<UpgradeHelper>
    implements MembersInjector<UpgradeHelper>, Provider<UpgradeHelper> {

  /**
   * Each binding is null until attach fills it. After that it supplies the value copied into the
   * UpgradeHelper field of the same name.
   */
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<FileUtils> _fileUtils;
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public UpgradeHelper$$InjectAdapter() {
    // The first key is used for provision and the second for members injection. The true flag
    // marks the binding as a singleton, matching the @Singleton annotation on UpgradeHelper.
    super("com.belrerel.android.momentum.persistence.UpgradeHelper", "members/com.belrerel.android.momentum.persistence.UpgradeHelper", true, UpgradeHelper.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.belrerel.android.momentum.utils.SharedPreferencesFactory", UpgradeHelper.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.belrerel.android.momentum.entitlement.EntitlementService", UpgradeHelper.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.FileUtils", UpgradeHelper.class);
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor", UpgradeHelper.class);
  }

  /**
   * Used internally to obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go to the members set and none to the get set. Instances come from a no-argument
    // constructor, so every dependency arrives by field assignment.
    injectMembersBindings.add(_sharedPreferencesFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override
  public UpgradeHelper get() {
    UpgradeHelper result = new UpgradeHelper();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(UpgradeHelper object) {
    // Each get asks the linked binding for its value, so this throws if attach has not run yet.
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    object._entitlementService = _entitlementService.get();
    object._fileUtils = _fileUtils.get();
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
