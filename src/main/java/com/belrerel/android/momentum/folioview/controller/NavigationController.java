package com.belrerel.android.momentum.folioview.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belrerel.android.momentum.InAppBrowserActivity;
import com.belrerel.android.momentum.LibraryActivity;
import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.Dimension;
import com.belrerel.android.momentum.foliomodel.LayoutType;
import com.belrerel.android.momentum.foliomodel.Tile;
import com.belrerel.android.momentum.library.FolioOpenController;
import com.belrerel.android.momentum.library.model.LibraryModel;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.ScrollPosition;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.ExternalIntentHandler;
import com.belrerel.android.momentum.utils.UriUtils;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Moves the reader: to an article (table of contents, links), to the first or last page of an
 * article, back to the last saved reading position, out to the library, to another folio, or out
 * to a browser.
 *
 * Links:
 * - navto://ARTICLE_ID[#PAGE] goes to an article of the current folio, at the page with that
 *   zero-based index; a fragment that is not a number is a named anchor in an HTML article.
 * - goto://FOLIO_ID[/ARTICLE_ID] goes to a folio of the library (and there to the article); one that
 *   is not in the library or not viewable leads to the library.
 * - Any other link opens in the in-app browser (http and file links asked to open in the app) or
 *   in another app.
 *
 * Positions set here carry this controller as the sender, so the back stack records them.
 */
@Singleton
public class NavigationController
{
	@Inject
	ViewControllerFactory _controllerFactory;
	@Inject
	FolioViewUtils _folioViewUtils;
	@Inject
	ExternalIntentHandler _externalIntentHandler;
	@Inject
	LibraryModel _libraryModel;
	@Inject
	FolioOpenController _folioOpenController;

	public enum SetFolioPositionOptions
	{
		/** The article is also put back on its first page. */
		RESET_ARTICLE_POSITION
	}

	public enum ArticleBoundary
	{
		FIRST,
		LAST
	}

	private Folio _folio = null;
	private FolioBackStackManager _backStackManager = null;

	/**
	 * These outlive the back stack managers, which are replaced with every folio, so an activity's
	 * handlers stay on the same signals from add to remove.
	 */
	private final SignalFactory.SignalImpl<Void> _newPositionSavedSignal;
	private final SignalFactory.SignalImpl<Void> _navigatedBackSignal;

	// Held in fields, because signals keep their handlers only weakly.
	private final Signal.Handler<Void> _newPositionSavedForwarder = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void value) {
			_newPositionSavedSignal.dispatch(null);
		}
	};
	private final Signal.Handler<Void> _navigatedBackForwarder = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void value) {
			_navigatedBackSignal.dispatch(null);
		}
	};

	@Inject
	public NavigationController(SignalFactory signalFactory)
	{
		_newPositionSavedSignal = signalFactory.createSignal();
		_navigatedBackSignal = signalFactory.createSignal();
	}

	/**
	 * Starts a new back stack for the folio being read.
	 */
	public void setCurrentFolio(Folio folio)
	{
		if (_backStackManager != null)
		{
			_backStackManager.getNewPositionSavedSignal().remove(_newPositionSavedForwarder);
			_backStackManager.getNavigatedBackSignal().remove(_navigatedBackForwarder);
		}

		_folio = folio;
		_backStackManager = _controllerFactory.createBackStackManager(folio);
		_backStackManager.getNewPositionSavedSignal().add(_newPositionSavedForwarder);
		_backStackManager.getNavigatedBackSignal().add(_navigatedBackForwarder);
	}

	/**
	 * Dispatched when a reading position is saved and there is an earlier one to go back to.
	 */
	public Signal<Void> getNewPositionSavedSignal()
	{
		return _newPositionSavedSignal;
	}

	/**
	 * Dispatched after going back to a saved reading position.
	 */
	public Signal<Void> getNavigatedBackSignal()
	{
		return _navigatedBackSignal;
	}

	public boolean canGoToPreviousReadingPosition()
	{
		return _backStackManager != null && _backStackManager.canGoToPreviousReadingPosition();
	}

	public void goToLastSavedPosition()
	{
		if (_backStackManager != null)
		{
			_backStackManager.goBackToLastSavedLocation();
		}
	}

	/**
	 * Leaves the reader for the library. An existing library screen below it is brought back;
	 * otherwise a new one is started.
	 */
	public void gotoLibrary()
	{
		Activity activity = MainApplication.getCurrentActivity();
		if (activity != null)
		{
			Intent intent = new Intent(activity, LibraryActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivity(intent);
			activity.finish();
		}
		else
		{
			DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot go to the library because the currentActivity is null");
		}
	}

	/**
	 * Makes the article the focus of its folio.
	 */
	public void setFolioPosition(Article article)
	{
		Folio folio = article.getFolio();
		int index = folio.getArticles().indexOf(article);
		if (index < 0)
		{
			DpsLog.w(DpsLogCategory.FOLIO_CONTROLLER, "Article %s is not in its folio", article.getId());
			return;
		}

		// Articles lie side by side, one folio width each.
		int width = _folioViewUtils.getCurrentFolioDimensions(folio).width;
		folio.setScrollPosition(new ScrollPosition(index * width, index, index, index), this, true);
	}

	public void setFolioPosition(Article article, SetFolioPositionOptions options)
	{
		if (options == SetFolioPositionOptions.RESET_ARTICLE_POSITION)
		{
			// The article's beginning is its last page for a right-bound horizontal article, as
			// ArticleViewController places it.
			boolean beginsAtLast = article.getFolio().isRightBinding()
					&& _folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL;
			setArticlePosition(article, beginsAtLast ? ArticleBoundary.LAST : ArticleBoundary.FIRST);
		}
		setFolioPosition(article);
	}

	/**
	 * Puts the article on its first or last page. An article whose tiles are not known yet goes to
	 * its first page.
	 */
	public void setArticlePosition(Article article, ArticleBoundary boundary)
	{
		int page = 0;
		if (boundary == ArticleBoundary.LAST)
		{
			List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(article);
			if (tiles != null && !tiles.isEmpty())
			{
				page = tiles.size() - 1;
			}
		}
		setArticlePage(article, page);
	}

	/**
	 * Handles a navto link: goes to an article of the current folio.
	 */
	public void handleNavToUri(Uri uri)
	{
		DpsLog.d(DpsLogCategory.HYPERLINKS, "navto: %s", uri);
		Article article = findArticle(_folio, uri.getHost());
		if (article == null)
		{
			DpsLog.w(DpsLogCategory.HYPERLINKS, "No article for %s", uri);
			return;
		}

		int page = 0;
		String fragment = uri.getFragment();
		if (fragment != null && !fragment.isEmpty())
		{
			try
			{
				page = Integer.parseInt(fragment);
			}
			catch (NumberFormatException e)
			{
				// Not a page: an anchor in the article's HTML
				article.setNamedAnchor(fragment);
			}
		}

		setArticlePage(article, page);
		setFolioPosition(article);
	}

	/**
	 * Handles a goto link: goes to another folio of the library, or to the library itself.
	 */
	public void handleGoToUri(Uri uri)
	{
		DpsLog.d(DpsLogCategory.HYPERLINKS, "goto: %s", uri);
		String folioId = uri.getHost();
		Folio folio = folioId == null ? null : _libraryModel.getFolios().get(folioId);
		if (folio == null || !folio.isViewable())
		{
			DpsLog.w(DpsLogCategory.HYPERLINKS, "Folio of %s cannot be read, going to the library", uri);
			gotoLibrary();
			return;
		}

		List<String> path = uri.getPathSegments();
		Article article = path.isEmpty() ? null : findArticle(folio, path.get(0));
		if (article != null)
		{
			setFolioPosition(article, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
		}

		if (folio != _folio)
		{
			_folioOpenController.openFolio(folio);
		}
	}

	/**
	 * Opens a link outside the folio: http and file links asked to open in the app go to the in-app
	 * browser, any other link to another app.
	 */
	public void handleUri(Uri uri, boolean openInApp)
	{
		if (openInApp && (UriUtils.isHttpUri(uri) || UriUtils.isFileUri(uri)))
		{
			Activity activity = MainApplication.getCurrentActivity();
			if (activity != null)
			{
				Intent intent = new Intent(activity, InAppBrowserActivity.class);
				intent.putExtra("url", uri.toString());
				activity.startActivity(intent);
			}
			else
			{
				DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open %s in app because the currentActivity is null", uri);
			}
		}
		else
		{
			_externalIntentHandler.handleUri(uri);
		}
	}

	private Article findArticle(Folio folio, String articleId)
	{
		if (folio != null && articleId != null)
		{
			for (Article article : folio.getArticles())
			{
				if (articleId.equals(article.getId()))
				{
					return article;
				}
			}
		}
		return null;
	}

	/**
	 * Puts the article on the page with the given index, counted along its layout axis in folio
	 * widths or heights as ArticleContentViewController counts them.
	 */
	private void setArticlePage(Article article, int page)
	{
		Dimension dimension = _folioViewUtils.getCurrentFolioDimensions(article.getFolio());
		boolean horizontal = _folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL;
		int pageSize = horizontal ? dimension.width : dimension.height;

		ScrollPosition position = new ScrollPosition(page * pageSize, page, page, page);
		// Neighbours are flattened on every lifecycle pass, so an unchanged position is not set
		// again.
		if (!position.equals(article.getScrollPosition()))
		{
			article.setScrollPosition(position, this, true);
		}
	}
}
