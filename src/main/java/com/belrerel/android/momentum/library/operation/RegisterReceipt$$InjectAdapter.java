/*
 * Members-only Dagger binding for RegisterReceipt. The null provide key means the graph cannot
 * construct it, so the instance comes from OperationFactory and is filled by ObjectGraph.inject.
 * attach resolves the entitlement service and Operation's members binding. injectMembers sets the
 * service field, then lets Operation's binding fill the inherited fields.
 */
package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class RegisterReceipt$$InjectAdapter extends Binding<RegisterReceipt> implements MembersInjector<RegisterReceipt> {
    private Binding<EntitlementService> _entitlementService;
    private Binding<Operation> supertype;

    public RegisterReceipt$$InjectAdapter() {
        super(null, "members/com.belrerel.android.momentum.library.operation.RegisterReceipt", false, RegisterReceipt.class);
    }

    public void attach(Linker linker) {
        this._entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.belrerel.android.momentum.entitlement.EntitlementService", RegisterReceipt.class);
        this.supertype = (Binding<Operation>) linker.requestBinding("members/com.belrerel.android.momentum.library.operation.Operation", RegisterReceipt.class, false, true);
    }

    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this._entitlementService);
        injectMembersBindings.add(this.supertype);
    }

    public void injectMembers(RegisterReceipt object) {
        object._entitlementService = (EntitlementService) this._entitlementService.get();
        // Delegating to the supertype binding fills the fields declared in Operation, which this
        // adapter does not set itself.
        this.supertype.injectMembers(object);
    }
}
