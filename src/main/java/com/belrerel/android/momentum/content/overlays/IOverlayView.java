/*
 * Content that is shown for an overlay, exposing the overlay's model and the article that holds
 * it.
 */
package com.belrerel.android.momentum.content.overlays;

import com.belrerel.android.momentum.content.IContent;
import com.belrerel.android.momentum.foliomodel.Overlay;
import com.belrerel.android.momentum.model.Article;

public interface IOverlayView extends IContent
{
	Overlay getData();
	
	Article getArticle();
}
