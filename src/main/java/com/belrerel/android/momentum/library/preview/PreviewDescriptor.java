package com.belrerel.android.momentum.library.preview;

import com.belrerel.android.momentum.foliomodel.Dimension;
import com.belrerel.android.momentum.foliomodel.TargetDimension;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.Orientation;

/**
 * An immutable descriptor for a preview of a particular folio. Used as a key in
 * various caches.
 */
public class PreviewDescriptor {

    /**
     * The folio.
     */
    public final Folio folio;
    
    /**
     * The orientation of the preview to create.
     */
    public final Orientation orientation;
    
    /**
     * The dimensions of the destination preview.
     */
    public final Dimension dimensions;

    /**
     * Creates a new preview descriptor given the specified folio, orientation,
     * and scaled width.
     * 
     * @param folio
     *            the folio to query
     * @param orientation
     *            the orientation of the preview to create
     * @param previewWidth
     *            the width of the destination preview.
     */
    public PreviewDescriptor(Folio folio, Orientation orientation, int previewWidth) {
        this.folio = folio;
        this.orientation = orientation;

        // Zero and negative widths are rejected, so every constructed descriptor has a positive
        // width.
        if (previewWidth <= 0) {
            throw new IllegalArgumentException("Preview requested for " + folio + " with 0 width.");
        }

        TargetDimension dimension = folio.getTargetDimensions();
        if (dimension != null) {
            // Height keeps the folio's target aspect. For example, narrow 768, wide 1024 and width
            // 192 give ratio 4.0 and height 256, and the cast truncates.
            double ratio = (double) dimension.narrowDimension / previewWidth;
            int previewHeight = (int) (dimension.wideDimension / ratio);
            this.dimensions = new Dimension(previewWidth, previewHeight);
        } else {
            // Without target dimensions the height is width times 1.777, truncated, so width 300
            // gives 533.
            dimensions = new Dimension(previewWidth, (int) (previewWidth * 1.777)); 
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        boolean isEquals = false;
        
        if (o != null) {
            if (o == this) {
                isEquals = true;
            } else if (o instanceof PreviewDescriptor) {
                PreviewDescriptor otherDescr = (PreviewDescriptor)o;
                // Height is not compared here; the constructor computes it from the folio and
                // width.
                isEquals = otherDescr.folio.equals(folio) && 
                           otherDescr.orientation.equals(orientation) &&
                           otherDescr.dimensions.width == dimensions.width;
            }
        }
    
        return isEquals;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return ((folio.hashCode() << 2) + orientation.hashCode() << 2) + dimensions.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return folio.getMagazineTitle() + ", " + orientation.toString() + ", " + dimensions.toString();
    }
}
