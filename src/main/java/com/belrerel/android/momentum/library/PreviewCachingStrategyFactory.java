/*
 * Creates a PreviewCachingStrategy for a given cover grid, and every strategy gets the one
 * injected FolioPreviewProvider; create passes null if it is called before injection sets that
 * field.
 */
package com.belrerel.android.momentum.library;

import com.belrerel.android.momentum.library.preview.FolioPreviewProvider;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for creating {@link PreviewCachingStrategy} objects.
 *
 */
@Singleton
public class PreviewCachingStrategyFactory {

    @Inject
    public PreviewCachingStrategyFactory() {
    }

    @Inject
    FolioPreviewProvider _folioPreviewProvider;

    public PreviewCachingStrategy create(CoverGridView coverView) {
        return new PreviewCachingStrategy(coverView, _folioPreviewProvider);
    }
}
