/*
 * Field-injects a GetFolioInfo that was built elsewhere, through the Dagger 1 binding API. attach
 * asks the linker for seven service bindings plus the Operation members binding. getDependencies
 * reports them all as members-injection dependencies. injectMembers copies each resolved instance
 * into the matching package-visible field and then lets the supertype binding fill Operation's own
 * fields. attach must run before getDependencies or injectMembers, because every binding field is
 * null until then.
 */
package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.distribution.DistributionService;
import com.belrerel.android.momentum.entitlement.EntitlementService;
import com.belrerel.android.momentum.model.FolioFactory;
import com.belrerel.android.momentum.persistence.PersistenceManager;
import com.belrerel.android.momentum.purchasing.PurchasingServiceFactory;
import com.belrerel.android.momentum.utils.RenditionUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class GetFolioInfo$$InjectAdapter extends Binding<GetFolioInfo> implements MembersInjector<GetFolioInfo> {
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<RenditionUtils> _renditionUtils;
  private Binding<DistributionService> _distributionService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<SettingsService> _settingsService;
  private Binding<Operation> supertype;

  public GetFolioInfo$$InjectAdapter() {
    // The provide key is null and the key passed is the members key, so this binding cannot create
    // GetFolioInfo instances. It only injects into ones built elsewhere, which suits a constructor
    // that needs a model and a product id. The false flag marks it as not a singleton.
    super(null, "members/com.belrerel.android.momentum.library.operation.GetFolioInfo", false, GetFolioInfo.class);
  }

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.belrerel.android.momentum.persistence.PersistenceManager", GetFolioInfo.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.belrerel.android.momentum.purchasing.PurchasingServiceFactory", GetFolioInfo.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.belrerel.android.momentum.entitlement.EntitlementService", GetFolioInfo.class);
    _renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("com.belrerel.android.momentum.utils.RenditionUtils", GetFolioInfo.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("com.belrerel.android.momentum.distribution.DistributionService", GetFolioInfo.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.belrerel.android.momentum.model.FolioFactory", GetFolioInfo.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.belrerel.android.momentum.configuration.SettingsService", GetFolioInfo.class);
    // The Operation binding is requested by its members key, so Operation contributes field
    // injection only and is never constructed here. The two flags are passed straight through to
    // the linker's lookup.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.belrerel.android.momentum.library.operation.Operation", GetFolioInfo.class, false, true);
  }

  /**
   * Everything goes into the members-injection set and nothing into getBindings, because
   * GetFolioInfo has no injected constructor.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_renditionUtils);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(GetFolioInfo object) {
    object._persistenceManager = _persistenceManager.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._entitlementService = _entitlementService.get();
    object._renditionUtils = _renditionUtils.get();
    object._distributionService = _distributionService.get();
    object._folioFactory = _folioFactory.get();
    object._settingsService = _settingsService.get();
    // This runs after this class's own fields are set. Without it, any injected fields declared on
    // Operation would stay null.
    supertype.injectMembers(object);
  }
}
