package com.belrerel.android.momentum.analytics;

import com.belrerel.android.momentum.content.HtmlAssetView;
import com.belrerel.android.momentum.content.IContent;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.folioview.controller.FolioViewUtils;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.ScrollPosition;

import java.util.BitSet;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class is designed to help transfer and maintain folio-related analytics
 * information from the UI to the analytics system.
 * 
 */
@Singleton
public class AnalyticsFolioController {

    @Inject
    TrackerService _trackerService;

    @Inject
    FolioViewUtils _folioViewUtils;

    /*
     * Folio-specific information
     */

    /**
     * This value will be used to track which article (stack item) is currently in view or was in view most recently.
     * A value of -1 implies that no article is in view. Article indices are zero-based.
     */
    private int _currentStackIndex = -1;

    /**
     * This value will be used to track which screen within a "smooth scrolling" article is currently in view or was in
     * view most recently.
     */
    private int _currentScreenIndex = -1;

    /**
     * This value will be used to track which article (stack item) the get the pages viewed report from.
     * 
     */
    private Article _currentArticle = null;

    /**
     * This object stores information about which screens have been viewed for the current article.
     */
    private BitSet _pagesViewedForCurrentArticle = null;

    /**
     * The reported number of pages for this article.
     */
    private int _currentArticleNumberOfPages = Integer.MAX_VALUE;

    /**
     * This object is a reference to the html view that is currently visible to determine the page index.
     */
    private HtmlAssetView _htmlView = null;

    /**
     * This value is the last known last height of the attached _htmlView
     */
    private int _htmlViewHeight = 0;

    /*
     * Store information about the most recent folio.
     */
    private String _folioId = null;

    /**
     * Clear the current position information.
     */
    private void clearCurrentPosition() {
        // Folio data.
        _folioId = null;

        // Article data.
        _currentStackIndex = -1;
        _currentScreenIndex = -1;
        _currentArticle = null;
        _pagesViewedForCurrentArticle = null;
        // `MAX_VALUE` means the page count is unknown. No realistic viewed prefix reaches it, so
        // the end-of-article event cannot fire.
        _currentArticleNumberOfPages = Integer.MAX_VALUE;

        // HTML data.
        _htmlViewHeight = 0;
        if (_htmlView != null) {
            // Detach happens before the reference is dropped; afterwards nothing here can reach
            // the old view to detach it.
            _htmlView.detachAnalyticsContentTracker();
        }
        _htmlView = null;
    }

    /**
     * Notify the controller of the current folio information.
     * 
     * @param folio the current folio.
     */
    private void updateFolioInformation(Folio folio) {
        // If this is different from the previous folio, clear pathing information and store the new folio information.
        if (_folioId == null || !_folioId.equals(folio.getId())) {
            // Clear previous folio data.
            clearCurrentPosition();

            // Store the new folio ID.
            _folioId = folio.getId();

            // Update the tracker with the new folio info.
            _trackerService.setFolio(_folioId, folio.getIssueId(),
                                     PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()),
                                     folio.getSubscriberId(), folio.getSubscriberType(),
                                     folio.getSupportedOrientations());

        }
    }

    /**
     * Updates the analytics information for the given article's content view.
     * 
     * @param article the current article.
     * @param isHtmlArticle is this an HTML-based article?
     * @param content the content view controller
     */
    public void updateAnalyticsContentInformation(Article article, boolean isHtmlArticle, IContent content) {
        // Get the folio information.
        Folio currentFolio = article.getFolio();

        // Update the folio components of the tracker.
        updateFolioInformation(currentFolio);

        // Determine if this an article to process.
        int currentIndex = article.getIndex();

        // Do some tracking if this article is at the set index.
        if (currentIndex == currentFolio.getScrollPosition().getFocusIndex()) {
            // The first call after a clear always sets up the article, because -1 never equals a
            // zero-based index. Later calls do so only when focus moves to another article.
            boolean articleToBeTracked = _currentStackIndex != currentIndex;

            // Update the article information, if necessary.
            if (articleToBeTracked) {
                // Must run before `updatePageInformation`, which reads `_currentArticle`.
                updateArticleInformation(currentIndex, isHtmlArticle, content, article, currentFolio);
            }

            // Update the page viewed information.
            updatePageInformation(articleToBeTracked, isHtmlArticle, currentFolio);
        }
    }

    /**
     * Update the article information.
     * 
     * @param index the current article's index.
     * @param isHtmlArticle is the current article an HTML-based article?
     * @param content the content view controller
     * @param currentArticle the current article
     * @param currentFolio the current folio
     */
    private void updateArticleInformation(int index, boolean isHtmlArticle, IContent content, Article currentArticle,
                                          Folio currentFolio) {
        // If there was an HTML view set previously, make sure to detach the analytics content tracker.
        if (_htmlView != null) {
            // The old view is detached before it is replaced or dropped below.
            _htmlView.detachAnalyticsContentTracker();
        }

        // Callout to the tracker to update the article information.
        _trackerService.setArticleInformation(currentArticle.getTitle(), currentArticle.isAdvertisement(), index,
                                              _folioViewUtils.getCurrentArticleLayoutPolicy(currentArticle));

        // Update the local information.
        _currentStackIndex = index;
        _currentArticle = currentArticle;

        // Update the HTML-related data.
        if (isHtmlArticle) {
            processHtmlArticle(content);
        } else {
            _htmlView = null;

            // Non-HTML articles have a simple way of determining the number of pages.
            _currentArticleNumberOfPages = _folioViewUtils.getCurrentArticleNumberOfPages(_currentArticle);
        }

        // Get the pages viewed bitset
        _pagesViewedForCurrentArticle = _currentArticle.getPagesViewed();
        // With a null bitset, marking is skipped and logged, so no end-of-article event is tracked
        // for this article.
        if (_pagesViewedForCurrentArticle == null) {
            DpsLog.e(DpsLogCategory.ANALYTICS, "[Get Pages Viewed] Pages viewed bitset is null!");
        }
    }

    /**
     * Update the local html article information.
     * 
     * @param content the content for the HTML article
     */
    private void processHtmlArticle(IContent content) {
        // Determine that this is an HTML view.
        if (content instanceof HtmlAssetView) {
            _htmlView = (HtmlAssetView) content;

            int contentHeight = _htmlView.getContentHeight();
            _htmlViewHeight = _htmlView.getHeight();

            if (contentHeight > 0 && _htmlViewHeight > 0) {
                // Example: content height 2500 in a 1000-pixel view gives ceil(2.5) = 3 pages.
                _currentArticleNumberOfPages = (int) Math.ceil(((double) contentHeight) / _htmlViewHeight);
            } else {
                _currentArticleNumberOfPages = Integer.MAX_VALUE;
                // A zero height makes `markPageViewedForHtmlContent` do nothing until a height
                // update arrives.
                _htmlViewHeight = 0;
            }

            // So long as the view is non-null, always attach tracking to the view in case the width or height have yet
            // to be filled. The content size is unknown while the content height is not positive.
            _htmlView.setAnalyticsContentTracker(this, contentHeight <= 0);

        } else {
            DpsLog.e(DpsLogCategory.ANALYTICS,
                     "Article %d expected to be an HTML article, but the content was not HtmlAssetView!",
                     _currentStackIndex);

            // Since we couldn't get the HTML view anyway, just set the HTML registration to null.
            _htmlView = null;
        }
    }

    /*
     * HTML CONTENT VIEW HELPER METHOD
     */
    public void htmlContentHeightUpdated(int totalHeight, int currentHeight) {
        // Update the local heights.
        _htmlViewHeight = currentHeight;
        // Requires `_htmlView` to be set. A `currentHeight` of 0 does not throw: the double
        // division gives Infinity, which casts to `MAX_VALUE`. The zero height then skips marking.
        _currentArticleNumberOfPages = (int) Math.ceil(((double) totalHeight) / _htmlViewHeight);

        // Update the page viewed.
        markPageViewedForHtmlContent(_htmlView.getScrollY());
    }

    /**
     * Marks the page of the HTML content at the given vertical offset as viewed.
     */
    public void markPageViewedForHtmlContent(int yOffsetPx) {
        // A zero height means the view size is unknown, so no page is marked.
        if ((_htmlViewHeight != 0)) {
            // Determine the closest page.
            float fractionalPageIndex = ((float) yOffsetPx) / _htmlViewHeight;
            // Example: height 1000, offset 1400 gives 1.4 and rounds to page 1. With 3 pages,
            // ceil(1.4) = 2 is the last index, so page 2 is marked too.
            int closestPageIndex = Math.round(fractionalPageIndex);

            // Only mark pages that lie within the article.
            if (closestPageIndex <= _currentArticleNumberOfPages - 1) {
                // Update the current page.
                markPageViewed(closestPageIndex);

                // If we were not a near-exact match with the page index and we're the last slice, mark the last page as
                // viewed as well.
                if (fractionalPageIndex > closestPageIndex
                    && Math.ceil(fractionalPageIndex) == _currentArticleNumberOfPages - 1) {
                    markPageViewed(_currentArticleNumberOfPages - 1);
                }
            }
        }
    }

    /**
     * Update the page information
     * 
     * @param trackView should be tracked.
     * @param isHtmlArticle is this an HTML-based article?
     */
    private void updatePageInformation(boolean trackView, boolean isHtmlArticle, Folio currentFolio) {
        // get the current page index.
        int currentPageIndex = 0;
        // For smooth-scrolling articles the index stays 0, so a content view is tracked once per
        // article entry rather than per screen.
        boolean isCurrentArticleSmoothScrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_currentArticle);

        // Get the current scroll position.
        ScrollPosition scrollPosition = _currentArticle.getScrollPosition();

        if (!isCurrentArticleSmoothScrolling) {
            currentPageIndex = scrollPosition.getFocusIndex();
        }

        // A content view is tracked for a newly focused article, or when the page changes within
        // the same article.
        if (trackView || _currentScreenIndex != currentPageIndex) {
            _trackerService.trackFolioContentView(currentPageIndex);
            _currentScreenIndex = currentPageIndex;
        }

        // Mark the page as viewed.
        if (!isHtmlArticle) {
            // Mark the current page as viewed irrespective of a scroll state change.
            markPageViewed(scrollPosition.getFocusIndex());

            // If this article is smooth-scrolling, determine if the last page is in view.
            if (isCurrentArticleSmoothScrolling && scrollPosition.getLastIndex() == _currentArticleNumberOfPages - 1) {
                // When smooth scrolling, the focus index may never reach the last page. Marking it
                // once it is visible lets the end of article be detected.
                markPageViewed(_currentArticleNumberOfPages - 1);
            }

        } else if (_htmlView != null) {
            // HTML pages are derived from the scroll offset, not from the scroll position's focus
            // index.
            markPageViewedForHtmlContent(_htmlView.getScrollY());
        }
    }

    /**
     * Record the current page as "viewed", and determine if the end of the article has been reached.
     * 
     * Note: it is entirely possible that the page has already been viewed (either because it is flagged as viewed, or
     * because the indexing error resolves to the same index).
     * 
     * @param pageIndex index of the page to mark as viewed
     */
    private void markPageViewed(int pageIndex) {

        // Only a newly set bit triggers persistence and the end check, so repeated marks of a
        // viewed page do nothing.
        if (_pagesViewedForCurrentArticle == null) {
            DpsLog.e(DpsLogCategory.ANALYTICS, "Pages viewed bitset is null!");
        } else if (!_pagesViewedForCurrentArticle.get(pageIndex)) {
            // Set the bit for the page.
            _pagesViewedForCurrentArticle.set(pageIndex);

            // Make sure to persist the page viewed data to the database.
            _currentArticle.pagesViewedWasModified();

            // Determine if the end of article has been reached.
            trackEndOfArticleIfNecessary();
        }
    }

    /**
     * This method determines if a Folio End of Article Reached event should be tracked.
     */
    private void trackEndOfArticleIfNecessary() {

        if (_pagesViewedForCurrentArticle == null) {
            DpsLog.e(DpsLogCategory.ANALYTICS, "[End of Article] Pages viewed bitset is null!");
        } else {
            // Determine the first page not yet viewed. This represents the position of the virtual line
            // (from the beginning of the bitset representing progress thru the article).
            int bitPosition = _pagesViewedForCurrentArticle.nextClearBit(0);

            // Determine if the end of article has been reached.
            if (bitPosition >= _currentArticleNumberOfPages) {
                // Tell the tracker service that we have reached the end of the article now.
                _trackerService.trackFolioEndOfArticleReached();
            }
        }
    }

    /**
     * Notify the controller that the folio is being exited. If we are simply transitioning to a new folio, the next
     * call to "updateFolioInformation" will handle clearing local data and updating the tracker.
     */
    public void notifyOfRemovingFolio() {
        // If the folio activity isn't being recreated due to a configuration change, we are exiting the folio view entirely.
        if (!_trackerService.isFolioActivityRecreatedDueToChangingConfiguration()) {
            // On a configuration change the position is kept, so the recreated folio activity does
            // not re-track the same article.
            DpsLog.d(DpsLogCategory.ANALYTICS, "Clearing current article information as folio view is exited.");
            clearCurrentPosition();
        }
    }
}
