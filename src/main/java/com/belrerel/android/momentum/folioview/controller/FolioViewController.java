package com.belrerel.android.momentum.folioview.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.analytics.AnalyticsFolioController;
import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.content.MediaPlaybackManager;
import com.belrerel.android.momentum.content.MemoryManager;
import com.belrerel.android.momentum.content.delegates.IContentLifecycle;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.Dimension;
import com.belrerel.android.momentum.foliomodel.LayoutType;
import com.belrerel.android.momentum.folioview.FolioActivity;
import com.belrerel.android.momentum.folioview.model.FolioViewModel;
import com.belrerel.android.momentum.folioview.toc.TocListView;
import com.belrerel.android.momentum.folioview.view.FolioDrawerLayout;
import com.belrerel.android.momentum.folioview.view.FolioView;
import com.belrerel.android.momentum.folioview.view.ScrollView2D;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.ScrollPosition;
import com.belrerel.android.momentum.signal.ChangeSignalMessage;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.collection.SignalingArrayList;
import com.belrerel.android.momentum.utils.ActivityLifecycleService;
import com.belrerel.android.momentum.utils.CollectionUtils;
import com.belrerel.android.momentum.utils.DpsIterator;
import com.belrerel.android.momentum.utils.concurrent.CalledFromWrongThreadException;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;
import com.belrerel.android.momentum.utils.factories.ViewFactory;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

/**
 * Handles populating and disabling articles in the folio viewport.
 * This includes keeping track of the locations and lifecycle of the content.
 */
public class FolioViewController implements ScrollView2D.ScrollListener {
    private static final int WINDOW_LOCATION_LENGTH;

    @Inject ActivityLifecycleService _activityLifecycleService;
    @Inject ViewControllerFactory _controllerFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject NavigationController _navController;
    @Inject AnalyticsFolioController _analyticsFolioController;
    @Inject MemoryManager _memoryManager;
    @Inject ThreadUtils _threadUtils;
    @Inject FolioViewModel _folioViewModel;
    @Inject ViewFactory _viewFactory;
    @Inject SettingsService _settingsService;
    @Inject MediaPlaybackManager _mediaManager;

    private final boolean _scaleHtmlArticlesToFill;

    private final SparseArray<ArticleViewController> _loadedArticleControllers;
    private final SparseArray<ArticleViewController> _unloadedArticleControllers;
    private final FolioDrawerLayout _drawerLayout;
    private final TocListView _tocView;
    private final FolioView _folioView;

    private Folio _folio = null;
    private Dimension _scaleHtmlArticlesToFillDimension;
    private HashSet<Integer> _lastVisibleWindowSet = new HashSet<Integer>();
    private Context _context = null;
    private ScrollView2D _scrollView = null;
    private float _folioScale = 1.0f;
    private boolean _needsLifecycleWindowUpdate = false;
    private boolean _activityPaused = false;
    private ChangeSignalMessage<ScrollPosition> _scrollChangeWhilePaused = null;
    private final WindowSize _remainingWindowSize = new WindowSize();
    /**
     * This is indexed by WindowLocation ordinal. During a pass each slot holds the one controller
     * that owns that location.
     */
    private final ArticleViewController[] _controllerAtWindowLocation = new ArticleViewController[WINDOW_LOCATION_LENGTH];

    static {
        WINDOW_LOCATION_LENGTH = WindowLocation.values().length;
    }

    // Creation and destruction
    FolioViewController(Folio folio, Context context) {
        if (folio == null) {
            throw new IllegalArgumentException("Folio must not be null.");
        }

        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }

        // Inject services
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _context = context;
        _folio = folio;
        _scaleHtmlArticlesToFill = getScaleHtmlArticlesToFill();

        _loadedArticleControllers = new SparseArray<ArticleViewController>();
        _unloadedArticleControllers = new SparseArray<ArticleViewController>();
        _drawerLayout = _viewFactory.createFolioView(_context);
        _tocView = (TocListView)_drawerLayout.findViewById(R.id.folioview_toc_listview);
        _folioView = (FolioView)_drawerLayout.findViewById(R.id.folioview_scrollview);

        // Use initial view dimensions to pass to ScrollView2D
        _folioView.setOnSizeChangedListener(new FolioView.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h) {
                initializeViews(w, h);
            }
        });

        // The handler added here is removed in onDestroy.
        _folio.getScrollPositionChangedSignal().add(_positionChangedHandler);
    }

    // Create the internal view heirarchy.  This is deferred until the size is known so we know the dimensions of the view.
    private void initializeViews(int width, int height) {
        // Views are built only on the first size callback. Later size changes only log and do not
        // re-run the layout below.
        if (_scrollView == null) {

            _scrollView = _viewFactory.createScrollView(_context);

            _scrollView.addScrollListener(this);
            _scrollView.setHorizontalOverscrollType(ScrollView2D.OverscrollType.NONE);
            _scrollView.setScalingEnabled(false);
            _scrollView.setDoubletapEnabled(false);

            _folioView.addView(_scrollView, 0);

            // Layout must come before any scroll or lifecycle update, because both depend on the
            // scroll view's content dimensions.
            layoutFolioScrollView(width, height);

            // Set the nav controller focus
            if (_folio.getScrollPosition().equals(ScrollPosition.BEGINNING)) {
                // This assumes the folio has at least one article. With right binding, the
                // beginning is the last article in the list.
                if (_folio.isRightBinding()) {
                    Article article = _folio.getArticles().get(_folio.getArticles().size() - 1);
                    _navController.setFolioPosition(article);
                } else {
                    _navController.setFolioPosition(_folio.getArticles().get(0));
                }
            } else {
                scrollToCurrentPosition();
            }

            // These subscriptions are made once, here, and the destroyed handler removes them
            // again.
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
            _activityLifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);
            _activityLifecycleService.getActivityPostResumedSignal().add(_activityPostResumeHandler);
            _memoryManager.getInvalidateReservedMemorySignal().add(_updateContentLifecycleHandler);

            // Trigger a lifecycle update. Do it after initializing the scroll view dimensions above so that
            // gets updated.
            _memoryManager.onLifecycleWindowsInvalidated();
        } else {
            // We do not support the rotation yuck, so logging it
            DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Rotation yuck: Reinitializing FolioViewController. " +
                    "This isn't officially supported and may cause problems.");
        }
    }

    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler =
            new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
        public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
            handleScrollPositionChange(message);
        }
    };

    private final Signal.Handler<Activity> _activityPausedHandler =
            new Signal.Handler<Activity>() {
       public void onDispatch (Activity activity) {
           // _folio is null after onDestroy, so pause and resume signals reaching a destroyed
           // controller are ignored.
           if (activity instanceof FolioActivity && _folio != null) {
               _activityPaused = true;
           }
       }
    };

    private final Signal.Handler<Activity> _activityPostResumeHandler =
            new Signal.Handler<Activity>() {
        public void onDispatch (Activity activity) {
                if (activity instanceof FolioActivity && _folio != null) {

                        _activityPaused = false;
                    if (_scrollChangeWhilePaused != null) {
                        handleScrollPositionChange(_scrollChangeWhilePaused);
                        _scrollChangeWhilePaused = null;
                    }
                }
        }
    };

    private final Signal.Handler<Activity> _activityDestroyedHandler =
            new Signal.Handler<Activity>() {
        public void onDispatch (Activity activity) {
            // This removes every handler added in initializeViews except the scroll-position one,
            // which onDestroy removes.
            if (activity instanceof FolioActivity) {
                _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
                _activityLifecycleService.getActivityDestroyedSignal().remove(_activityDestroyedHandler);
                _activityLifecycleService.getActivityPostResumedSignal().remove(_activityPostResumeHandler);
                _memoryManager.getInvalidateReservedMemorySignal().remove(_updateContentLifecycleHandler);
            }
        }
    };

    private final Signal.Handler<Void> _updateContentLifecycleHandler =
            new Signal.Handler<Void>() {
        public void onDispatch (Void unused) {
            // We don't keep track of the current focus, left, or right because they can change
            // as we are changing lifecycle states.
            updateContentLifecycleWindows(_folio.getScrollPosition());
        }
    };

    private void handleScrollPositionChange(ChangeSignalMessage<ScrollPosition> message) {
        // While paused, only the latest message is kept and earlier ones are dropped. When it is
        // replayed on post-resume, its old value comes from that last message, not from the
        // position handled before the pause.
        if (_activityPaused) {
            _scrollChangeWhilePaused = message;
        } else {
            final ScrollPosition oldScrollPosition = message.getOldValue();
            final ScrollPosition newScrollPosition = message.getNewValue();

            // Immediate visibility is recomputed only when the first or last visible index
            // changes, not when only the focus or offset moves.
            if (oldScrollPosition.getFirstIndex() != newScrollPosition.getFirstIndex() ||
                    oldScrollPosition.getLastIndex() != newScrollPosition.getLastIndex()) {

                handleImmediateVisibilityChange(newScrollPosition);
            }
            if (oldScrollPosition.getFocusIndex() != newScrollPosition.getFocusIndex()) {
                _mediaManager.onFocusArticleChanged();
                _memoryManager.onLifecycleWindowsInvalidated();
            }

            // Only positions set by other senders move the view. Positions reported by
            // onScrollChanged already match it.
            if (message.getSender() != FolioViewController.this) {
                _scrollView.finishAnimation();
                scrollToCurrentPosition();
            }
        }
    }

    /**
     * Sizes and scales the scroll view for the given view dimensions and sets up its scrollable content.
     */
    private void layoutFolioScrollView(int totalWidth, int totalHeight) {
        final Dimension currentFolioDimension;
        if (_scaleHtmlArticlesToFill) {
            // In fill mode the folio dimension is the view size itself, and the folio is given
            // that same dimension.
            _scaleHtmlArticlesToFillDimension = new Dimension(totalWidth, totalHeight);
            currentFolioDimension = _scaleHtmlArticlesToFillDimension;
            _folio.setScaleHtmlArticlesToFillDimension(_scaleHtmlArticlesToFillDimension);
        } else {
            currentFolioDimension = _folioViewUtils.getCurrentFolioDimensions(_folio);
        }
        // Dimension of views created by this scroller.
        final int articleWidth = currentFolioDimension.width;
        final int articleHeight = currentFolioDimension.height;

        float scaleUpFoliosMaximum = getScaleUpFoliosMaximum();

        final float widthScale = (float)totalWidth / currentFolioDimension.width;
        final float heightScale = (float)totalHeight / currentFolioDimension.height;

        // Determine how much we should scale the scrollable Linear Layout by.
        float scaleAmount = _scaleHtmlArticlesToFill ? 1.0f :
            Math.min(Math.min(widthScale, heightScale), scaleUpFoliosMaximum);

        // For a 1024×768 folio in a 1280×800 view, the width scale is 1.25 and the height scale is
        // about 1.042. With ScaleUpFoliosMaximum 2.0 the scale is 1.042; with no setting it is
        // 1.0. A smaller view gives a scale below 1 whatever the setting. In fill mode the scale
        // is always 1.
        _folioScale = scaleAmount;
        _folioViewModel.setCurrentFolioAnchorScale(_folioScale);

        // The dimension of the scrollable content (LinearLayout).
        final int effectiveContentWidth = Math.round(scaleAmount * currentFolioDimension.width);
        // Values are rounded, not truncated: 1.0417 × 1024 = 1066.7 gives 1067, and 1.0417 × 768
        // gives 800.
        final int effectiveContentHeight = Math.round(scaleAmount * currentFolioDimension.height);

        final Rect effectiveContentViewport = new Rect(0, 0, effectiveContentWidth, effectiveContentHeight);

        _scrollView.setScalingFactor(_folioScale, _folioScale, effectiveContentViewport, true);

        final FrameLayout.LayoutParams contentLayoutParams;
        contentLayoutParams = new FrameLayout.LayoutParams(effectiveContentWidth,
                effectiveContentHeight, Gravity.CENTER);
        _scrollView.setLayoutParams(contentLayoutParams);

        // There is one horizontal chunk per article, in unscaled folio units, with horizontal
        // snapping only. The height is a single chunk.
        final int numChunksHorizontally = _folio.getArticles().size();
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY,
                currentFolioDimension.width, numChunksHorizontally,
                currentFolioDimension.height, 1.0f);
    }

    private boolean getScaleHtmlArticlesToFill() {
        final Boolean scaleHtmlArticlesToFill =
            _settingsService.getBoolean("ScaleHtmlArticlesToFill");
        // A missing setting counts as false.
        return (scaleHtmlArticlesToFill != null) && scaleHtmlArticlesToFill.booleanValue();
    }

    private float getScaleUpFoliosMaximum() {
        final Float scaleUp = _settingsService.getFloat("ScaleUpFoliosMaximum");
        // A missing setting gives 1.0, and lower values are raised to 1, so 0.5 becomes 1.0. The
        // setting can only allow scaling up.
        return Math.max((scaleUp == null) ? 1.0f : scaleUp, 1.0f);
    }

    private void updateContentLifecycleWindows(ScrollPosition position) {
        // Off the main thread this throws CalledFromWrongThreadException, because controller views
        // are added and changed here.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must update content windows on the ui thread");
        }

        // startMemoryPass marks the pass active, which is what makes re-entrant calls defer
        // through _needsLifecycleWindowUpdate.
        if (!_memoryManager.isMemoryPassActive()) {
            _memoryManager.startMemoryPass();
            // The pool of free locations and the location-to-controller table are rebuilt from
            // scratch on every pass.
            _remainingWindowSize.setLocationsToInitialValues();

            for (int i = 0; i < _controllerAtWindowLocation.length; i++) {
                _controllerAtWindowLocation[i] = null;
            }

            // Find all controllers that might currently be having content added, removed or changed
            // We start out with all of them and remove them as we come across them.
            Set<ArticleViewController> controllersToDisable =
                CollectionUtils.sparseArrayToSet(_loadedArticleControllers);

            // Find controllers that are currently active with a view. We start out with an empty set
            // and add them to it as we come across them.
            Set<ArticleViewController> activeControllers = new HashSet<ArticleViewController>();

            final SignalingArrayList<Article> articles = _folio.getArticles();
            final int focusIndex = position.getFocusIndex();

            int maxIndex = focusIndex;
            int minIndex = focusIndex;

            DpsIterator<Article> articleIterator = new DpsIterator<Article>(
                    articles, focusIndex, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, false);

            // DpsIterator walks outward from the focus index and takes the higher index first, so
            // near articles claim window locations before far ones.
            while (articleIterator.hasNext()) {
                int currentIndex = articleIterator.getIndexOfNextItem();
                // minIndex and maxIndex record the furthest index reached on each side, including
                // articles skipped below. The break checks use them to tell whether the other side
                // still has articles.
                if (currentIndex > focusIndex) {
                    maxIndex = currentIndex;
                } else if (currentIndex < focusIndex) {
                    minIndex = currentIndex;
                }
                Article article = articleIterator.next();

                // If the side of this article has no lifecycle windows left, skip this article
                if (currentIndex > focusIndex && !_remainingWindowSize.containsEnabledRightSideWindowLocation()) {
                    continue;
                }
                if (currentIndex < focusIndex && !_remainingWindowSize.containsEnabledLeftSideWindowLocation()) {
                    continue;
                }

                int distanceFromFocus;
                if (_folio.isRightBinding()) {
                    // With right binding the order is mirrored. With 10 articles and focusIndex 2,
                    // index 5 gives 10 - 5 - 1 - 2 = 2. Without right binding it gives 5 - 2 = 3.
                    distanceFromFocus = articles.size() - article.getIndex() - 1 - focusIndex;
                } else {
                    distanceFromFocus = article.getIndex() - focusIndex;
                }
                boolean isFocusArticle = (distanceFromFocus == 0);

                ArticleViewController controller = getArticleController(
                        article, currentIndex, distanceFromFocus, isFocusArticle);

                // We have encountered this content controller, remove it from the list of controllers
                // to be disabled.
                controllersToDisable.remove(controller);

                // Determine the lifecycle windows for this article based on where we are scrolled compared to the content
                WindowSize windowLocations = controller.getWindowSize();
                // Only the focus article may take any free location, including the IN_VIEW center.
                // The others copy only the free locations on their own side.
                if (currentIndex == focusIndex) {
                    // On screen article
                    // As long as either side has remaining space, we want to use this article as a center
                    windowLocations.copyEnabledWindowLocations(_remainingWindowSize);
                    windowLocations.setCenterLocation(WindowLocation.IN_VIEW);
                } else if (currentIndex > focusIndex) {
                    // Right side, we will never be centered
                    windowLocations.copyEnabledRightWindowLocations(_remainingWindowSize);
                } else {
                    // Left side, we will never be centered
                    windowLocations.copyEnabledLeftWindowLocations(_remainingWindowSize);
                }

                // Update the window locations for the content controller
                controller.updateWindowSize(windowLocations);

                // Locations claimed by this article are removed from the shared pool, so an
                // article further out cannot claim them again.
                _remainingWindowSize.disableFrom(windowLocations);

                // Keep track of which controller lives within this window location. If more than
                // one controller matches a specified location, there is a bug.
                for (WindowLocation location : WindowLocation.values()) {
                    if (windowLocations.get(location)) {
                        int locationInt = location.ordinal();
                        // Each window location may be held by at most one controller. A second
                        // claim throws IllegalStateException.
                        if (_controllerAtWindowLocation[locationInt] == null) {
                            _controllerAtWindowLocation[locationInt] = controller;
                        } else {
                            throw
                                new IllegalStateException("Article controller was not null at location " + location);
                        }

                        // Only controllers that hold at least one location are added here. A
                        // controller the walk reached but left with no location stays loaded,
                        // because it was removed from controllersToDisable, yet it gets no
                        // lifecycle calls below.
                        activeControllers.add(controller);
                    }
                }

                if (currentIndex == focusIndex) {
                    // After the focus article, the walk stops only when no location is left on
                    // either side.
                    if (!_remainingWindowSize.containsEnabledWindowLocation()) {
                        // All the space reserved for content is filled.
                        // We are now going to stop preparing more articles.
                        break;
                    }
                } else if (currentIndex > focusIndex) {
                    // Go to the next article if
                    // 1) we have more space on the right side or
                    // 2) we do not have any space left. we can use the space on the left side (if available)
                    boolean useLeftSide = minIndex > 0 && _remainingWindowSize.containsEnabledLeftSideWindowLocation();
                    // The walk continues while the right side has room, or while articles remain
                    // on the left (minIndex > 0) and the left side has room. Otherwise it stops
                    // entirely.
                    if (!_remainingWindowSize.containsEnabledRightSideWindowLocation() && !useLeftSide) {
                        // All the space reserved for content on this side is filled
                        // We are now going to stop preparing more articles.
                        // If other side has space we will process them.
                        break;
                    }
                } else {
                    // Similar logic as above. We can process next controller i.e. next article on the
                    // left side, if we have space on left side or we have more space on the right side
                    boolean useRightSide = maxIndex < articles.size() - 1 && _remainingWindowSize.containsEnabledRightSideWindowLocation();
                    // This mirrors the right-side check. The walk continues while the left side
                    // has room, or while articles remain to the right and the right side has room.
                    if (!_remainingWindowSize.containsEnabledLeftSideWindowLocation() && !useRightSide) {
                        // All the space reserved for content on this side is filled
                        // We are now going to stop preparing more articles.
                        // If other side has space we will process them.
                        break;
                    }
                }
            }

            // Disable any controllers that were not reached in our LifecycleWindow processing above
            for (ArticleViewController controller : controllersToDisable) {
                disableArticleController(controller);
            }

            // Every active controller is told an update is starting before any of them gets a new
            // distance, scale or lifecycle state.
            for (ArticleViewController controller : activeControllers) {
                controller.onLifecycleUpdateStarting();
            }

            for (ArticleViewController controller : activeControllers) {
                int currentDistance = controller.getIndex() - focusIndex;
                controller.setDistanceFromFocusArticle(currentDistance, currentDistance == 0);
                // If we have an article scaler enabled we have to set of the default scales for all
                // articles except for current focus. For focus, we leave it to later point in time
                // after layout  to get the left margin set.
                if (currentDistance != 0) {
                    // The focus article keeps its current scale here; only the others are reset to
                    // the default.
                    controller.setArticleScaleToDefault();
                }
            }
            // After the memory loop, limitIndex is the first location whose estimate did not fit,
            // or WINDOW_LOCATION_LENGTH when all fit. Locations below it get their own lifecycle
            // state and locations from it onward get FAR.
            int limitIndex;

            // Add the estimates of memory
            for (limitIndex = 0; limitIndex < WINDOW_LOCATION_LENGTH; limitIndex++) {
                // Locations are visited in ordinal order, so WindowLocation's declaration order is
                // the priority order for the memory budget. The first failing estimate ends the
                // loop.
                ArticleViewController articleViewController = _controllerAtWindowLocation[limitIndex];
                if (articleViewController != null) {
                    if (!articleViewController.addMemoryEstimate(WindowLocation.values()[limitIndex])) {
                        DpsLog.w(DpsLogCategory.MEMORY,
                                "Unable to fit all content within the memory estimates. " +
                                        "Setting FAR on all remaining content starting with window location %s",
                                WindowLocation.values()[limitIndex]);
                        break;
                    }
                }
            }

            // Set the FAR lifecycle on any content that is beyond the memory limit
            for (int i = limitIndex; i < WINDOW_LOCATION_LENGTH; i++) {
                // This includes the location whose estimate failed. One controller can hold
                // several locations, and each location's lifecycle is set separately.
                ArticleViewController articleViewController = _controllerAtWindowLocation[i];
                if (articleViewController != null) {
                    articleViewController.setContentLifecycle(WindowLocation.values()[i], IContentLifecycle.LifecycleState.FAR);
                }
            }

            // Set the estimated lifecycle on all the content that is within our preferred threshold
            for (int i = 0; i < limitIndex; i++) {
                ArticleViewController articleViewController = _controllerAtWindowLocation[i];
                if (articleViewController != null) {
                    WindowLocation windowLocation = WindowLocation.values()[i];
                    articleViewController.setContentLifecycle(windowLocation, windowLocation.getLifecycleState());
                }
            }

            _memoryManager.endMemoryPass();
            // endMemoryPass has to run before this re-run. While the pass is still active, the
            // nested call would only set the flag again and return without updating.
            if (_needsLifecycleWindowUpdate) {
                _needsLifecycleWindowUpdate = false;
                DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER,
                        "Lifecycle windows changed during current lifecycle window update. Changing windows again.");
                updateContentLifecycleWindows(_folio.getScrollPosition());
            }
        } else {
            // A call made while a memory pass is active does not run now. The flag makes the
            // running pass repeat once it ends, using the scroll position current at that time.
            // Several such calls therefore collapse into one extra pass.
            _needsLifecycleWindowUpdate = true;
        }
    }

    private void handleImmediateVisibilityChange(ScrollPosition position) {
        // After the loop this holds the indices that were visible last time but are not now; those
        // are hidden below.
        Set<Integer> indexVisible = _lastVisibleWindowSet;
        _lastVisibleWindowSet = new HashSet<Integer>();

        for (int i = position.getFirstIndex(); i <= position.getLastIndex(); i++) {
            final Article article = _folio.getArticles().get(i);
            // Every visible article is passed with isFocusArticle true, whatever its distance.
            final ArticleViewController articleController = getArticleController(
                    article, i, i - position.getFocusIndex(), true /* isFocusArticle */);
            articleController.setImmediateVisibility(true);
            indexVisible.remove(i);
            _lastVisibleWindowSet.add(i);
        }

        // Disable visibility for all the other visible articles
        for (Integer index : indexVisible) {
            // An article is hidden only if it is still loaded. A controller disabled since the
            // last update is skipped.
            ArticleViewController articleViewController = _loadedArticleControllers.get(index);
            if (articleViewController != null) {
                articleViewController.setImmediateVisibility(false);
            }
        }
    }

    // ScrollListener implementation
    @Override
    public void onScrollChanged(View scrollView, int l, int t, int oldl, int oldt) {
        int firstChunk = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
        int lastChunk = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
        // We set the focus as last chunk, if the rightmost chunk is on the left side of current
        // focus. if it is on the right side, then the focus is set to leftmost chunk and when
        // both chunks are on right side then the focus is leftmost chunk
        int focus = _folio.getScrollPosition().getFocusIndex();
        // Focus moves only when the visible range leaves it. With focus 3, chunks 4–5 give 4,
        // chunks 1–2 give 2, and chunks 2–4 keep 3.
        if (firstChunk >= focus && lastChunk > focus) {
            focus = firstChunk;
        } else if (firstChunk < focus && lastChunk <= focus) {
            focus = lastChunk;
        }
        ScrollPosition scrollPosition = new ScrollPosition(l, firstChunk, lastChunk, focus);

        // Passing this as the sender lets handleScrollPositionChange skip scrolling the view back
        // to the position it just reported.
        _folio.setScrollPosition(scrollPosition, FolioViewController.this, false);
    }

    // Destruction
    public void onDestroy() {
        // Clearing _folio turns off the pause and resume handlers, which check it for null.
        if (_folio != null) {
            _folio.getScrollPositionChangedSignal().remove(_positionChangedHandler);
            _folio = null;
        }

        if (_tocView != null) {
            _tocView.onDestroy();
        }

        // This iterates over a copy because disableArticleController removes entries from
        // _loadedArticleControllers.
        SparseArray<ArticleViewController> loadedArticleControllersCopy = _loadedArticleControllers.clone();
        for(int i = 0; i < loadedArticleControllersCopy.size(); ++i) {
            ArticleViewController viewController = loadedArticleControllersCopy.valueAt(i);

            disableArticleController(viewController);
        }
        loadedArticleControllersCopy.clear();

        _analyticsFolioController.notifyOfRemovingFolio();
    }

    // Lifecycles
    private void disableArticleController(ArticleViewController articleViewController) {
        articleViewController.removeContentAndDisableController();

        // Adjust view position entries
        int articleIndex = articleViewController.getIndex();

        // An index lives in at most one of the loaded and unloaded arrays. Disabling a controller
        // that is not loaded, or whose index is already cached as unloaded, throws
        // IllegalStateException.
        if (_loadedArticleControllers.get(articleIndex) != null) {
            _loadedArticleControllers.remove(articleIndex);
        } else {
            throw new IllegalStateException("Cannot remove article at index " + articleIndex + ". Controller not found.");
        }

        if (_unloadedArticleControllers.get(articleIndex) == null) {
            _unloadedArticleControllers.put(articleIndex, articleViewController);
        } else {
            throw new IllegalStateException("We already created a controller for article with index " + articleIndex);
        }
    }

    /**
     * Get or create the article view and controller for the specified article at the given index
     * @param article article for which to get the controller
     * @param index of the article specified in the model
     * @return Content controller for the article
     */
    private ArticleViewController getArticleController(Article article, int index, int distanceFromFocus, boolean isFocusArticle) {
        // Lookup order is the loaded array, then the unloaded cache (re-enabled), then a new
        // controller. Every path leaves the controller in _loadedArticleControllers.
        ArticleViewController articleViewController = _loadedArticleControllers.get(index);
        if (articleViewController == null) {
            // We haven't created this controller yet, use our cached copy
            articleViewController = _unloadedArticleControllers.get(index);
            if (articleViewController == null) {
                // We haven't cached this controller yet.
                DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Creating article controller (%d): %s", index, article.getId());

                // Create a new instance

                articleViewController = _controllerFactory.createArticleController(article, index, _context,
                        distanceFromFocus, isFocusArticle, _folioScale, _scaleHtmlArticlesToFill ? _scaleHtmlArticlesToFillDimension : null);

                Dimension dimension = _folioViewUtils.getCurrentFolioDimensions(_folio);

                RelativeLayout.LayoutParams viewParams;
                if (_scaleHtmlArticlesToFill) {
                    viewParams = new RelativeLayout.LayoutParams(_scaleHtmlArticlesToFillDimension.width, _scaleHtmlArticlesToFillDimension.height);
                    // Views sit side by side at width × index, so width 1024 and index 3 give a
                    // left margin of 3072.
                    viewParams.leftMargin = _scaleHtmlArticlesToFillDimension.width * index;
                } else
                {
                    viewParams = new RelativeLayout.LayoutParams(dimension.width, dimension.height);
                    viewParams.leftMargin = dimension.width * index;
                }

                // The view id is the article index.
                articleViewController.getView().setId(index);
                _scrollView.addView(articleViewController.getView(), viewParams);

                // Update the nav controller and memory manager
                updateFlattenedArticlePosition(articleViewController, distanceFromFocus);

            } else {
                // We have an existing unused potentially unloaded view controller
                _unloadedArticleControllers.remove(index);
                articleViewController.enableController();

                updateFlattenedArticlePosition(articleViewController, distanceFromFocus);
                // A new controller gets its distance and focus flag from the factory and a reused
                // one gets them here. An already loaded one keeps its old values in this method.
                articleViewController.setDistanceFromFocusArticle(distanceFromFocus, isFocusArticle);
            }
            _loadedArticleControllers.put(index, articleViewController);
        } else {
            // We have an already loaded view controller. Update the nav controller and memory manager
            updateFlattenedArticlePosition(articleViewController, distanceFromFocus);
        }
        return articleViewController;
    }

    private void updateFlattenedArticlePosition(ArticleViewController articleViewController, int distanceFromFocus) {
        // Only neighbours with horizontal layout are moved: those left of the focus to their LAST
        // boundary, those right of it to FIRST. The focus article and other layouts are left
        // unchanged.
        if (distanceFromFocus != 0) {
            Article article = articleViewController.getArticle();
            if (distanceFromFocus < 0 && _folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL) {
                _navController.setArticlePosition(article, NavigationController.ArticleBoundary.LAST);
            } else if (distanceFromFocus > 0 && _folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL) {
                _navController.setArticlePosition(article, NavigationController.ArticleBoundary.FIRST);
            }
        }
    }

    private void scrollToCurrentPosition() {
        int contentWidth = _folioViewUtils.getCurrentFolioDimensions(_folio).width;
        // The unscaled folio width is used, so width 1024 and focus index 3 scroll to 3072.
        _scrollView .scrollToScaledPosition(contentWidth * _folio.getScrollPosition().getFocusIndex(), 0);
    }

    // Views
    public View getView() {
        return _drawerLayout;
    }
}
