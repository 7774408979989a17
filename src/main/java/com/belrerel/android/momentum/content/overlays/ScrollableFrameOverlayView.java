package com.belrerel.android.momentum.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.analytics.overlays.ITrackableOverlay;
import com.belrerel.android.momentum.analytics.overlays.OverlayStartTracker;
import com.belrerel.android.momentum.analytics.overlays.OverlayTracker;
import com.belrerel.android.momentum.content.ContentReadyHandler;
import com.belrerel.android.momentum.content.IContent;
import com.belrerel.android.momentum.content.delegates.IContentLifecycle;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.Overlay;
import com.belrerel.android.momentum.foliomodel.ScrollableFrameOverlay;
import com.belrerel.android.momentum.foliomodel.parser.OverlayType;
import com.belrerel.android.momentum.folioview.controller.FolioViewUtils;
import com.belrerel.android.momentum.folioview.controller.WindowLocation;
import com.belrerel.android.momentum.folioview.view.ScrollView2D;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.Orientation;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;
import com.belrerel.android.momentum.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * View for a {@link ScrollableFrameOverlay}: a frame of the overlay's bounds that scrolls over
 * its scrollable area, which holds the child overlays. The scrollable bounds and the children's
 * bounds are in the frame's coordinates. The children follow the frame's lifecycle, and while the frame is in view
 * only those in the chunks on screen are in view (the others are near). A chunk is one frame-sized
 * cell of the scrollable area from its top left corner; the orientation's chunk grid lists the
 * overlays of each cell as grid[column][row]. Without a grid every child counts as on screen.
 */
public class ScrollableFrameOverlayView implements IOverlayView, IOverlayDataStore, ITrackableOverlay, ScrollView2D.ScrollListener
{
	@Inject FolioViewUtils _folioViewUtils;
	@Inject ViewFactory _viewFactory;
	@Inject OverlayFactory _overlayFactory;
	@Inject ThreadUtils _threadUtils;

	private final Article _article;
	private final ScrollableFrameOverlay _overlay;
	private final Overlay[][][] _chunkGrid;
	private final OverlayStartTracker _tracker;
	private final OverlayLifecycleDelegate _lifecycleDelegate;
	private final ScrollView2D _scrollView;

	/** The child views by their overlays, in the overlay's order (later ones on top). */
	private final Map<Overlay, IOverlayView> _children = new LinkedHashMap<Overlay, IOverlayView>();
	/** Data the children keep while the frame exists. */
	private final Map<Overlay, Object> _overlayDataStore = new LinkedHashMap<Overlay, Object>();
	private final ContentReadyHandler _childrenReadyHandler;

	public ScrollableFrameOverlayView(final Context context,
									  final Article article,
									  final ScrollableFrameOverlay overlay,
									  final Orientation orientation,
									  final SignalFactory signalFactory)
	{
		// Injection has to run first: the factories are used below.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_article = article;
		_overlay = overlay;
		_tracker = new OverlayStartTracker(overlay, article, OverlayType.SCROLLABLE_FRAME);

		final boolean isPortrait = (orientation == Orientation.PORTRAIT);
		_chunkGrid = isPortrait ? overlay.portraitOverlayChunkGrid : overlay.landscapeOverlayChunkGrid;
		final Rect scrollableBounds = isPortrait ? overlay.portraitScrollableBounds : overlay.landscapeScrollableBounds;
		final Rect frameBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, orientation);

		_scrollView = _viewFactory.createScrollView(context);
		_scrollView.setContentDescription(overlay.contentDescriptionForAutomation);
		_scrollView.setScalingEnabled(false);
		_scrollView.setDoubletapEnabled(false);
		_scrollView.setScrollingEnabled(overlay.allowHorizontalScroll || overlay.allowVerticalScroll);
		_scrollView.setHorizontalScrollBarEnabled(overlay.showScrollIndicators && overlay.allowHorizontalScroll);
		_scrollView.setVerticalScrollBarEnabled(overlay.showScrollIndicators && overlay.allowVerticalScroll);

		if (frameBounds == null)
		{
			// The frame is not in this orientation: it stays empty.
			DpsLog.e(DpsLogCategory.OVERLAYS, "ScrollableFrameOverlayView: called for non-existent orientation");
		}
		else
		{
			// The content is the scrollable area, measured in frames; an axis that does not
			// scroll keeps to the frame.
			final int contentWidth = (scrollableBounds != null) ? scrollableBounds.width() : frameBounds.width();
			final int contentHeight = (scrollableBounds != null) ? scrollableBounds.height() : frameBounds.height();
			final float horizontalChunks = overlay.allowHorizontalScroll ? Math.max(1.0f, (float) contentWidth / frameBounds.width()) : 1.0f;
			final float verticalChunks = overlay.allowVerticalScroll ? Math.max(1.0f, (float) contentHeight / frameBounds.height()) : 1.0f;
			_scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE,
					frameBounds.width(), horizontalChunks, frameBounds.height(), verticalChunks);

			// Children are placed from the scrollable area's corner, which may lie above or left
			// of the frame's.
			final int originX = (scrollableBounds != null) ? scrollableBounds.left : 0;
			final int originY = (scrollableBounds != null) ? scrollableBounds.top : 0;
			for (Overlay childOverlay : (isPortrait ? overlay.portraitChildren : overlay.landscapeChildren))
			{
				final IOverlayView childView = _overlayFactory.contentForOverlay(context, article, childOverlay, this, orientation);
				final Rect childBounds = _folioViewUtils.getCurrentOverlayBounds(childOverlay, orientation);
				// The factory may give no view, and a child may lack this orientation.
				if (childView != null && childBounds != null)
				{
					final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(childBounds.width(), childBounds.height());
					layoutParams.leftMargin = childBounds.left - originX;
					layoutParams.topMargin = childBounds.top - originY;
					_scrollView.addView(childView.getView(), _children.size(), layoutParams);
					_children.put(childOverlay, childView);

					if (childView instanceof ITrackableOverlay)
					{
						((ITrackableOverlay) childView).getTracker().setParent(_tracker);
					}
				}
			}
			// The frame first shows its own area.
			_scrollView.scrollToScaledPosition(-originX, -originY);
		}

		// Children come and go with the frame, which is in view only while on screen.
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory)
		{
			@Override
			public void onInView()
			{
				super.onInView();
				_tracker.trackView();
				updateChildrenInView();
			}

			@Override
			public void onNear(final int position, final WindowLocation location)
			{
				super.onNear(position, location);
				for (IOverlayView child : _children.values())
				{
					child.getLifecycleDelegate().onNear(position, location);
				}
			}

			@Override
			public void onFar(final int position, final WindowLocation location)
			{
				super.onFar(position, location);
				for (IOverlayView child : _children.values())
				{
					child.getLifecycleDelegate().onFar(position, location);
				}
			}

			@Override
			public void onOutside()
			{
				super.onOutside();
				for (IOverlayView child : _children.values())
				{
					child.getLifecycleDelegate().onOutside();
				}
			}

			@Override
			public void onExitFar()
			{
				for (IOverlayView child : _children.values())
				{
					child.getLifecycleDelegate().onExitFar();
				}
				_childrenReadyHandler.setEnabled(false);
				super.onExitFar();
			}

			@Override
			public void onFocus()
			{
				super.onFocus();
				for (IOverlayView child : _children.values())
				{
					child.getLifecycleDelegate().onFocus();
				}
			}

			@Override
			public void onUnfocus()
			{
				super.onUnfocus();
				for (IOverlayView child : _children.values())
				{
					child.getLifecycleDelegate().onUnfocus();
				}
				_tracker.trackStop();
			}
		};

		// The frame is ready once every child is.
		_childrenReadyHandler = new ContentReadyHandler(this, new ArrayList<IContent>(_children.values()),
				new ContentReadyHandler.ContentReadyListener()
				{
					@Override
					public void onShowContent(final Object key)
					{
						_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
					}

					@Override
					public void onHideContent(final Object key)
					{
						_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
					}
				}, IContentLifecycle.ReadyState.FULL, _threadUtils);

		_scrollView.addScrollListener(this);
	}

	@Override
	public void onScrollChanged(final View scrollView, final int l, final int t, final int oldl, final int oldt)
	{
		if (l != oldl || t != oldt)
		{
			_tracker.trackStart(false);
		}
		updateChildrenInView();
	}

	/**
	 * While the frame is in view, the children on screen are in view and the others near.
	 */
	private void updateChildrenInView()
	{
		if (_lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW)
		{
			return;
		}

		final Set<Overlay> overlaysOnScreen = getOverlaysOnScreen();
		for (Map.Entry<Overlay, IOverlayView> child : _children.entrySet())
		{
			final IContentLifecycle childLifecycle = child.getValue().getLifecycleDelegate();
			if (overlaysOnScreen == null || overlaysOnScreen.contains(child.getKey()))
			{
				if (childLifecycle.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW)
				{
					childLifecycle.onInView();
				}
			}
			else if (childLifecycle.getLifecycleState() != IContentLifecycle.LifecycleState.NEAR)
			{
				childLifecycle.onNear(0, WindowLocation.IN_VIEW);
			}
		}
	}

	/**
	 * The overlays of the chunks on screen, or null (all of them) without a chunk grid.
	 */
	private Set<Overlay> getOverlaysOnScreen()
	{
		if (_chunkGrid == null)
		{
			return null;
		}

		final Set<Overlay> overlays = new HashSet<Overlay>();
		final int firstColumn = Math.max(0, _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT));
		final int lastColumn = Math.min(_chunkGrid.length - 1, _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT));
		for (int column = firstColumn; column <= lastColumn; column++)
		{
			final Overlay[][] rows = _chunkGrid[column];
			if (rows == null)
			{
				continue;
			}
			final int firstRow = Math.max(0, _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.TOP));
			final int lastRow = Math.min(rows.length - 1, _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM));
			for (int row = firstRow; row <= lastRow; row++)
			{
				if (rows[row] != null)
				{
					Collections.addAll(overlays, rows[row]);
				}
			}
		}
		return overlays;
	}

	@Override
	public View getView()
	{
		return _scrollView;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate()
	{
		return _lifecycleDelegate;
	}

	@Override
	public boolean setLayerType(final int layerType)
	{
		boolean result = false;
		for (IOverlayView child : _children.values())
		{
			result |= child.setLayerType(layerType);
		}
		return result;
	}

	@Override
	public int getMemoryEstimate(final IContentLifecycle.LifecycleState lifecycleState)
	{
		int estimate = 0;
		for (IOverlayView child : _children.values())
		{
			estimate += child.getMemoryEstimate(lifecycleState);
		}
		return estimate;
	}

	@Override
	public ScrollableFrameOverlay getData()
	{
		return _overlay;
	}

	@Override
	public Article getArticle()
	{
		return _article;
	}

	@Override
	public OverlayTracker getTracker()
	{
		return _tracker;
	}

	/** IOverlayDataStore for the children; storing null removes the entry. */
	@Override
	public void storeDataForOverlay(final Overlay overlay, final Object data)
	{
		if (data != null)
		{
			_overlayDataStore.put(overlay, data);
		}
		else
		{
			_overlayDataStore.remove(overlay);
		}
	}

	@Override
	public Object retrieveDataForOverlay(final Overlay overlay)
	{
		return _overlayDataStore.get(overlay);
	}
}
