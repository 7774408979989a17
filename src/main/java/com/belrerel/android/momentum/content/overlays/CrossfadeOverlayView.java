/*
 * A crossfade view used as an overlay. It reuses CrossfadeView's switching between two child
 * contents. It adds only the article and overlay model needed to answer the IOverlayView queries.
 */
package com.belrerel.android.momentum.content.overlays;

import android.content.Context;

import com.belrerel.android.momentum.content.CrossfadeView;
import com.belrerel.android.momentum.content.IContent;
import com.belrerel.android.momentum.content.LoadPriority;
import com.belrerel.android.momentum.foliomodel.Overlay;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.signal.SignalFactory;

public class CrossfadeOverlayView extends CrossfadeView implements IOverlayView {

    private final Article _article;
    private final Overlay _overlay;

    public CrossfadeOverlayView(Context context,
                                LoadPriority.ContentType contentType,
                                IContent firstChild,
                                IContent secondChild,
                                IContent secondChildFarView,
                                SignalFactory signalFactory,
                                Article article,
                                Overlay overlay,
                                int memoryEstimateFar) {
        // The children, far-state view, content type and far memory estimate are handed unchanged
        // to CrossfadeView; only the article and overlay are kept here.
        super(context, contentType, firstChild, secondChild, secondChildFarView, signalFactory, memoryEstimateFar);
        _article = article;
        _overlay = overlay;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

}
