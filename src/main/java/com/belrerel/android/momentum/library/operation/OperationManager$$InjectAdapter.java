/*
 * Dagger singleton binding that builds OperationManager through its constructor. attach resolves
 * the BackgroundExecutor binding, and getDependencies lists it among the get-time bindings because
 * it is a constructor argument. get passes the executor into a new manager. There is no
 * members-injection step because OperationManager has no @Inject fields.
 */
package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class OperationManager$$InjectAdapter extends Binding<OperationManager> implements Provider<OperationManager> {
    private Binding<BackgroundExecutor> executor;

    public OperationManager$$InjectAdapter() {
        super("com.belrerel.android.momentum.library.operation.OperationManager", "members/com.belrerel.android.momentum.library.operation.OperationManager", true, OperationManager.class);
    }

    public void attach(Linker linker) {
        this.executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor", OperationManager.class);
    }

    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(this.executor);
    }

    public OperationManager get() {
        return new OperationManager((BackgroundExecutor) this.executor.get());
    }
}
