/*
 * Dagger binding that builds the gesture detector by constructor injection: attach looks up the
 * Context and listener bindings, getDependencies reports them, and get passes their values to the
 * constructor, so attach must run before get.
 */
package com.belrerel.android.momentum.folioview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding and {@code Provider} for {@code FolioViewGestureDetector}.
 */
public final class FolioViewGestureDetector$$InjectAdapter extends Binding<FolioViewGestureDetector>
        implements Provider<FolioViewGestureDetector> {

    private Binding<Context> context;
    private Binding<FolioViewGestureListener> listener;

    public FolioViewGestureDetector$$InjectAdapter() {
        // The true flag marks the binding as a singleton, matching the class's @Singleton
        // annotation.
        super("com.belrerel.android.momentum.folioview.gesture.FolioViewGestureDetector", "members/com.belrerel.android.momentum.folioview.gesture.FolioViewGestureDetector", true, FolioViewGestureDetector.class);
    }

    @Override
    public void attach(Linker linker) {
        context = (Binding<Context>) linker.requestBinding("android.content.Context", FolioViewGestureDetector.class);
        listener = (Binding<FolioViewGestureListener>) linker.requestBinding("com.belrerel.android.momentum.folioview.gesture.FolioViewGestureListener", FolioViewGestureDetector.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
        // Both go into getBindings, not injectBindings, because they are constructor arguments
        // rather than injected fields.
        getBindings.add(context);
        getBindings.add(listener);
    }

    @Override
    public FolioViewGestureDetector get() {
        return new FolioViewGestureDetector(context.get(), listener.get());
    }

}
