/*
 * Builds and manages the view for one article of a folio. The constructor injects dependencies and
 * creates an ArticleView. It then shows the article's content through an
 * ArticleContentViewController once the manifest is loaded and tiles exist; until then it shows an
 * ArticleInfoView placeholder and waits for a change signal, which posts the content swap to the
 * UI thread. Most other methods forward focus distance, visibility, window size, memory and
 * lifecycle calls to the content controller and do little or nothing while it is null. The two
 * public enable and disable methods reattach and detach the change handler.
 */
package com.belrerel.android.momentum.folioview.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.content.MemoryManager;
import com.belrerel.android.momentum.content.delegates.IContentLifecycle;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.Dimension;
import com.belrerel.android.momentum.foliomodel.LayoutType;
import com.belrerel.android.momentum.folioview.view.ArticleInfoView;
import com.belrerel.android.momentum.folioview.view.ArticleView;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.PropertyChange;
import com.belrerel.android.momentum.model.ScrollPosition;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;
import com.belrerel.android.momentum.utils.factories.ViewFactory;

import java.util.List;

import javax.inject.Inject;

public class ArticleViewController {

	/**
	 * Injected fields are null until the constructor's inject call and are package-private so the
	 * generated adapter can set them.
	 */
	@Inject
	ViewControllerFactory _controllerFactory;
	@Inject
	ViewFactory _viewFactory;
	@Inject
	FolioViewUtils _folioViewUtils;
	@Inject
	ThreadUtils _threadUtils;
	@Inject
	MemoryManager _memoryManager;
	@Inject
	NavigationController _navController;

	private Article _article = null;
	private int _index = -1;
	private Context _context = null;

	private ArticleContentViewController _contentController = null;
	private int _distanceFromFocusArticle = Integer.MAX_VALUE;
	private boolean _visibleToUser = false;
	private Dimension _scaleHtmlArticlesToFillDimension = null;
	private WindowSize _windowSize = new WindowSize();
	private float _scale = 1;

	/**
	 * Container that holds either the placeholder info view or the content controller's view,
	 * never both after content is shown.
	 */
	private final ArticleView _articleView;
	/**
	 * Non-null only while the placeholder is shown; it is read and cleared inside
	 * synchronized(this) so the two paths that touch it cannot interleave.
	 */
	private ArticleInfoView _articleInfoView;

//	Creates the view controller and resources for an article at the specified index
	ArticleViewController(Article article, int index, Context context, int distanceFromFocusArticle, boolean visibleToUser, float scale, Dimension scaleHtmlArticlesToFillDimension) {
		if (article == null || context == null) {
			throw new IllegalArgumentException("Article and Context must not be null");
		}
		// Injection must come before the next use of _viewFactory, which would otherwise be null.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_article = article;
		_index = index;
		_context = context;
		_scale = scale;
		_scaleHtmlArticlesToFillDimension = scaleHtmlArticlesToFillDimension;
		_distanceFromFocusArticle = distanceFromFocusArticle;
		_visibleToUser = visibleToUser;

		// The container is created before initContentViews because both the content view and the
		// placeholder are added to it.
		_articleView = _viewFactory.createArticleView(_context);

		initContentViews();
	}

//	Instantiates the views
	private void initContentViews() {

//		check to see if the parser is done parsing the article, and go ahead and load it up if so
		boolean articleParsed = _article.isArticleManifestLoaded();
		if (articleParsed) {
			displayArticleContent();
		}

//		move a right-bound article to the beginning
//		if the user is navigating left, to the previous article, this will get overridden later
		if (ScrollPosition.BEGINNING.equals(_article.getScrollPosition()) && _article.getFolio().isRightBinding()) {
			// For a right-bound folio this sets LAST when the article's layout is horizontal and
			// FIRST otherwise.
			resetRightBindingPositionToBeginning();
		}

//		check again to see if the parser is done while we've been setting up
//		can display it here if so, potentially overriding the previous resetRightBindingPositionToBeginning call
		addSignalHandlers();
		// The handler is registered before this second check, so a manifest load finishing between
		// the two checks is caught here and any later load reaches the handler.
		if (!articleParsed && _article.isArticleManifestLoaded()) {
			displayArticleContent();
		}

//		if it still isnt ready, add the ArticleInfoView on top of the ArticleView
		synchronized (this) {
			// The placeholder is added only if content was not created meanwhile; locking keeps
			// this from racing with displayArticleContent on another thread.
			if (!_article.isArticleManifestLoaded() && _contentController == null) {
				_articleInfoView = (ArticleInfoView)((LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.article_info_view, null);
				_articleInfoView.setArticle(_article);
				_articleView.addView(_articleInfoView);
			}
		}
	}

	private void addSignalHandlers() {
		_article.getChangedSignal().add(_changeHandler);
	}

	private void removeSignalHandlers() {
		_article.getChangedSignal().remove(_changeHandler);
	}

	private void resetRightBindingPositionToBeginning() {
		_navController.setArticlePosition(_article, _article.getFolio().isRightBinding() && _folioViewUtils.getCurrentArticleLayoutPolicy(_article) == LayoutType.HORIZONTAL ?
								NavigationController.ArticleBoundary.LAST : NavigationController.ArticleBoundary.FIRST);
	}

	void displayArticleContent() {
		// Repeated calls refresh the existing content controller instead of creating a second one.
		if (_contentController != null) {
			_contentController.updateContent();

		} else if (_folioViewUtils.getCurrentArticleTiles(_article) != null) {
			synchronized (this) {
				if (_articleInfoView != null) {
					// The placeholder is removed from the container before the content view is
					// added, and its content is released.
					_articleView.removeAllViews();
					_articleInfoView.removeContent();
					_articleInfoView = null;
				}
				// The latest stored distance, visibility and scale are passed so the new
				// controller starts in sync with earlier setter calls.
				_contentController = _controllerFactory.createArticleContentController(_article, _context, _distanceFromFocusArticle, _visibleToUser, _scale, _scaleHtmlArticlesToFillDimension);
				final View view = _contentController.getView();
				_articleView.addView(view);
			}
		}
	}

	public Article getArticle() {
		return _article;
	}

	/**
	 * After this, a manifest load no longer triggers display; a placeholder, if present, stays.
	 */
	public void removeContentAndDisableController() {
		removeSignalHandlers();
		if (_contentController != null) {
			_contentController.removeContentAndDisableController();
		}
	}

	public void enableController() {
		// The handler is reattached first; displayArticleContent then refreshes the controller, or
		// creates one if tiles have become available.
		addSignalHandlers();
		displayArticleContent();
		if (_contentController != null) {
			_contentController.enableController();
		}
	}

	void setDistanceFromFocusArticle(int distance, boolean visibleToUser) {
		// State is stored even without a controller, so that a controller created later starts
		// with these values.
		_distanceFromFocusArticle = distance;
		_visibleToUser = visibleToUser;
		if (_contentController != null) {
			_contentController.setDistanceFromFocusArticle(distance, visibleToUser);
		} else if (_articleInfoView != null) {
			_articleInfoView.setDistanceFromFocusArticle(distance);
		}
	}

	void setImmediateVisibility(boolean visibleToUser) {
		// Does nothing when visibility is unchanged.
		if (_visibleToUser != visibleToUser) {
			_visibleToUser = visibleToUser;
			if (_contentController != null) {
				_contentController.setImmediateVisibility(_visibleToUser);
			}
		}
	}

	int getIndex() {
		return _index;
	}

	void onLifecycleUpdateStarting() {
		if (_contentController != null) {
			_contentController.onLifecycleUpdateStarting();
		}
	}

	void updateWindowSize(WindowSize windowSize) {
		if (_contentController == null) {
			// Without content, this article still takes one vertical slice of the shared window
			// size.
			windowSize.consumeVerticalSlice();
		} else {
			_contentController.updateWindowSize(windowSize);
		}
	}

	WindowSize getWindowSize() {
		return _windowSize;
	}

	boolean addMemoryEstimate(WindowLocation windowLocation) {
		// With no content controller this reports true without asking anything.
		return (_contentController == null) || _contentController.addMemoryEstimate(windowLocation);
	}

	void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState lifecycle) {
		if (_contentController != null) {
			_contentController.setContentLifecycle(windowLocation, lifecycle);
		}
	}

	public void setArticleScaleToDefault() {
		if(_contentController != null) {
			_contentController.setContentScaleToDefault();
		}
	}

	public View getView() {
		return _articleView;
	}


	/**
	 * Content work is done first, then the memory manager is told its lifecycle windows are
	 * invalid.
	 */
	private final Runnable _updateArticleContentRunnable = new Runnable() {
		@Override
		public void run() {
			displayArticleContent();
			_memoryManager.onLifecycleWindowsInvalidated();
		}
	};

	private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
		@Override
		public void onDispatch(List<PropertyChange<Article>> parameters) {
			for (PropertyChange<Article> articleChange : parameters) {
				if (articleChange.getPropertyName().equals("isArticleManifestLoaded")) {
					DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Article (%s) manifest is loaded", articleChange.getChangedObject());

					if (ScrollPosition.BEGINNING.equals(_article.getScrollPosition()) && (_article.getFolio().isRightBinding())) {
						resetRightBindingPositionToBeginning();
					}

					// The handler may be dispatched off the UI thread, so view changes are posted
					// to it; only the first matching change in the list is handled.
					_threadUtils.runOnUiThread(_updateArticleContentRunnable);
					break; //no more reason to keep looking
				}
			}
		}
	};

}
