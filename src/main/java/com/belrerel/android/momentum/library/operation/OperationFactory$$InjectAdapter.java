/*
 * Dagger binding for OperationFactory: attach looks up the ObjectGraph binding, getDependencies
 * reports it as a field dependency, and get builds the factory with its no-argument constructor,
 * then calls injectMembers to fill its graph field.
 */
package com.belrerel.android.momentum.library.operation;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class OperationFactory$$InjectAdapter extends Binding<OperationFactory> implements MembersInjector<OperationFactory>, Provider<OperationFactory> {
    private Binding<ObjectGraph> _applicationGraph;

    public OperationFactory$$InjectAdapter() {
        // The true flag marks the binding as a singleton, matching the @Singleton on
        // OperationFactory.
        super("com.belrerel.android.momentum.library.operation.OperationFactory", "members/com.belrerel.android.momentum.library.operation.OperationFactory", true, OperationFactory.class);
    }

    public void attach(Linker linker) {
        this._applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", OperationFactory.class);
    }

    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this._applicationGraph);
    }

    public OperationFactory get() {
        OperationFactory result = new OperationFactory();
        // The graph is set after construction because the factory receives it by field injection
        // rather than through its constructor.
        injectMembers(result);
        return result;
    }

    public void injectMembers(OperationFactory object) {
        object._applicationGraph = (ObjectGraph) this._applicationGraph.get();
    }
}
