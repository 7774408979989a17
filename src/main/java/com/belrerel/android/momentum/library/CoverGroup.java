/*
 * Lays out one row of cover views side by side. The constructor inflates one CoverView per column
 * and adds each as a child. onMeasure splits the given width evenly into a cover width, after
 * taking off the gaps between columns and the padding on both sides. It tells the preview provider
 * when that width differs from the width held in _coverDimension, then measures every cover at
 * exactly that width. onLayout then places the covers left to right, bottom-aligned, stepping by
 * the _coverWidth that onMeasure stored, so it relies on a measure pass having run first.
 */
package com.belrerel.android.momentum.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.foliomodel.Dimension;
import com.belrerel.android.momentum.library.preview.FolioPreviewProvider;
import com.belrerel.android.momentum.library.preview.PreviewLoadPriority;

import java.util.ArrayList;
import java.util.List;

/**
 * This ViewGroup contains a group of folio covers in the CoverGridView
 *
 */
public class CoverGroup extends ViewGroup {
    /**
     * One entry per column, in column order. The constructor fills it, and its indexes match the
     * order the children were added in.
     */
    private List<CoverView> _coverViews;
    private int _numColumns;
    private final int _horizontalSpacing;
    private final int _verticalSpacing;
    private final int _paddingLeft;
    private final int _paddingRight;
    private int _coverWidth;
    private FolioPreviewProvider _previewProvider;
    private Dimension _coverDimension = new Dimension(0, 0);
    
    public CoverGroup(Context context, int numColumns, int horizontalSpacing, int verticalSpacing, PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator, FolioPreviewProvider previewProvider) {
        super(context);
        _coverWidth = 0;
        _numColumns = numColumns;
        _coverViews = new ArrayList<CoverView>(_numColumns);
        _previewProvider = previewProvider;
        _horizontalSpacing = horizontalSpacing;
        _verticalSpacing = verticalSpacing;
        // The side padding is the same as the gap between columns, so the outer margins match the
        // inner gaps.
        _paddingLeft = horizontalSpacing;
        _paddingRight = horizontalSpacing;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < numColumns; i++) {
            // Inflated with no parent; the following addView attaches the cover to this group.
            CoverView cover = (CoverView) inflater.inflate(R.layout.cover_view, null);
            cover.setLoadPriorityGenerator(loadPriorityGenerator);
            _coverViews.add(cover);
            this.addView(cover);
        }
    }

    public CoverView getCoverView(int index) {
        return _coverViews.get(index);
    }

    public int getNumColumns() {
        return _numColumns;
    }
    
    public int getCoverWidth() {
        return _coverWidth;
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int positionX = _paddingLeft;
        for (int i = 0; i < _numColumns; ++i) {
            CoverView cover = getCoverView(i);
            // Places each cover so its bottom sits _verticalSpacing above the group's bottom edge,
            // so covers shorter than the tallest one line up at the bottom.
            int top = this.getMeasuredHeight() - cover.getMeasuredHeight() - _verticalSpacing;
            cover.layout(positionX, top, positionX + cover.getMeasuredWidth(), getMeasuredHeight() - _verticalSpacing);
            // Advances by the computed cover width rather than the child's measured width. This
            // keeps the columns evenly spaced.
            positionX += (_coverWidth + _horizontalSpacing);
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Example: width 1000, spacing 10 and 3 columns give (1000 - 20 - 10 - 10) / 3 = 320.
        // Integer division drops any remainder, which ends up as extra space on the right.
        _coverWidth = (width - _horizontalSpacing * (_numColumns - 1) - _paddingLeft - _paddingRight) / _numColumns;

        // check if the cover size changed; if so, let the provider know what the new
        // cover size is so it can send tiles of the correct size when prefetching
        if (_coverDimension.width != _coverWidth) {
            _previewProvider.setPortraitWidthToCache(_coverWidth);
        }
        
        int maxHeight = 0;
        for (int i = 0; i < _numColumns; ++i) {
            CoverView cover = getCoverView(i);
            cover.setCoverWidth(_coverWidth);    
            cover.forceLayout();
            // The width is forced to the cover width, and the height is left unspecified so each
            // cover picks its own height.
            cover.measure(MeasureSpec.makeMeasureSpec(_coverWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            
            if (cover.getMeasuredHeight() > maxHeight) 
                maxHeight = cover.getMeasuredHeight();
        }
        // The row is as tall as its tallest cover plus one vertical gap, which onLayout leaves
        // below the covers.
        setMeasuredDimension(width, maxHeight + _verticalSpacing);
    }
}
