/*
 * Builds the on-screen view for a folio tile, choosing it by the runtime type of the tile's
 * content asset. Raster and PDF content become a CrossfadeView that stacks an optional thumbnail
 * background under the rendered content, and HTML content becomes an HtmlAssetView. Renderers come
 * from the injected RendererFactory, and each view built here receives the shared SignalFactory.
 * The public entry point dispatches to one private builder per asset kind.
 */
package com.belrerel.android.momentum.content;

import android.content.Context;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.HtmlAsset;
import com.belrerel.android.momentum.foliomodel.PdfAsset;
import com.belrerel.android.momentum.foliomodel.RasterAsset;
import com.belrerel.android.momentum.foliomodel.Tile;
import com.belrerel.android.momentum.folioview.controller.FolioViewUtils;
import com.belrerel.android.momentum.folioview.model.FolioViewModel;
import com.belrerel.android.momentum.image.BitmapFactory;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.pdf.PdfManager;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.ActivityLifecycleService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentFactory {

	/**
	 * The injector fills these fields after construction and the class never assigns them itself,
	 * so they stay null if the object is created with new outside the graph.
	 */
	@Inject
	RendererFactory _rendererFactory;
	@Inject
	FolioViewUtils _folioViewUtils;
	@Inject
	BitmapFactory _bitmapFactory;
	@Inject
	PdfManager _pdfManager;
	@Inject
	FolioViewModel _folioViewModel;
	@Inject
	SignalFactory _signalFactory;
	@Inject
	ActivityLifecycleService _activityLifecycleService;
	
	@Inject
	public ContentFactory() {
	}

	/**
	 * Returns null for a null tile, or when the content is null or is none of the three asset
	 * types, so callers must handle null. The thumbnail is used only when browseThumbnail is a
	 * RasterAsset; any other kind, or null, means no thumbnail.
	 */
	public IContent contentForTile(Article article, Tile tile, Context context) {
		IContent content = null;
		if (tile != null) {
			RasterAsset thumb = (tile.browseThumbnail instanceof RasterAsset ? (RasterAsset) tile.browseThumbnail : null);
			if (tile.content instanceof RasterAsset) {
				content = contentForRasterAsset(article, (RasterAsset) tile.content, thumb, context);
			} else if (tile.content instanceof PdfAsset) {
				content = contentForPdfAsset(article, (PdfAsset) tile.content, thumb, context);
			} else if (tile.content instanceof HtmlAsset) {
				content = contentForHtmlAsset(article, (HtmlAsset) tile.content, thumb, context);
			}
		}
		return content;
	}

	private CrossfadeView contentForRasterAsset(Article article, RasterAsset content, RasterAsset thumb, Context context) {
        // With no thumbnail the background view is null, and that null is passed to CrossfadeView
        // unchanged.
        AssetView backgroundView = thumb == null ? null :
            new AssetView(
            		context,
                thumb, 
                _rendererFactory.rendererForAsset(article, thumb), 
                LoadPriority.ContentType.TILE_BACKGROUND, 
                _signalFactory);
      AssetView foregroundView = new AssetView(
      		context,
            content, 
            _rendererFactory.rendererForAsset(article, content), 
            LoadPriority.ContentType.TILE_FOREGROUND, 
            _signalFactory);

      // Raster content has no viewport view, so the third view argument is null; both the raster
      // and PDF paths pass TILE_BACKGROUND as the outer content type and -1 as the last argument.
      return new CrossfadeView(
      		context,
          LoadPriority.ContentType.TILE_BACKGROUND, 
          backgroundView, 
          foregroundView, 
          null, 
          _signalFactory, 
          -1);
		
	}
	
	/**
	 * The thumbnail is optional here: without one the crossfade gets no background view.
	 */
	private CrossfadeView contentForPdfAsset(Article article, PdfAsset content, RasterAsset thumb, Context context) {
		// content.uri must be non-null, because toString is called on it before any view is built;
		// the thumbnail's uri is read only when a thumbnail is present.
		DpsLog.d(DpsLogCategory.FOLIO_VIEW, "%s -- %s", content.uri.toString(), thumb == null ? null : thumb.uri.toString());
		
        AssetView backgroundView = thumb == null ? null : new AssetView(
        		context, 
            thumb, 
            _rendererFactory.rendererForAsset(article, thumb), 
            LoadPriority.ContentType.TILE_BACKGROUND, 
            _signalFactory);

      // The foreground and viewport renderers for the same PdfAsset differ only in the fourth
      // argument, false here and true for the viewport; the third argument is false for both.
      AssetView foregroundView = new AssetView(
      		context,
            content, 
            _rendererFactory.rendererForPdfAsset(article, content, false, false), 
            LoadPriority.ContentType.TILE_FOREGROUND, 
            _signalFactory);

      // This third layer uses the same PdfAsset with the TILE_VIEWPORT load priority, which is
      // what separates the PDF crossfade from the raster one.
      AssetView viewportView = new AssetView(
    		  context,
    		  content, 
            _rendererFactory.rendererForPdfAsset(article, content, false, true), 
            LoadPriority.ContentType.TILE_VIEWPORT, 
            _signalFactory);

      return new CrossfadeView(
      		context,
          LoadPriority.ContentType.TILE_BACKGROUND, 
          backgroundView, 
          foregroundView, 
          viewportView, 
          _signalFactory, 
          -1);
		
	}
	
	/**
	 * The thumbnail parameter is not used for HTML content. article must be non-null here, unlike
	 * the other two paths, where it is only passed on to the renderer factory.
	 */
	private IContent contentForHtmlAsset(Article article, HtmlAsset content, RasterAsset thumb, Context context) {
		DpsLog.v(DpsLogCategory.HTML, "contentForHtmlAsset");
		return new HtmlAssetView(
				context,
				content, 
				LoadPriority.ContentType.TILE_FOREGROUND,
				article.getAndResetNamedAnchor(),
				article.isTrustedContent(),
				_signalFactory,
				_activityLifecycleService);
	}
}
