package com.belrerel.android.momentum.folioview.controller;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.analytics.AnalyticsFolioController;
import com.belrerel.android.momentum.content.ContentFactory;
import com.belrerel.android.momentum.content.ContentReadyHandler;
import com.belrerel.android.momentum.content.HtmlAssetView;
import com.belrerel.android.momentum.content.IContent;
import com.belrerel.android.momentum.content.MemoryManager;
import com.belrerel.android.momentum.content.OnImmediateScreenChangeListener;
import com.belrerel.android.momentum.content.delegates.IContentLifecycle;
import com.belrerel.android.momentum.content.overlays.IOverlayDataStore;
import com.belrerel.android.momentum.content.overlays.IOverlayView;
import com.belrerel.android.momentum.content.overlays.OverlayFactory;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.Dimension;
import com.belrerel.android.momentum.foliomodel.LayoutType;
import com.belrerel.android.momentum.foliomodel.Overlay;
import com.belrerel.android.momentum.foliomodel.Tile;
import com.belrerel.android.momentum.folioview.view.ScrollView2D;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.Orientation;
import com.belrerel.android.momentum.model.ScrollPosition;
import com.belrerel.android.momentum.signal.ChangeSignalMessage;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.utils.CollectionUtils;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;
import com.belrerel.android.momentum.utils.factories.ViewFactory;
import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Serves as the overlay data store handed to every overlay it creates, and as the scroll listener
 * of its own scroll view.
 */
public class ArticleContentViewController implements IOverlayDataStore, ScrollView2D.ScrollListener {
	// Members
	@Inject
	ViewFactory 					_viewFactory;
	@Inject
	ContentFactory					_contentFactory;
	@Inject
	OverlayFactory					_overlayFactory;
	@Inject
	FolioViewUtils					_folioViewUtils;
	@Inject
	AnalyticsFolioController		_analyticsFolioController;
	@Inject
	MemoryManager					_memoryManager;
	@Inject
	ThreadUtils						_threadUtils;
	
	private ScrollView2D 					_scrollView = null;
	private List<Tile>						_articleTiles = null;
	/**
	 * Keyed by tile.index; an entry means createAndPlaceTile has already run for that tile, so the
	 * tile is not loaded twice.
	 */
	private final SparseArray<Tile>			_loadedTiles = new SparseArray<Tile>();			// What tileIndex/Tile's are currently in memory
	/**
	 * A tile may map to null when the content factory returns no asset; containsKey, not a
	 * non-null value, is what marks a tile as created.
	 */
	private final Map<Tile, IContent>		_assetViews = new HashMap<Tile, IContent>();	// The Views for the tiles in memory
	/**
	 * One entry per overlay even when several loaded tiles share it; the ref's count tracks how
	 * many of those tiles hold it.
	 */
	private final Map<Overlay, OverlayContentRef>		_overlayViews = new HashMap<Overlay, OverlayContentRef>();	// Overlay IContent objects in memory
	/**
	 * At most one handler per tile, created on the first lifecycle call for the tile and disabled
	 * and removed when the tile exits far.
	 */
	private final Map<Tile, ContentReadyHandler>		_contentReadyHandlers = new HashMap<Tile, ContentReadyHandler>();
	/**
	 * Tiles whose ready handler has shown them; showContent and hideContent check it so each acts
	 * only once per change.
	 */
	private final Set<Tile>						_visibleTiles = new HashSet<Tile>();
	/**
	 * Tile indexes of the last visible range seen by handleImmediateVisibilityChange, used to find
	 * the tiles that have left the screen.
	 */
	private final HashSet<Integer>				_lastVisibleWindowSet = new HashSet<Integer>();
	/**
	 * 0 marks the focused article; removeContentAndDisableController sets MAX_VALUE to take the
	 * article out of focus.
	 */
	private int								_distanceFromFocusArticle = Integer.MAX_VALUE;
	private boolean							_visibleToUser = false;
	/**
	 * Null until updateWindowSize runs; getTileIndex and setContentLifecycle dereference it
	 * without a check.
	 */
	private WindowSize						_windowSize = null;
	/**
	 * First and last tile index covered by the current window, written by updateWindowSize; both
	 * are -1 until then.
	 */
	private final int[]     				_windowTileRange = new int[] {-1, -1};
	/**
	 * Filled through storeDataForOverlay and cleared when the article's distance changes from 0 to
	 * any other value.
	 */
	private final Map<Overlay, Object>		_overlayDataStore = new HashMap<Overlay, Object>();
	/**
	 * Handles only messages sent by an Article, and passes the anchor read from that article to
	 * every loaded tile asset that is an HtmlAssetView.
	 */
	private Signal.Handler<ChangeSignalMessage<String>>					_namedAnchorChangedHandler = new Signal.Handler<ChangeSignalMessage<String>>() {
		@Override
		public void onDispatch(ChangeSignalMessage<String> message) {
			Object sender = message.getSender();
			if (sender instanceof Article) {
				Article article = (Article)sender;
				String namedAnchor = article.getAndResetNamedAnchor();
				for (Tile tile : _assetViews.keySet()) {
					IContent asset = _assetViews.get(tile);
					if (asset instanceof HtmlAssetView) {
						HtmlAssetView htmlAsset = (HtmlAssetView)asset;
						htmlAsset.navToNamedAnchor(namedAnchor);
					}
				}
			}
		}
	};
	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>>	_positionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
		@Override
		public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
			boolean resetScale = false;

			// Handle the new position
			ScrollPosition oldPosition = message.getOldValue();
			ScrollPosition newPosition = message.getNewValue();
			// Handle changes in immediate visibility
			if (!oldPosition.equalsIntervalIndexWindow(newPosition)) {
				// Enter and exit callbacks run only when the old and new positions differ in their
				// visible index window.
				handleImmediateVisibilityChange(oldPosition, newPosition);
			}
			// Handle other options
			switch (newPosition.getOptions()) {
			case NONE:
				// For NONE, a smooth-scrolling article invalidates its windows when the visible
				// window changes, and a paged one when the focus index changes; when neither
				// changed, the break skips invalidation, and otherwise control falls through into
				// the FORCE_LIFECYCLE_UPDATE case.
				boolean visibleWindowChanged = _articleIsSmoothscrolling && !oldPosition.equalsIntervalIndexWindow(newPosition);
				boolean focusIndexChanged = !_articleIsSmoothscrolling && oldPosition.getFocusIndex() != newPosition.getFocusIndex();
				if (!visibleWindowChanged && !focusIndexChanged) break;
			case FORCE_LIFECYCLE_UPDATE:
				_memoryManager.onLifecycleWindowsInvalidated();
				break;
			case FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE:
				_memoryManager.onLifecycleWindowsInvalidated();
				resetScale = true;
				break;
			default:
				DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unrecognized ScrollPositionOptions: %s", newPosition.getOptions().toString());
				break;
			}
			
			// If message sender is *NOT something in this class*
			if (message.getSender() != ArticleContentViewController.this) {
				// If so, then scroll view needs to catch up, and possibly change tiles
				_scrollView.finishAnimation();
				// Positions that this controller set itself, from onScrollChanged or
				// updateArticlePosition, carry it as sender and skip this step, so the view is not
				// scrolled back to where it already is.
				scrollToCurrentPosition();
			}

			if (resetScale) {
				setContentScaleToDefault();
			}
		}
	};
	private final Article					_article;
	private boolean							_articleIsSmoothscrolling = false;
	private boolean							_articleIsHorizontal = false;
	private final Context					_context;
	private final Set<Overlay>				_previouslyLoadedOverlays;
	private final Set<Overlay>				_previouslyEstimatedOverlays;
	private final Dimension					_scaleHtmlArticlesToFillDimension;
	private final boolean					_isHtmlArticle;


	// Construction
	public ArticleContentViewController(Article article, Context context, int distanceFromFocusArticle, boolean visibleToUser, float startingScale, Dimension scaleHtmlArticlesToFillDimension) {
		// Both are used from the first lines on, so a null fails early with a clear message.
		if (article == null || context == null) {
			throw new IllegalArgumentException("Article and Context must not be null");
		}

		// Inject dependencies
		MainApplication.getApplication().getApplicationGraph().inject(this);

		// Set members
		_article = article;
		// These reads go through _folioViewUtils, which is null until the injection just above has
		// filled it.
		_articleIsSmoothscrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_article);
		_articleIsHorizontal = _folioViewUtils.getCurrentArticleLayoutPolicy(_article) == LayoutType.HORIZONTAL;
		_context = context;
		_distanceFromFocusArticle = distanceFromFocusArticle;
		_visibleToUser = visibleToUser;
		_previouslyLoadedOverlays = new HashSet<>();
		_previouslyEstimatedOverlays = new HashSet<>();
		_scaleHtmlArticlesToFillDimension = scaleHtmlArticlesToFillDimension;
		_isHtmlArticle = _folioViewUtils.isCurrentArticleHTML(_article);

		// Init
		initContentViews(startingScale);
		// Handlers are attached only after the scroll view exists, because the position handler
		// calls into _scrollView.
		addSignalHandlers();
	}

	private void initContentViews(float startingScale) {
		// Create scroll view and listen to events
		_scrollView = _viewFactory.createScrollView(_context);
		_scrollView.addScrollListener(this);
		// HTML articles get no pinch scaling or double-tap in the scroll view.
		if (_isHtmlArticle) {
			_scrollView.setScalingEnabled(false);
			_scrollView.setDoubletapEnabled(false);
		}

		// Set up scroll view to represent the article
		setScrollDimensionsAndScrollBehavior(startingScale);
		// May first replace the article's scroll position through updateArticlePosition, and the
		// tile walks below then read that position.
		scrollToCurrentPosition();
		// The forced refresh runs the focus and visibility walks even though the distance and
		// visibility equal the values the constructor just stored.
		setDistanceFromFocusArticle(_distanceFromFocusArticle, _visibleToUser, true);
	}

	void updateContent() {
		// Invalidates only after updateWindowSize has run and at least one window location is
		// enabled; before that the call does nothing.
		if (_windowSize != null && _windowSize.containsEnabledWindowLocation()) {
			_memoryManager.onLifecycleWindowsInvalidated();
		}
	}

	private void addSignalHandlers() {
		// removeSignalHandlers must remove these same handler instances, and enableController adds
		// them back.
		_article.getScrollPositionChangedSignal().add(_positionChangedHandler);
		_article.getNamedAnchorChangedSignal().add(_namedAnchorChangedHandler);
	}

	private void removeSignalHandlers() {
		_article.getScrollPositionChangedSignal().remove(_positionChangedHandler);
		_article.getNamedAnchorChangedSignal().remove(_namedAnchorChangedHandler);
	}

	void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser) {
		setDistanceFromFocusArticle(distanceFromFocusArticle, visibleToUser, false);
	}

	/**
	 * Focus callbacks fire only on a transition into or out of distance 0: for example 0 to 2
	 * unfocuses every loaded asset and overlay, 2 to 0 focuses them, and 1 to 2 only stores the
	 * new distance. Visibility is updated in every case.
	 */
	private void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser, boolean forceImmediateRefresh) {
		// Handle changes needed to focus
		if (distanceFromFocusArticle != _distanceFromFocusArticle || forceImmediateRefresh) {
			// If moving out of focus articles
			if (_distanceFromFocusArticle == 0 && distanceFromFocusArticle != 0) {
				// Walk over content, unfocusing them
				for (Tile tile : getArticleTiles()) {
					// Tiles that were never loaded have no asset and no overlay refs, so they are
					// skipped.
					IContent asset = _assetViews.get(tile);
					if (asset != null) {
						asset.getLifecycleDelegate().onUnfocus();
					}
					for (Overlay overlay : tile.overlays) {
						OverlayContentRef contentRef = _overlayViews.get(overlay);
						if (contentRef != null && contentRef.content != null) {
							contentRef.content.getLifecycleDelegate().onUnfocus();
						}
					}
				}
				// Overlay data is kept only while the article is focused.
				_overlayDataStore.clear();
			}

			_distanceFromFocusArticle = distanceFromFocusArticle;
						
			// If moving into focus articles
			if (distanceFromFocusArticle == 0) {
				// Walk over content, focusing them
				for (Tile tile : getArticleTiles()) {
					IContent asset = _assetViews.get(tile);
					if (asset != null) {
						asset.getLifecycleDelegate().onFocus();
					}
					for (Overlay overlay : tile.overlays) {
						OverlayContentRef contentRef = _overlayViews.get(overlay);
						if (contentRef != null && contentRef.content != null) {
							contentRef.content.getLifecycleDelegate().onFocus();
						}
					}
				}
			}
		}

		// Handle changes needed to visibility
		setImmediateVisibility(visibleToUser, forceImmediateRefresh);
	}

	/* package */
	void onLifecycleUpdateStarting() {
		// Clears the sets that make each overlay estimated once and notified once within a
		// lifecycle update.
		_previouslyLoadedOverlays.clear();
		_previouslyEstimatedOverlays.clear();
	}

	/* package */
	void updateWindowSize(WindowSize newWindowSize) {
		// The new window is centered on the focus index of the current scroll position.
		int centralPosition = _article.getScrollPosition().getFocusIndex();
		List<Tile> tiles = getArticleTiles();
		int lastTile = tiles.size() - 1;

		// Re-calculate range of tiles included in window (so we know what full tile to unload at far location changes)
		if (_articleIsHorizontal) {
			// Writes the first and last tile index covered by the window into _windowTileRange,
			// given 0 and the last tile index as limits.
			newWindowSize.unconsumeAroundHorizontalSlice(_windowTileRange, centralPosition, 0, lastTile);
		} else {
			newWindowSize.unconsumeAroundVerticalSlice(_windowTileRange, centralPosition, 0, lastTile);
		}
		_windowSize = newWindowSize;

		// Compute and set tiles not included in new window to far outside
		Set<Tile> tilesToExitFar = CollectionUtils.sparseArrayToSet(_loadedTiles);
		// Iterates over a copy because setTileExitFar removes entries from _loadedTiles inside the
		// loop; for example, with range 2..4, loaded tiles 0 and 6 are unloaded.
		for (Tile tile : tilesToExitFar) {
			// Uses Tile equality; a tile not found gives -1, which falls below the range, so that
			// tile is unloaded.
			int tileIndex = tiles.indexOf(tile);
			if (tileIndex < _windowTileRange[0] || tileIndex > _windowTileRange[1]) {
				setTileExitFar(tile);
			}
		}
	}

	/* package */
	boolean addMemoryEstimate(WindowLocation windowLocation) {
		// Try to find tile index for the window location
		List<Tile> tiles = getArticleTiles();
		// An index off the tile list, including -1 from an unmapped location, is reported as
		// success with nothing added.
		int tileIndex = getTileIndex(windowLocation);
		if (tileIndex < 0 || tileIndex >= tiles.size()) {
			return true;    // Ignore this window location
		}

		Tile tile = tiles.get(tileIndex);
		IContentLifecycle.LifecycleState lifecycleState = windowLocation.getLifecycleState();

		// Try to add tile asset
		boolean successful = true;
		// Loads the tile's asset and overlays if they are not loaded yet, so estimating a location
		// also creates its content.
		createAndPlaceTile(tile);
		IContent asset = _assetViews.get(tile);
		if (asset != null) {
			successful = _memoryManager.addContent(asset, windowLocation, lifecycleState);
			if (!successful) {
				// Rolls back the asset's entry for this location before reporting failure.
				_memoryManager.removeContent(asset, windowLocation, lifecycleState);
				return false;
			}
		}

		// Add content for all overlays on the tile
		List<Overlay> successfulOverlays = new ArrayList<>();
		for (Overlay overlay : tile.overlays) {
			// An overlay shared with a tile already estimated in this update is counted only once.
			if (_previouslyEstimatedOverlays.contains(overlay)) {
				continue;   // Skip
			}
			// Recorded before its own addContent call, so the rollback below also removes the
			// overlay that failed.
			successfulOverlays.add(overlay);
			OverlayContentRef contentRef = _overlayViews.get(overlay);
			if (contentRef != null && contentRef.content != null) {
				successful = _memoryManager.addContent(contentRef.content, windowLocation, lifecycleState);
				if (!successful) {
					break;  // Abort
				}
			}
		}

		// If not successful, revert anything successful before the failure
		if (!successful) {
			for (Overlay overlay : successfulOverlays) {
				OverlayContentRef contentRef = _overlayViews.get(overlay);
				if (contentRef != null && contentRef.content != null) {
					_memoryManager.removeContent(contentRef.content, windowLocation, lifecycleState);
				}
			}
			return false;
		}

		// Mark overlays as estimated so they are skipped on later estimates
		for (Overlay overlay : successfulOverlays) {
			_previouslyEstimatedOverlays.add(overlay);
		}
		return true;
	}

	/* package */
	void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState lifecycleState) {
		List<Tile> tiles = getArticleTiles();
		ScrollPosition scrollPosition = _article.getScrollPosition();
		int focusedIndex = scrollPosition.getFocusIndex();
		int tileIndex = getTileIndex(windowLocation);
		WindowLocation centerLocation = _windowSize.getCenterLocation();

		// -1 is logged as an unmapped location; a computed index one step before tile 0 also lands
		// here.
		if (tileIndex == -1) {
			DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "Article %d: Failed to get tile, focusIndex=%d, location=%s, state=%s, centerLocation=%s",
				_article.getIndex(), focusedIndex, windowLocation, lifecycleState, centerLocation);
		} else
		if (tileIndex >= 0 && tileIndex < tiles.size()) {	// If tileIndex is in legal bounds
			// Bump tiles that are within the scroll position window to in view, even if the window location
			// we are moving to is distant, when the focused article is smoothscrolling.
			if (_articleIsSmoothscrolling && _distanceFromFocusArticle == 0 &&
			    tileIndex >= scrollPosition.getFirstIndex() && tileIndex <= scrollPosition.getLastIndex()) {
				DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article %d: Tile index %d is being set to IN_VIEW instead of NEAR because article is smooth scrolling",
						_article.getIndex(), tileIndex);
				// For example, with visible range 3..5 in a focused smooth-scrolling article, a
				// NEAR request for tile 4 is raised to IN_VIEW.
				lifecycleState = IContentLifecycle.LifecycleState.IN_VIEW;
			}
			else if (windowLocation == WindowLocation.IN_VIEW) {
				// The IN_VIEW location always maps to the IN_VIEW state, whatever state was passed
				// in.
				lifecycleState = IContentLifecycle.LifecycleState.IN_VIEW;
			}

			setTileLifecycleState(tiles.get(tileIndex), lifecycleState, windowLocation);
		} else
		{
			DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "Article %d: Tile index %d out of range, focusIndex=%d, location=%s, state=%s, centerLocation=%s",
					_article.getIndex(), tileIndex, focusedIndex, windowLocation, lifecycleState, centerLocation);
		}
	}

	/**
	 * Maps a window location to a tile index offset from the focus tile along the article's scroll
	 * axis. The offset is the location's distance from IN_VIEW minus that of the window's center
	 * location; for example, focus 4, a location distance of 2 and a center distance of 0 give 6.
	 * Locations on the other axis give -1, except that a vertical article maps the center
	 * location, when it is a left or right one, to the focus tile.
	 */
	private int getTileIndex(WindowLocation windowLocation) {
		int focusedIndex = _article.getScrollPosition().getFocusIndex();
		WindowLocation centerLocation = _windowSize.getCenterLocation();
		switch (windowLocation) {
			case IN_VIEW:
				return focusedIndex;
			case NEAR_LEFT:
			case NEAR_RIGHT:
			case FAR_LEFT:
			case FAR_RIGHT:
				if (_articleIsHorizontal) {
					return focusedIndex + (windowLocation.getDistanceFromInView() - centerLocation.getDistanceFromInView());
				} else if (_windowSize.getCenterLocation() == windowLocation) {
					return focusedIndex;
				}
				break;
			case NEAR_UP:
			case NEAR_DOWN:
			case FAR_UP:
			case FAR_DOWN:
				if (!_articleIsHorizontal) {
					return focusedIndex + (windowLocation.getDistanceFromInView() - centerLocation.getDistanceFromInView());
				}
				break;
			default:
				// Any other location throws rather than mapping to a tile.
				throw new IllegalArgumentException("Unhandled window location " + windowLocation);
		}
		return -1;
	}

	/**
	 * IN_VIEW, NEAR and FAR load the tile first so their callbacks reach its content; OUTSIDE and
	 * EXIT_FAR unload it, and any other state does nothing.
	 */
	private void setTileLifecycleState(Tile tile, IContentLifecycle.LifecycleState lifecycleState, WindowLocation windowLocation) {
		switch (lifecycleState) {
			case IN_VIEW:
				createAndPlaceTile(tile);
				setTileInView(tile);
				break;
			case NEAR:
				createAndPlaceTile(tile);
				setTileNear(tile, windowLocation);
				break;
			case FAR:
				createAndPlaceTile(tile);
				setTileFar(tile, windowLocation);
				break;
			case OUTSIDE:
			case EXIT_FAR:
				setTileExitFar(tile);
				break;
		}
	}

	void setImmediateVisibility(boolean visibleToUser) {
		setImmediateVisibility(visibleToUser, false);
	}

	private void setImmediateVisibility(boolean visibleToUser, boolean forceImmediateRefresh) {
		// Acts only when visibility changes, unless the caller forces a refresh.
		if (_visibleToUser != visibleToUser || forceImmediateRefresh) {
			_visibleToUser = visibleToUser;

			// Walk over tiles and pass along change to immediate visibility
			ScrollPosition scrollPosition = _article.getScrollPosition();
			int firstTile = scrollPosition.getFirstIndex();
			int lastTile = scrollPosition.getLastIndex();
			List<Tile> tiles = getArticleTiles();

			if (_visibleToUser) {
				// Only tiles in the scroll position's first-to-last range are touched, and the
				// size check stops a range that runs past the last tile.
				for (int i = firstTile; i <= lastTile && i < tiles.size(); i++) {
					Tile tile = tiles.get(i);
					// Create asset on-demand
					if (_loadedTiles.get(i) == null) {
						// A tile entering the screen is loaded on demand so it receives the enter
						// callback, while exit goes only to tiles that are already loaded.
						createAndPlaceTile(tile);
					}
					tileImmediateScreenEnter(tile);
				}
			} else {
				for (int i = firstTile; i <= lastTile && i < tiles.size(); i++) {
					Tile tile = tiles.get(i);
					if (_loadedTiles.get(i) != null) {
						tileImmediateScreenExit(tile);
					}
				}
			}
		}
	}

	/* package */
	void removeContentAndDisableController() {
		// Disable all listeners, dereference memory areas
		removeSignalHandlers();
		// Null when updateWindowSize never ran for this controller.
		if (_windowSize != null) {
			_windowSize.setLocationsToDisabled();
		}

		// Force content to be unloaded
		setDistanceFromFocusArticle(Integer.MAX_VALUE, false);
		// The call just before this unfocuses content if the article was focused and hides the
		// visible range, and only then are all tiles unloaded.
		unloadAndRemoveAllTiles();
		setContentScaleToDefault();
	}

	/* package */
	void enableController() {
		// Reattaches the handlers that removeContentAndDisableController took off, and scrolls the
		// view back to the article's stored position.
		addSignalHandlers();
		scrollToCurrentPosition();
	}

	public void setContentScaleToDefault() {
		if (_scrollView != null) {
			_scrollView.setScaleToDefault();
		}
	}

	/* package */
	List<Tile> getArticleTiles() {
		// Fetched once and cached for the controller's lifetime.
		if (_articleTiles == null) {
			_articleTiles = _folioViewUtils.getCurrentArticleTiles(_article);
		}
		return _articleTiles;
	}

	private void setScrollDimensionsAndScrollBehavior(float startingScale) {
		// Calculate measures
		Dimension articleDimensions;
		// For an HTML article with a fill dimension, that dimension replaces the article's own
		// size.
		if (_scaleHtmlArticlesToFillDimension != null && _isHtmlArticle) {
			articleDimensions = _scaleHtmlArticlesToFillDimension;
		} else {
			articleDimensions = _folioViewUtils.getCurrentArticleDimensions(_article);
		}
		LayoutType layoutPolicy = _folioViewUtils.getCurrentArticleLayoutPolicy(_article);
		int totalTilesHeight = 0;
		int totalTilesWidth = 0;
		int verticalTiles = 1;
		int horizontalTiles = 1;
		List<Tile> tiles = getArticleTiles();

		if (layoutPolicy == LayoutType.HORIZONTAL) {
			totalTilesWidth = 0;
			totalTilesHeight = articleDimensions.height;

			if (_scaleHtmlArticlesToFillDimension != null && _isHtmlArticle) {
				int scaledWidth = articleDimensions.width;
				// Scaled HTML tiles all take the fill width; for example, 4 tiles at 800 give a
				// total width of 3200.
				totalTilesWidth = tiles.size() * scaledWidth;
			} else {
				for (Tile tile : tiles) {
					totalTilesWidth += tile.bounds.width();
				}
			}

			horizontalTiles = tiles.size();
		} else {
			totalTilesWidth = articleDimensions.width;
			totalTilesHeight = 0;
			
			if (_scaleHtmlArticlesToFillDimension != null && _isHtmlArticle) {
				// A scaled vertical HTML article counts as exactly one screen high, so its tile
				// quantity below becomes min(1, tile count).
				totalTilesHeight = articleDimensions.height;
			} else {
				for (Tile tile : tiles) {
					totalTilesHeight += tile.bounds.height();
				}
			}
			
			verticalTiles = tiles.size();
			_scrollView.setVerticalOverscrollType(ScrollView2D.OverscrollType.NONE);
		}

		// Tile quantity is content length measured in screen-sized pages, capped at the tile
		// count; for example, vertical tiles of height 2048 and 1024 on a 1024-high article give
		// min(3.0, 2) = 2.
		float horizontalTileQuantity = Math.min(1.0f * totalTilesWidth / articleDimensions.width, horizontalTiles);
		float verticalTileQuantity = Math.min(1.0f * totalTilesHeight / articleDimensions.height, verticalTiles);
		ScrollView2D.SnappingType snappingType = ScrollView2D.SnappingType.NONE;

		// Paged articles snap along their scroll axis, while smooth-scrolling articles do not
		// snap.
		if (!_articleIsSmoothscrolling) {
			if (layoutPolicy == LayoutType.HORIZONTAL) {
				snappingType = ScrollView2D.SnappingType.HORIZONTAL_ONLY;
			} else {
				snappingType = ScrollView2D.SnappingType.VERTICAL_ONLY;
			}
		}

		// Inform scroll view of the measures
		_scrollView.setDimensionsOfScrollableContent(
			snappingType,
			articleDimensions.width, horizontalTileQuantity,
			articleDimensions.height, verticalTileQuantity
		);
		_scrollView.setVerticalScrollBarEnabled(true);
		_scrollView.setHorizontalScrollBarEnabled(false);
		// The starting rect is the article size times the starting scale; for example, 1024x768 at
		// 0.5 gives 512x384.
		int startingXScale = Math.round(articleDimensions.width * startingScale);
		int startingYScale = Math.round(articleDimensions.height * startingScale);
		_scrollView.setScalingFactor(startingScale, startingScale, new Rect(0,0,startingXScale,startingYScale), true);
	}

	private void scrollToCurrentPosition() {
		updateArticlePosition();
		// Read after updateArticlePosition, which may just have replaced the scroll position.
		ScrollPosition scrollPosition = _article.getScrollPosition();
		int positionPixelValue = scrollPosition.getPixelOffset();
		int horizontalPosition = _articleIsHorizontal ? positionPixelValue : 0;
		int verticalPosition = !_articleIsHorizontal ? positionPixelValue : 0;

		_scrollView.scrollToScaledPosition(horizontalPosition, verticalPosition);
	}

	/**
	 * Snaps or rounds the stored pixel offset to a focus tile and writes a new scroll position
	 * when the focus changes or the offset is rewritten.
	 */
	private void updateArticlePosition() {
		ScrollPosition scrollPosition = _article.getScrollPosition();
		int pixelOffset = scrollPosition.getPixelOffset();
		Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(_article.getFolio());
		int articleBounds = _articleIsHorizontal ? folioDimensions.width : folioDimensions.height;
		boolean changePosition = false;

		// Calculate new scroll-position, when necessary
		if (!_articleIsSmoothscrolling && pixelOffset / articleBounds != scrollPosition.getFocusIndex()) {
			// For a paged article whose offset disagrees with its focus, the offset is divided by
			// the other axis's folio size and scaled back up; for example, a vertical article on a
			// 768x1024 folio with offset 1536 and focus 2 gives 1536/1024 = 1, which is not 2, so
			// 1536/768*1024 = 2048.
			int focusIndexOnAxis = !_articleIsHorizontal ? folioDimensions.width: folioDimensions.height;
			pixelOffset = pixelOffset / focusIndexOnAxis * articleBounds;
			changePosition = true;
		}

		// Calculate the focus index of the scroll position
		int tileSnapped = pixelOffset / articleBounds;
		int focusIndex = tileSnapped;

		// A smooth-scrolling article rounds up past half a screen; for example, offset 1600 with
		// bounds 1024 gives 1, and the remainder 576 is more than 512, so the focus is 2.
		if (_articleIsSmoothscrolling && pixelOffset % articleBounds > articleBounds / 2) {
			focusIndex++;
		}

		// Finally, change the scroll position
		List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(_article);
		// Clamped to the last tile; an empty tile list gives -1.
		focusIndex = Math.min(focusIndex, tiles.size() - 1);
		if (scrollPosition.getFocusIndex() != focusIndex || changePosition) {
			ScrollPosition newPosition = new ScrollPosition(
				pixelOffset,
				Math.min(scrollPosition.getFirstIndex(), focusIndex),
					Math.max(scrollPosition.getLastIndex(), focusIndex),
						focusIndex
			);
			// Sent with this controller as the sender, so the position handler does not scroll the
			// view again, and the new first-to-last range is widened to include the focus.
			_article.setScrollPosition(newPosition, this, false);
		}
	}

	/**
	 * Builds a new scroll position from the chunks at the viewport's two edges along the scroll
	 * axis.
	 */
	@Override
	public void onScrollChanged(View scrollView, int l, int t, int oldl, int oldt) {
		// First index
		int firstIndex;
		int focusIndex;
		int lastIndex;
		if (_articleIsHorizontal) {
			firstIndex = ((ScrollView2D) scrollView).getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
			lastIndex = ((ScrollView2D) scrollView).getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
		} else {
			firstIndex = ((ScrollView2D) scrollView).getChunkIndex(ScrollView2D.ViewportRegion.TOP);
			lastIndex = ((ScrollView2D) scrollView).getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);
			// For vertical articles the top offset becomes the pixel offset that is stored.
			l = t;
		}

		// Don't allow first index to be arbitrarily larger than last index
		if (firstIndex > lastIndex) {
			firstIndex = lastIndex;
		}

		// Focus index
		focusIndex = _article.getScrollPosition().getFocusIndex();
		// Focus jumps to the range's first index when the range starts at or after it and ends
		// beyond it, and to the last index when the range lies before it; for example, focus 2
		// with range 3..4 gives 3, with range 0..1 gives 1, and with range 1..3 stays 2.
		if (firstIndex >= focusIndex && lastIndex > focusIndex) {
			focusIndex = firstIndex;
		} else
		if (firstIndex < focusIndex && lastIndex <= focusIndex) {
			focusIndex = lastIndex;
		}

		// Set scroll position
		ScrollPosition newPosition = new ScrollPosition(l, firstIndex, lastIndex, focusIndex);
		// The handler skips re-scrolling the view because this controller is the sender.
		_article.setScrollPosition(newPosition, this, false);
	}

	private void handleImmediateVisibilityChange(ScrollPosition oldPosition, ScrollPosition newPosition) {
		// Find interval sets
		Set<Integer> removeSet = (Set<Integer>)_lastVisibleWindowSet.clone();
		// Tiles entering are those in the new range but outside the old position's range, while
		// tiles leaving are those in the last recorded set that are not in the new range; for
		// example, old 2..3 and new 3..4 make tile 4 enter and tile 2, if loaded, exit.
		Range<Integer> addIntervals = Range.closed(oldPosition.getFirstIndex(), oldPosition.getLastIndex());
		_lastVisibleWindowSet.clear();
		List<Tile> tiles = getArticleTiles();

		for (int i = newPosition.getFirstIndex(); i <= newPosition.getLastIndex(); i++) {
			removeSet.remove(Integer.valueOf(i));
			_lastVisibleWindowSet.add(Integer.valueOf(i));
			if (!addIntervals.contains(i)) {
				// A tile that is not loaded yet is created first so it receives the enter
				// callback.
				Tile tile = tiles.get(i);
				// Create asset on-demand
				if (_loadedTiles.get(i) == null) {
					createAndPlaceTile(tile);
				}
				tileImmediateScreenEnter(tile);
			}
		}
		for (Integer index : removeSet) {
			Tile tile = tiles.get(index.intValue());
			if (_loadedTiles.get(index.intValue()) != null) {
				tileImmediateScreenExit(tile);
			}
		}
	}

	private void createAndPlaceTileOverlays(Tile tile) {
		// Add overlays from bottom-most to top-most
		int zIndex = -1;
		// Each overlay is inserted at the child index returned for the one placed before it, so
		// the overlays keep their list order in the view.
		for (int i = tile.overlays.size() - 1; i >= 0; --i) {
			Overlay overlay = tile.overlays.get(i);
			int addedZIndex = createAndPlaceOverlay(_article, overlay, zIndex);
			// A -1 result, meaning nothing was placed, keeps the previous index, so the next
			// overlay still goes to the right spot.
			if (addedZIndex != -1) {
				zIndex = addedZIndex;
			}
		}
	}

	private void createAndPlaceTile(Tile tile) {
		if (_scaleHtmlArticlesToFillDimension == null || _isHtmlArticle) {	// if scaling is NOT set or this is an html article
			// Check in-memory area
			if (_loadedTiles.get(tile.index) == null) {
				// Skipped entirely for a non-HTML article when a fill dimension is set, so such
				// tiles never load; otherwise each tile loads once.
				createAndPlaceTileAsset(_article, tile);
				createAndPlaceTileOverlays(tile);
				_loadedTiles.put(tile.index, tile);
			}
		}
	}

	private void setTileInView(Tile tile) {
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) InView: %s",
			_article.getId(), _article.getIndex(), tile.index, tile.content.uri);
		// Analytics are updated even when the tile has no asset.
		IContent asset = _assetViews.get(tile);
		if (asset != null) {
			asset.getLifecycleDelegate().onInView();
		}
		// update analytics
		_analyticsFolioController.updateAnalyticsContentInformation(_article, _isHtmlArticle, asset);
		

		for (Overlay overlay : tile.overlays) {
			OverlayContentRef overlayContentRef = _overlayViews.get(overlay);
			// A shared overlay gets onInView once per lifecycle update unless it has not yet
			// reached IN_VIEW. This check reads the ref only when the overlay has loaded content.
			boolean overlayVisibilityAlreadyCalled = _previouslyLoadedOverlays.contains(overlay) &&
				overlayContentRef != null && overlayContentRef.content != null &&
				(overlayContentRef.content.getLifecycleDelegate().getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW);
			if (!overlayVisibilityAlreadyCalled) {
				if (overlayContentRef != null && overlayContentRef.content != null) {
					overlayContentRef.content.getLifecycleDelegate().onInView();
				}
				// Recorded so that NEAR and FAR calls later in the same update skip this overlay.
				_previouslyLoadedOverlays.add(overlay);
			}
		}
		registerReadyListeners(tile, WindowLocation.IN_VIEW);
	}

	private void setTileNear(Tile tile, WindowLocation windowLocation) {
		int priority = windowLocation.getSubPriorityWithinWindow();
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) %s: %s (%d)",
			_article.getId(), _article.getIndex(), tile.index, windowLocation, tile.content.uri, priority);
		IContent asset = _assetViews.get(tile);
		if (asset != null) {
			asset.getLifecycleDelegate().onNear(priority, windowLocation);
		}
		for (Overlay overlay : tile.overlays) {
			// An overlay shared with a tile already handled in this update gets onNear only once.
			if (!_previouslyLoadedOverlays.contains(overlay)) {
				OverlayContentRef overlayContent = _overlayViews.get(overlay);
				if (overlayContent != null) {
					overlayContent.content.getLifecycleDelegate().onNear(priority, windowLocation);
				}
				_previouslyLoadedOverlays.add(overlay);
			}
		}
		registerReadyListeners(tile, windowLocation);
	}

	private void setTileFar(Tile tile, WindowLocation windowLocation) {
		int priority = windowLocation.getSubPriorityWithinWindow();
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) %s: %s (%d)",
			_article.getId(), _article.getIndex(), tile.index, windowLocation, tile.content.uri, priority);
		IContent asset = _assetViews.get(tile);
		if (asset != null) {
			asset.getLifecycleDelegate().onFar(priority, windowLocation);
		}
		for (Overlay overlay : tile.overlays) {
			// An overlay shared with a tile already handled in this update gets onFar only once.
			if (!_previouslyLoadedOverlays.contains(overlay)) {
				OverlayContentRef overlayContent = _overlayViews.get(overlay);
				if (overlayContent != null) {
					overlayContent.content.getLifecycleDelegate().onFar(priority, windowLocation);
				}
				_previouslyLoadedOverlays.add(overlay);
			}
		}
		registerReadyListeners(tile, windowLocation);
	}

	private void setTileExitFar(Tile tile) {
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) ExitFar: %s",
			_article.getId(), _article.getIndex(), tile.index, tile.content.uri);
		// Acts only for tiles that createAndPlaceTileAsset has recorded; the ready handler is
		// disabled before the content is removed.
		if (_assetViews.containsKey(tile)) {
			// Clean up listeners
			unregisterReadyListeners(tile);

			removeAndUnloadTileAsset(tile);

			for (Overlay overlay : tile.overlays) {
				// Each overlay's count drops by one, and its view is removed only when no loaded
				// tile still holds it.
				removeAndUnloadOverlay(overlay);
			}

			_loadedTiles.remove(tile.index);
		}
	}

	private void tileImmediateScreenEnter(Tile tile) {
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) ImmediateEnter: %s",
			_article.getId(), _article.getIndex(), tile.index, tile.content.uri);
		IContent asset = _assetViews.get(tile);
		// Only content that implements OnImmediateScreenChangeListener receives the enter call.
		if (asset != null && asset instanceof OnImmediateScreenChangeListener) {
			((OnImmediateScreenChangeListener) asset).onImmediateScreenEnter();
		}
		for (Overlay overlay : tile.overlays) {
			OverlayContentRef overlayContent = _overlayViews.get(overlay);
			if (overlayContent != null && overlayContent.content instanceof OnImmediateScreenChangeListener) {
				((OnImmediateScreenChangeListener) overlayContent.content).onImmediateScreenEnter();
			}
		}
	}

	private void tileImmediateScreenExit(Tile tile) {
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) ImmediateExit: %s",
			_article.getId(), _article.getIndex(), tile.index, tile.content.uri);
		IContent asset = _assetViews.get(tile);
		if (asset != null && asset instanceof OnImmediateScreenChangeListener) {
			((OnImmediateScreenChangeListener) asset).onImmediateScreenExit();
		}
		for (Overlay overlay : tile.overlays) {
			OverlayContentRef overlayContent = _overlayViews.get(overlay);
			if (overlayContent != null && overlayContent.content instanceof OnImmediateScreenChangeListener) {
				((OnImmediateScreenChangeListener) overlayContent.content).onImmediateScreenExit();
			}
		}
	}

	/* package */
	void unloadAndRemoveAllTiles() {
		// Emptied so overlays loaded again later get their lifecycle calls anew.
		_previouslyLoadedOverlays.clear();

		// Use setTileExitFar to walk the whole removal/cleanup gamut
		Tile[] tiles = new Tile[_assetViews.size()];
		_assetViews.keySet().toArray(tiles);
		for (Tile tile : tiles) {
			setTileExitFar(tile);
		}

		// All of these should be empty
		if (_assetViews.isEmpty() == false || _overlayViews.isEmpty() == false ||
			_loadedTiles.size() != 0 ||
			_contentReadyHandlers.isEmpty() == false ||
			_visibleTiles.isEmpty() == false) {
			// Anything left after the walk is logged and then cleared, and leftover handlers are
			// disabled so they no longer fire.
			DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER, "Article controller failed to cleanup and remove all content. %d / %s - %d/%d/%d/%d/%d",
				_article.getIndex(), _article.getId(), _assetViews.size(), _overlayViews.size(),
				_loadedTiles.size(), _contentReadyHandlers.size(), _visibleTiles.size());

			_assetViews.clear();
			_overlayViews.clear();
			_loadedTiles.clear();
			for (ContentReadyHandler handler : _contentReadyHandlers.values()) {
				handler.setEnabled(false);
			}
			_contentReadyHandlers.clear();
			_visibleTiles.clear();
		}
	}

	private void createAndPlaceTileAsset(Article article, Tile tile) {
		if (_assetViews.containsKey(tile) == false) {
			IContent asset = _contentFactory.contentForTile(article, tile, _context);
			// A null asset is stored too, so the factory is not asked again for this tile.
			_assetViews.put(tile, asset);
			if (asset != null) {
				if (!_isHtmlArticle) {
					// Non-HTML assets stay blocked until showContent removes this controller's
					// blocker once the tile's content is fully ready.
					asset.getLifecycleDelegate().addVisibilityBlocker(this);
				}
				DpsLog.d(DpsLogCategory.FOLIO_VIEW, "ARTICLE: %s LOADING TILE ASSET: %s",
					_article.getId(), tile.content.uri);

				// Update content description field with appropriate strings via resources
				String tilePrefix = _context.getString(R.string.tile);
				String contentDescription = "";
				String articleTitle = _article.getTitle();
				int tileIndex = tile.index + 1;

				View assetRootView = asset.getView();
				if (articleTitle != null && !articleTitle.isEmpty()) {
					contentDescription = articleTitle + ", ";
				}
				// For example, title "Cover" on tile index 0 gives "Cover, " followed by the tile
				// string, a space and 1.
				contentDescription += tilePrefix + " " + tileIndex;
				assetRootView.setContentDescription(contentDescription);

				if (_scaleHtmlArticlesToFillDimension != null && _isHtmlArticle) {
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(_scaleHtmlArticlesToFillDimension.width, _scaleHtmlArticlesToFillDimension.height);
					layoutParams.leftMargin = tile.bounds.left;
					layoutParams.topMargin = tile.bounds.top;
					// Index 0 places tile assets beneath every other child, including overlays.
					_scrollView.addView(assetRootView, 0, layoutParams);
				} else {
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(tile.bounds.width(), tile.bounds.height());
					layoutParams.leftMargin = tile.bounds.left;
					layoutParams.topMargin = tile.bounds.top;
					_scrollView.addView(assetRootView, 0, layoutParams);
				}

				// Assets created while the article is focused miss the focus walk in
				// setDistanceFromFocusArticle, so they are focused here.
				if (_distanceFromFocusArticle == 0 && !asset.getLifecycleDelegate().isFocused()) {
					// Bring asset up to speed with focus
					asset.getLifecycleDelegate().onFocus();
				}
			}
		}
	}

	private void removeAndUnloadTileAsset(Tile tile) {
		if (_assetViews.containsKey(tile)) {
			DpsLog.d(DpsLogCategory.FOLIO_VIEW, "ARTICLE: %s UNLOADING TILE ASSET: %s", _article.getId(), tile.content.uri);

			IContent asset = _assetViews.get(tile);
			if (asset != null) {
				// The view is detached before its content is told to exit far.
				_scrollView.removeView(asset.getView());
				asset.getLifecycleDelegate().onExitFar();
			}
			_assetViews.remove(tile);
		}
	}

	/**
	 * Returns the child index of the overlay's view, or -1 when nothing was placed; a zLevel of -1
	 * appends on top, and any other value inserts at that index.
	 */
	private int createAndPlaceOverlay(Article article, Overlay overlay, int zLevel) {
		if (zLevel < -1) {
			throw new IllegalArgumentException("Unsupported z level " + zLevel);
		}

		// A shared overlay is not created again: its count goes up, and its current index is
		// returned so the next overlay is inserted beneath it.
		if (_overlayViews.containsKey(overlay)) {
			// Increase reference count for existing overlays
			OverlayContentRef overlayRef = _overlayViews.get(overlay);
			overlayRef.refCount += 1;
			zLevel = _scrollView.getContentView().indexOfChild(overlayRef.content.getView());

		} else   {	// Create content for overlay and attach for new overlays
			// Let the overlay factory create the content of the overlay
			Orientation currentOrientation = _folioViewUtils.getCurrentFolioOrientation(_article.getFolio());
			IOverlayView overlayContent = _overlayFactory.contentForOverlay(_context, article, overlay, this, currentOrientation);

			if (overlayContent == null) {
				zLevel = -1;
			} else {

				// Get bounds for overlay
				Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, _article);
				if (overlayBounds == null) {
					// Can't find overlay in the current folio orientation, done for this overlay (doesn't affect z-order)
					DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Rotation yuck: Skipping overlay %s for orientation %s", overlay.id, currentOrientation.toString());
					zLevel = -1;
				} else   {
					// Embed new overlay view
					View overlayContentView = overlayContent.getView();
					// Blocked until the ready handler of a tile holding it shows it.
					overlayContent.getLifecycleDelegate().addVisibilityBlocker(this);
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(overlayBounds.width(), overlayBounds.height());
					layoutParams.leftMargin = overlayBounds.left;
					layoutParams.topMargin = overlayBounds.top;
					overlayContentView.setLayoutParams(layoutParams);
					// For example, with 5 children already in the content view, a new overlay goes
					// in at index 5, the top.
					if (zLevel == -1) {
						zLevel = _scrollView.getContentView().getChildCount();
					}
					_scrollView.addView(overlayContentView, zLevel);

					if (_distanceFromFocusArticle == 0 && !overlayContent.getLifecycleDelegate().isFocused()) {
						// Bring overlay up to speed with focus
						overlayContent.getLifecycleDelegate().onFocus();
					}

					// Insert into table for later fetching
					OverlayContentRef overlayRef = new OverlayContentRef(overlayContent);
					_overlayViews.put(overlay, overlayRef);
				}
			}
		}
		return zLevel;
	}

	private void removeAndUnloadOverlay(Overlay overlay) {
		if (_overlayViews.containsKey(overlay)) {
			OverlayContentRef overlayRef = _overlayViews.get(overlay);
			// For example, an overlay on tiles 2 and 3 stays when tile 2 exits and is removed when
			// tile 3 exits.
			overlayRef.refCount -= 1;
			if (overlayRef.refCount < 1) {
				IOverlayView overlayContent = overlayRef.content;
				_scrollView.removeView(overlayContent.getView());
				_overlayViews.remove(overlay);
				overlayContent.getLifecycleDelegate().onExitFar();
			}
		}
	}

	/**
	 * The handler is built once per tile from the asset and overlay content present at that
	 * moment, and it waits for the FULL ready state; the listeners look the asset up again on each
	 * callback.
	 */
	private void registerReadyListeners(Tile tile, WindowLocation windowLocation) {
		if (_contentReadyHandlers.containsKey(tile) == false) {
			// Pull out assets and overlays
			IContent asset = _assetViews.get(tile);
			List<IContent> content = new ArrayList<IContent>();
			if (asset != null) {
				content.add(asset);
			}
			for (Overlay overlay : tile.overlays) {
				OverlayContentRef overlayRef = _overlayViews.get(overlay);
				if (overlayRef != null) {
					content.add(overlayRef.content);
				}
			}

			// Create and register a content ready handler
			ContentReadyHandler.ContentReadyListener listener = new ContentReadyHandler.ContentReadyListener() {
				@Override
				public void onShowContent(Object tile) {
					showContent((Tile)tile, _assetViews.get((Tile)tile));
				}
				
				@Override
				public void onHideContent(Object tile) {
					hideContent((Tile)tile, _assetViews.get((Tile)tile));
				}
			};

			ContentReadyHandler handler = new ContentReadyHandler(tile, content, listener, IContentLifecycle.ReadyState.FULL, _threadUtils);
			_contentReadyHandlers.put(tile, handler);
		}
	}

	/**
	 * Also drops the tile from the visible set, so the show and hide checks start over if the tile
	 * loads again.
	 */
	private void unregisterReadyListeners(Tile tile) {
		ContentReadyHandler handler = _contentReadyHandlers.remove(tile);
		if (handler != null) {
			handler.setEnabled(false);
		}
		// Removing a tile that is not in the set does nothing.
		_visibleTiles.remove(tile);
	}

	private void showContent(Tile tile, IContent asset) {
		if (_visibleTiles.contains(tile) == false) {
			DpsLog.v(DpsLogCategory.FOLIO_CONTROLLER, "showContent: tile=%d, article=%d", tile.index, _article.getIndex());
			_visibleTiles.add(tile);

			// remove from hold (sets visibility of content to be appropriately set by lifecycle callbacks)
			if (asset != null && !_isHtmlArticle) {
				// HTML assets never got a blocker, so only non-HTML ones are unblocked.
				asset.getLifecycleDelegate().removeVisibilityBlocker(this);
			}
			for (Overlay overlay : tile.overlays) {
				OverlayContentRef overlayRef = _overlayViews.get(overlay);
				if (overlayRef != null && overlayRef.content != null) {
					overlayRef.content.getLifecycleDelegate().removeVisibilityBlocker(this);
				}					
			}
		}
	}

	private void hideContent(Tile tile, IContent asset) {
		if (_visibleTiles.contains(tile)) {
			DpsLog.v(DpsLogCategory.FOLIO_CONTROLLER, "hideContent: tile=%d, article=%d", tile.index, _article.getIndex());
			_visibleTiles.remove(tile);

			// add to hold (force set visible to be true (still controlled internally by view visibility))
			if (asset != null && !_isHtmlArticle) {
				asset.getLifecycleDelegate().addVisibilityBlocker(this);
			}
			for (Overlay overlay : tile.overlays) {
				OverlayContentRef overlayRef = _overlayViews.get(overlay);
				// An overlay still held by another tile (count above 1) stays unblocked when one
				// of its tiles hides.
				if (overlayRef != null && overlayRef.content != null && overlayRef.refCount == 1) {
					overlayRef.content.getLifecycleDelegate().addVisibilityBlocker(this);
				}					
			}				
		}
	}

	/** @return The current removable view */
	public View getView() {
		return _scrollView;
	}

	/** IOverlayDataStore.storeDataForOverlay **/
	public void storeDataForOverlay(Overlay overlay, Object data) {
		// Null data removes the overlay's entry instead of storing null, so retrieving it
		// afterwards returns null.
		if (data != null) {
			_overlayDataStore.put(overlay, data);
		} else {
			_overlayDataStore.remove(overlay);
		}
	}
	/** IOverlayDataStore.retrieveDataForOverlay **/
	public Object retrieveDataForOverlay(Overlay overlay) {
		return _overlayDataStore.get(overlay);
	}

	// Reference-counted overlay content shared between tiles
	private static final class OverlayContentRef {
		/**
		 * Created by the first tile that places the overlay, so the count starts at 1.
		 */
		OverlayContentRef(IOverlayView content) {
			this.content = content;
		}
		/**
		 * Raised by each further tile that places the overlay and lowered as each tile unloads;
		 * the view is removed when it falls below 1.
		 */
		public int refCount = 1;
		public final IOverlayView content;
	}
}
