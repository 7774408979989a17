/*
 * Fills the injected fields of a ViewFolio operation through Dagger. attach looks up the
 * folio-open controller and the Operation members binding, and getDependencies reports both.
 * injectMembers sets the controller, then lets the Operation binding fill the inherited fields.
 * attach must run first, as the binding fields are null until then.
 */
package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.library.FolioOpenController;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding to inject an Operation with the appropriate field types including
 * its parent's fields.
 *
 */
public final class ViewFolio$$InjectAdapter extends Binding<ViewFolio> implements MembersInjector<ViewFolio> {
  private Binding<FolioOpenController> _folioOpenController;
  private Binding<Operation> supertype;
  
  public ViewFolio$$InjectAdapter()
  {
    super(null, "members/com.belrerel.android.momentum.library.operation.ViewFolio", false, ViewFolio.class);	  
  }
	 
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker)
  {
	_folioOpenController = (Binding<FolioOpenController>) linker.requestBinding("com.belrerel.android.momentum.library.FolioOpenController", ViewFolio.class);
    supertype = (Binding<Operation>) linker.requestBinding("members/com.belrerel.android.momentum.library.operation.Operation", ViewFolio.class,  false, true);
  }
	 
  @Override public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectBindings)
  {
	injectBindings.add(_folioOpenController);
    injectBindings.add(supertype);
  }
	 
  @Override public void injectMembers(ViewFolio operation)
  {
	// The field is package-private in ViewFolio, which is what lets this class assign it directly.
	operation._folioOpenController = _folioOpenController.get();
    supertype.injectMembers(operation);
  }
}
