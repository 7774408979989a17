package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} implementation which is constructed using an {@link Inject} annotation.
 * 
 * @generated
 */
public final class Operation$$InjectAdapter extends Binding<Operation> implements Provider<Operation>, MembersInjector<Operation> {
  private Binding<OperationManager> _operationManager;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;

  public Operation$$InjectAdapter() {
    super("com.belrerel.android.momentum.library.operation.Operation<T>", "members/com.belrerel.android.momentum.library.operation.Operation", false, Operation.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    _operationManager = (Binding<OperationManager>)linker.requestBinding("com.belrerel.android.momentum.library.operation.OperationManager", Operation.class);
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.belrerel.android.momentum.signal.SignalFactory", Operation.class);
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor", Operation.class);
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationManager);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
  }

  /**
   * Returns the Provider's instance.
   */
  @Override
  public Operation get() {
    Operation result = new Operation();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@link Inject} annotated fields in the given instance.
   */
  @Override
  public void injectMembers(Operation object) {
    object._operationManager = _operationManager.get();
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
  }

}
