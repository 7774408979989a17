/*
 * Derives view facts from a folio descriptor: the orientation set its articles share, whether the
 * library model's matching folio is viewable, and whether it has a subpath. Only isViewable reads
 * the injected library model.
 */
package com.belrerel.android.momentum.utils;

import com.belrerel.android.momentum.foliomodel.SupportedOrientations;
import com.belrerel.android.momentum.library.model.LibraryModel;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.vo.ArticleDescriptor;
import com.belrerel.android.momentum.model.vo.FolioDescriptor;
import com.google.common.base.Strings;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioDescriptorUtils {
    @Inject
    LibraryModel _libraryModel;

    @Inject
    public FolioDescriptorUtils() {
    }

    public SupportedOrientations evaluateSupportedOrientations(FolioDescriptor folioDescriptor) {

        // Stays null when the descriptor lists no articles; a null first entry is also the loop's
        // starting value.
        SupportedOrientations result = null;

        if (!folioDescriptor.articleDescriptors.isEmpty()) {
            result = folioDescriptor.articleDescriptors.get(0).orientations;

            for (ArticleDescriptor articleDescriptor : folioDescriptor.articleDescriptors) {
                if (articleDescriptor.orientations == null) {
                    // Skip articles that have no orientations.
                    continue;
                }

                result = SupportedOrientations.lowestCommonSupportedOrientation(result,
                        articleDescriptor.orientations);
                // NONE cannot narrow further, so the remaining articles are skipped.
                if (result == SupportedOrientations.NONE) {
                    break;
                }
            }
        }

        return result;
    }

    public boolean isViewable(FolioDescriptor folioDescriptor) {
        // A descriptor id missing from the library model counts as not viewable.
        Folio folio = _libraryModel.getFolios().get(folioDescriptor.id);
        return (folio == null) ? false : folio.isViewable();
    }

    public boolean isStage(FolioDescriptor folioDescriptor) {
        return !Strings.isNullOrEmpty(folioDescriptor.subpath);
    }
}
