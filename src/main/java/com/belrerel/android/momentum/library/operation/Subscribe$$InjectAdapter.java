/*
 * Fills the injected fields of a Subscribe operation through Dagger. attach looks up bindings for
 * the entitlement service, the folio factory and the Operation members. getDependencies reports
 * all three, and injectMembers copies their values into the operation before handing it to the
 * Operation binding. attach has to run before injectMembers, because the binding fields stay null
 * until then.
 */
package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.entitlement.EntitlementService;
import com.belrerel.android.momentum.model.FolioFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding to inject an Operation with the appropriate field types including
 * its parent's fields.
 *
 */
public final class Subscribe$$InjectAdapter extends Binding<Subscribe> implements MembersInjector<Subscribe> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<FolioFactory> _folioFactory;
  /**
   * Binding for the inherited Operation fields, requested by its members key rather than by a type
   * key.
   */
  private Binding<Operation> supertype;
  
  public Subscribe$$InjectAdapter()
  {
    super(null, "members/com.belrerel.android.momentum.library.operation.Subscribe", false, Subscribe.class);
  }
	 
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker)
  {
	_entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.belrerel.android.momentum.entitlement.EntitlementService", Subscribe.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.belrerel.android.momentum.model.FolioFactory", Subscribe.class);
    supertype = (Binding<Operation>) linker.requestBinding("members/com.belrerel.android.momentum.library.operation.Operation", Subscribe.class,  false, true);
  }
	 
  @Override public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectBindings)
  {
	injectBindings.add(_entitlementService);
	injectBindings.add(_folioFactory);
    injectBindings.add(supertype);
  }
	 
  @Override public void injectMembers(Subscribe operation)
  {
	// Subscribe's own fields are set first; the supertype call then fills the fields declared on
	// Operation.
	operation._entitlementService = _entitlementService.get();
    operation._folioFactory = _folioFactory.get();
    supertype.injectMembers(operation);
  }
}
