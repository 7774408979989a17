/*
 * Sends analytics events for one folio overlay, tagged with its id, its type, the article index as
 * the stack index, and the screen within the article where the overlay sits. The constructor
 * injects TrackerService and FolioViewUtils before it computes the screen index, which uses them.
 * A user-initiated start travels up the chain of parent trackers, so each enclosing overlay also
 * records a start that names the inner overlay as its trigger. Auto starts do not travel up. A
 * per-tracker flag can mute this tracker's own start and stop events without stopping the upward
 * chain.
 */
package com.belrerel.android.momentum.analytics.overlays;

import android.graphics.Rect;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.analytics.EngagementType;
import com.belrerel.android.momentum.analytics.TrackerService;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.Dimension;
import com.belrerel.android.momentum.foliomodel.LayoutType;
import com.belrerel.android.momentum.foliomodel.Overlay;
import com.belrerel.android.momentum.foliomodel.parser.OverlayType;
import com.belrerel.android.momentum.folioview.controller.FolioViewUtils;
import com.belrerel.android.momentum.model.Article;

import javax.inject.Inject;

public class OverlayTracker {
	protected int _stackIndex;
	protected int _screenIndex;
	protected String _overlayName;
	protected OverlayType _overlayType;
	/**
	 * The tracker of the enclosing overlay, or null for a top-level overlay, which ends the upward
	 * chain.
	 */
	protected OverlayTracker _parent;
	protected boolean _ownTrackingEnabled;

	@Inject
	protected TrackerService _trackerService;

	@Inject
	FolioViewUtils _folioViewUtils;

	public OverlayTracker(Overlay overlay, Article article, OverlayType overlayType) {
		_overlayName = overlay.id;
		_overlayType = overlayType;
		_ownTrackingEnabled = true;
		int overlayPageIndex = article.getIndex();
		_stackIndex = overlayPageIndex;
		// This must come before computeScreenIndex, which uses the injected _folioViewUtils.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_screenIndex = computeScreenIndex(overlay, article);
	}

	/**
	 * Determines which "screen" in the article layout that this overlay appears on. In horizontal
	 * layout, this will be the horizontal screen. In vertical layout, this will correspond to the
	 * vertical "screen"
	 */
	protected int computeScreenIndex(Overlay overlay, Article currentArticle) {
		int screenIndex = 0;
		//If an article is being smooth scrolled, then
		//screen index will not be properly computed (we will get garbage)
		//Therefore, if we are scrolling, we return a screenIndex of zero
		boolean isSmoothScrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(currentArticle);
		if(!isSmoothScrolling) {
			Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, currentArticle);
			Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(currentArticle.getFolio());

			if (overlayBounds == null) {
				DpsLog.w(DpsLogCategory.ANALYTICS, "overlayBounds is null");
				// -1 marks an unknown position, which is kept apart from the 0 returned while
				// scrolling.
				screenIndex = -1;
			} else {
				LayoutType layoutPolicy = _folioViewUtils.getCurrentArticleLayoutPolicy(currentArticle);
				if (layoutPolicy == LayoutType.VERTICAL) {//In vertical layout, overlays stack vertically
					// Integer division of the overlay's center by the size of one screen; for
					// example, centerY 2500 with height 1024 gives screen 2.
					screenIndex = overlayBounds.centerY() / folioDimensions.height;
				} else { //In horizontal layout, overlays stack horizontally
					screenIndex = overlayBounds.centerX() / folioDimensions.width;
				}
			}
		}
		return screenIndex;
	}

	public void trackView() {
		_trackerService.trackFolioOverlayView(_overlayName, _overlayType, _stackIndex, _screenIndex);
	}

	/**
	 * This runs on parents only. It records a user-initiated start triggered by the named inner
	 * overlay, subject to this tracker's own flag, then recurses so every ancestor gets the same
	 * trigger.
	 */
	protected void trackUserInitiatedStartTriggeredByInnerOverlay(String overlayName, OverlayType overlayType) {
		doOwnTrackStart(false, overlayName, overlayType);
		if (_parent != null) {
			_parent.trackUserInitiatedStartTriggeredByInnerOverlay(overlayName, overlayType);
		}
	}

	public void trackStart(boolean autoStart) {
		OverlayTracker.this.doOwnTrackStart(autoStart, null, null);
		// Only user-initiated starts go up the chain, and the parents receive this overlay's name
		// and type as the trigger.
		if(_parent != null && !autoStart) {
			_parent.trackUserInitiatedStartTriggeredByInnerOverlay(_overlayName, _overlayType);
		}
	}

	protected void doOwnTrackStart(boolean autoStart, String triggerOverlayName, OverlayType triggerOverlayType) {
		if(_ownTrackingEnabled) {
			_trackerService.trackFolioOverlayStarted(
					_overlayName, 
					_overlayType, 
					_stackIndex, 
					_screenIndex, 
					(autoStart) ? EngagementType.AUTO_STARTED : EngagementType.USER_INITIATED,
							triggerOverlayName, 
							triggerOverlayType);
		}
	}

	/**
	 * Stops are not passed on to parents.
	 */
	public void trackStop() {
		if(_ownTrackingEnabled) {
			_trackerService.trackFolioOverlayStopped(_overlayName, _overlayType);
		}
	}

	public void setParent(OverlayTracker parent) {
		_parent = parent;
	}

	public void setOwnTrackingEnabled(boolean ownTrackingEnabled) {
		_ownTrackingEnabled = ownTrackingEnabled;
	}
}
