/*
 * Bundles the inputs for one page render; MuPdfDocument reads pageNum, zoomLevel, declaredSize,
 * srcRect and isOverlay from it.
 */
package com.belrerel.android.momentum.pdf;

import android.graphics.Rect;

import com.belrerel.android.momentum.foliomodel.Dimension;
import com.belrerel.android.momentum.foliomodel.HorizontalJustification;
import com.belrerel.android.momentum.foliomodel.ScalingBehavior;
import com.belrerel.android.momentum.foliomodel.VerticalJustification;

public class PdfPageBitmapRequest {
    public String filePath = null;
    /**
     * srcRect and declaredSize start null and must be set before getPageBitmapSync, which
     * dereferences both.
     */
    public int pageNum = -1;
    public double zoomLevel = 1.0;
    public double anchorZoomLevel = 1.0;

    public Rect srcRect = null;
    public Dimension declaredSize = null;
    public Dimension windowSize = null;
    public Rect viewportRect = null;
    public boolean isOverlay = false;

    public ScalingBehavior scalingBehavior = null;
    public HorizontalJustification horizontalJustification = HorizontalJustification.LEFT;
    public VerticalJustification verticalJustification = VerticalJustification.TOP;

}
