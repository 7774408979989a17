/*
 * Works out whether a folio or article is shown in portrait or landscape, and picks the matching
 * portrait or landscape property so callers need not branch themselves. Every article method
 * reaches the folio rule through getArticleOrientation, usually via articleIsPortrait, and reads
 * the article's folio. Only a folio that supports BOTH orientations consults the device, through
 * the static DeviceUtils field. That field is filled by static injection, so it must be set before
 * such a folio is resolved.
 */
package com.belrerel.android.momentum.folioview.controller;

import android.graphics.Rect;

import com.belrerel.android.momentum.foliomodel.Dimension;
import com.belrerel.android.momentum.foliomodel.HtmlAsset;
import com.belrerel.android.momentum.foliomodel.LayoutType;
import com.belrerel.android.momentum.foliomodel.Overlay;
import com.belrerel.android.momentum.foliomodel.SupportedOrientations;
import com.belrerel.android.momentum.foliomodel.TargetDimension;
import com.belrerel.android.momentum.foliomodel.Tile;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.Orientation;
import com.belrerel.android.momentum.utils.DeviceUtils;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility methods for handling portrait/landscape display and article
 * selection.
 */
@Singleton
public class FolioViewUtils
{
	/**
	 * Empty because the one dependency, DeviceUtils, arrives through the static field rather than
	 * through this constructor.
	 */
	@Inject
	public FolioViewUtils()
	{

	}

	/**
	 * Starts from portrait, so any supported-orientations value other than BOTH or LANDSCAPE_ONLY
	 * resolves to PORTRAIT.
	 */
	public Orientation getCurrentFolioOrientation(Folio folio)
	{
		Orientation currentFolioOrientation = Orientation.PORTRAIT;

		if (folio.getSupportedOrientations() == SupportedOrientations.BOTH)
		{
			currentFolioOrientation = _deviceUtils.getCurrentOrientation();
		}
		else if (folio.getSupportedOrientations() == SupportedOrientations.LANDSCAPE_ONLY)
		{
			currentFolioOrientation = Orientation.LANDSCAPE;
		}

		return currentFolioOrientation;
	}

	public Rect getCurrentOverlayBounds(Overlay overlay, Orientation articleOrientation)
	{
		// Any orientation that isn't PORTRAIT, including null, selects the landscape bounds.
		Rect currentOverlayBounds = (articleOrientation == Orientation.PORTRAIT) ? overlay.portraitBounds : overlay.landscapeBounds;

		return currentOverlayBounds;
	}

	public Rect getCurrentOverlayBounds(Overlay overlay, Article article)
	{
		Orientation articleOrientation = getArticleOrientation(article);

		return getCurrentOverlayBounds(overlay, articleOrientation);
	}

	public Orientation getArticleOrientation(Article article)
	{
		return getCurrentFolioOrientation(article.getFolio());
	}

	public boolean articleIsPortrait(Article article)
	{
		// Any orientation other than portrait counts as landscape.
		return getArticleOrientation(article) == Orientation.PORTRAIT;
	}

	/**
	 * Orders the folio's target sides by orientation: with narrow 768 and wide 1024, portrait
	 * gives Dimension(768, 1024) and landscape gives Dimension(1024, 768).
	 */
	public Dimension getCurrentFolioDimensions(Folio folio)
	{
		Dimension dimension = null;
		TargetDimension targetDimension = folio.getTargetDimensions();
		Orientation articleOrientation = getCurrentFolioOrientation(folio);

		if (articleOrientation == Orientation.PORTRAIT)
		{
			dimension = new Dimension(targetDimension.narrowDimension, targetDimension.wideDimension);
		}
		else
		{
			dimension = new Dimension(targetDimension.wideDimension, targetDimension.narrowDimension);
		}

		return dimension;
	}

	/*
	 * The following methods return an article property for the article's
	 * current orientation, so that callers can ask for the property directly
	 * instead of checking the orientation themselves.
	 */

	public List<Tile> getCurrentArticleTiles(Article article)
	{
		return articleIsPortrait(article) ? article.getPortraitTiles() : article.getLandscapeTiles();
	}

	public int getCurrentArticleNumberOfPages(Article article)
	{
		int numberOfPages;

		if (articleIsPortrait(article))
		{
			numberOfPages = article.getPortraitPages();
			// A page count of -1 means unset and falls back to the tile count, so -1 with 5
			// portrait tiles returns 5; with null tiles, -1 is returned unchanged.
			if (numberOfPages == -1)
			{
				// if the portrait page count wasn't set, then use the tile
				// count.
				List<Tile> tiles = article.getPortraitTiles();
				if (tiles != null)
				{
					numberOfPages = tiles.size();
				}
			}
		}
		else
		{
			numberOfPages = article.getLandscapePages();

			// Same fallback as the portrait branch, using the landscape count and tiles.
			if (numberOfPages == -1)
			{
				// if the landscape page count wasn't set, then use the tile
				// count.
				List<Tile> tiles = article.getLandscapeTiles();
				if (tiles != null)
				{
					numberOfPages = tiles.size();
				}
			}
		}

		return numberOfPages;
	}

	public LayoutType getCurrentArticleLayoutPolicy(Article article)
	{
		return articleIsPortrait(article) ? article.getPortraitLayoutPolicy() : article.getLandscapeLayoutPolicy();
	}

	public boolean isCurrentArticleSmoothscrolling(Article article)
	{
		return articleIsPortrait(article) ? article.isPortraitSmoothscrolling() : article.isLandscapeSmoothscrolling();
	}

	public Dimension getCurrentArticleDimensions(Article article)
	{
		Dimension dimension;
		// Uses the article's own target dimensions, but orients them by its folio's orientation,
		// in the same order as getCurrentFolioDimensions.
		TargetDimension targetDimension = article.getTargetDimensions();
		if (articleIsPortrait(article))
		{
			dimension = new Dimension(targetDimension.narrowDimension, targetDimension.wideDimension);
		}
		else
		{
			dimension = new Dimension(targetDimension.wideDimension, targetDimension.narrowDimension);
		}

		return dimension;
	}

	public boolean isCurrentArticleHTML(Article article)
	{
		List<Tile> tiles = getCurrentArticleTiles(article);

		if (tiles != null)
		{
			// Returns true at the first tile whose content is an HtmlAsset; a null or empty tile
			// list for the current orientation gives false.
			for (Tile tile : tiles)
			{
				if (tile.content instanceof HtmlAsset)
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Shared by all instances and set by static injection; it is null until then.
	 */
	@Inject static DeviceUtils _deviceUtils;
}
