/*
 * Dagger members injector for FolioPurchase. attach asks the Linker for the EntitlementService,
 * TrackerService, PurchasingServiceFactory and PersistenceManager bindings, plus Operation's
 * members injector. getDependencies reports all five as members-injection dependencies.
 * injectMembers copies each resolved instance into the matching field before delegating to
 * Operation's injector. attach has to run before the other two methods, since every binding field
 * starts null.
 */
package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.analytics.TrackerService;
import com.belrerel.android.momentum.entitlement.EntitlementService;
import com.belrerel.android.momentum.persistence.PersistenceManager;
import com.belrerel.android.momentum.purchasing.PurchasingServiceFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FolioPurchase$$InjectAdapter extends Binding<FolioPurchase> implements MembersInjector<FolioPurchase> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<TrackerService> _trackerService;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<Operation> supertype;

  public FolioPurchase$$InjectAdapter() {
    // A null provide key means this binding only injects members into FolioPurchase instances that
    // were constructed elsewhere.
    super(null, "members/com.belrerel.android.momentum.library.operation.FolioPurchase", false, FolioPurchase.class);
  }

  @Override public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.belrerel.android.momentum.entitlement.EntitlementService", FolioPurchase.class);
    _trackerService = (Binding<TrackerService>)linker.requestBinding("com.belrerel.android.momentum.analytics.TrackerService", FolioPurchase.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>)linker.requestBinding("com.belrerel.android.momentum.purchasing.PurchasingServiceFactory", FolioPurchase.class);
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.belrerel.android.momentum.persistence.PersistenceManager", FolioPurchase.class);
    // The members/ key asks for Operation's members injector rather than a provider, so
    // Operation's own injected members are filled as well.
    supertype = (Binding<Operation>)linker.requestBinding("members/com.belrerel.android.momentum.library.operation.Operation", FolioPurchase.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(supertype);
  }

  /**
   * The four fields are assigned directly, then the same object goes to Operation's injector.
   */
  @Override public void injectMembers(FolioPurchase object) {
    object._entitlementService = _entitlementService.get();
    object._trackerService = _trackerService.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._persistenceManager = _persistenceManager.get();
    supertype.injectMembers(object);
  }
}
