/*
 * Dagger singleton binding that provides PersistenceUtils through its no-argument constructor; it
 * has no dependencies, so there is no attach or getDependencies step.
 */
package com.belrerel.android.momentum.library.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class PersistenceUtils$$InjectAdapter extends Binding<PersistenceUtils> implements Provider<PersistenceUtils> {
    public PersistenceUtils$$InjectAdapter() {
        super("com.belrerel.android.momentum.library.operation.PersistenceUtils", "members/com.belrerel.android.momentum.library.operation.PersistenceUtils", true, PersistenceUtils.class);
    }

    public PersistenceUtils get() {
        return new PersistenceUtils();
    }
}
