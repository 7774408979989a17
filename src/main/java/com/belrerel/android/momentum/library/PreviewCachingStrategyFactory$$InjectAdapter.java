/*
 * Builds and fills PreviewCachingStrategyFactory instances for the Dagger object graph. The linker
 * first calls attach to look up the FolioPreviewProvider binding, and getDependencies reports that
 * binding as needed for member injection. get then builds the factory with its no-argument
 * constructor and sets its one injected field.
 */
package com.belrerel.android.momentum.library;

import com.belrerel.android.momentum.library.preview.FolioPreviewProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link PreviewCachingStrategyFactory}, allowing for dependencies to be injected.
 */
public final class PreviewCachingStrategyFactory$$InjectAdapter
      extends Binding<PreviewCachingStrategyFactory>
      implements Provider<PreviewCachingStrategyFactory>,
                 MembersInjector<PreviewCachingStrategyFactory> {

    /**
     * Stays null until attach runs, so get and injectMembers depend on attach having been called
     * first.
     */
    private Binding<FolioPreviewProvider> _folioPreviewProvider;

    public PreviewCachingStrategyFactory$$InjectAdapter() {
        // Registers the provide key and the members key for the factory class; the true flag marks
        // the binding as a singleton, matching @Singleton on the class.
        super("com.belrerel.android.momentum.library.PreviewCachingStrategyFactory",
                "members/com.belrerel.android.momentum.library.PreviewCachingStrategyFactory",
                true,
                PreviewCachingStrategyFactory.class);
    }

    @Override
    public void attach(Linker linker) {
        _folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.belrerel.android.momentum.library.preview.FolioPreviewProvider",
                PreviewCachingStrategyFactory.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_folioPreviewProvider);
    }

    @Override
    public PreviewCachingStrategyFactory get() {
        final PreviewCachingStrategyFactory instance = new PreviewCachingStrategyFactory();
        injectMembers(instance);
        return instance;
    }

    @Override
    public void injectMembers(PreviewCachingStrategyFactory instance) {
        // The field is package-private, so this direct write compiles only because the adapter is
        // in the factory's package.
        instance._folioPreviewProvider = _folioPreviewProvider.get();
    }
}
