/*
 * Keeps the preview provider's memory and disk caches centered on the part of the cover grid the
 * user is looking at. Every grid item is a row, that is, a list of folios. Each window gathers the
 * folios of the rows from a margin before the first visible row to the same margin after the last
 * visible row: 8 rows for memory and 500 for disk. The memory window is rebuilt whenever the first
 * visible row changes. The disk window is rebuilt only on the first pass or after moving at least
 * 250 rows. A layout change clears both saved positions and rebuilds both windows from the grid's
 * current state.
 */
package com.belrerel.android.momentum.library;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.AbsListView;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.library.preview.FolioPreviewProvider;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.Orientation;

import java.util.ArrayList;
import java.util.List;

/**
 * Preview Caching Strategy
 */
public class PreviewCachingStrategy extends DataSetObserver implements View.OnLayoutChangeListener, AbsListView.OnScrollListener 
{

    private final FolioPreviewProvider _previewProvider;
    private final CoverGridView _view;
    /**
     * A value of -1 means no window has been sent yet, or that the window was invalidated. Either
     * way, the next update forces a rebuild.
     */
    private int _lastMemoryUpdatePosition = -1;
    private int _lastDiskUpdatePosition = -1;

    public PreviewCachingStrategy(CoverGridView view, FolioPreviewProvider previewProvider) 
    {
        _previewProvider = previewProvider;
        // Preview prefetching is set to favor portrait orientation as soon as the strategy is
        // created.
        _previewProvider.setHighPriorityPrefetchingOrientation(Orientation.PORTRAIT);
        _view = view;
        // Here the strategy only registers itself for layout changes; the scroll callbacks only
        // fire if it is also installed as the grid's scroll listener.
        _view.addOnLayoutChangeListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) { }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { 
        updateCachingWindows(firstVisibleItem, visibleItemCount, totalItemCount);
    }

    private void updateCachingWindows(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // An empty grid, or one with no visible rows, leaves the caches and saved positions
        // unchanged.
        if (visibleItemCount > 0 && totalItemCount > 0) {

            // only reset the in-memory window if we've scrolled to a different position
            if (_lastMemoryUpdatePosition != firstVisibleItem) {
                int beginCacheIndex = Math.max(0, firstVisibleItem - 8);
                // Example: first visible row 20, 5 visible rows and 30 total rows give a window
                // from 12 to min(29, 32) = 29, so the window is clipped at the last row.
                int endCacheIndex = Math.max(0, Math.min(totalItemCount - 1, (firstVisibleItem + visibleItemCount - 1) + 8));

                // update cache window in memory
                List<Folio> memoryCacheWindow = new ArrayList<Folio>(endCacheIndex - beginCacheIndex + 1);
                for (int i = beginCacheIndex; i <= endCacheIndex; i++) {

                    // A position can return null, and such rows are skipped.
                    List<Folio> folios = (List<Folio>) _view.getItemAtPosition(i);
                    if (folios != null)
                        memoryCacheWindow.addAll(folios);
                }
                _previewProvider.setFoliosToCacheInMemory(memoryCacheWindow);
                DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "In-memory cache adjusted to window: (%d, %d)", beginCacheIndex, endCacheIndex);
                _lastMemoryUpdatePosition = firstVisibleItem;
            }

            // if there was no disk update yet or the current first visible row position is 'x'
            // rows away from the last disk update, do the update
            if (_lastDiskUpdatePosition == -1 ||
                    Math.abs(_lastDiskUpdatePosition - firstVisibleItem) >= 250) {
                // Example: first visible row 20 with 5 visible rows among 30 gives a disk window
                // from 0 to 29.
                int beginCacheIndex = Math.max(0, firstVisibleItem - 500);
                int endCacheIndex = Math.max(0, Math.min(totalItemCount - 1, (firstVisibleItem + visibleItemCount - 1) + 500));

                // update cache window on disk
                List<Folio> diskCacheWindow = new ArrayList<Folio>(endCacheIndex - beginCacheIndex + 1);
                for (int i = beginCacheIndex; i <= endCacheIndex; ++i) {
                    List<Folio> folios = (List<Folio>) _view.getItemAtPosition(i);
                    if (folios != null) 
                        diskCacheWindow.addAll(folios);
                }
                _previewProvider.setFoliosToCacheOnDisk(diskCacheWindow);
                DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "On-disk cache adjusted to window: (%d, %d)", beginCacheIndex, endCacheIndex);
                _lastDiskUpdatePosition = firstVisibleItem;
            }
        }
    }

    private void invalidateCurrentCachingWindow() {
        _lastDiskUpdatePosition = -1;
        _lastMemoryUpdatePosition = -1;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {

        // The grid's current positions stand in for a scroll event, because a layout change can
        // shift rows without the grid scrolling.
        int visibleItemCount = _view.getLastVisiblePosition() - _view.getFirstVisiblePosition() + 1;
        if (visibleItemCount > 0) {
            // Without this reset, the memory window would be skipped if the first row stayed the
            // same, and the disk window would be skipped unless the grid had moved 250 rows.
            invalidateCurrentCachingWindow();
            updateCachingWindows(_view.getFirstVisiblePosition(), visibleItemCount, _view.getAdapter().getCount());
        }
    }
}
