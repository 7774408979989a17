package com.belrerel.android.momentum.utils;

import android.graphics.Point;
import android.graphics.Rect;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.Dimension;
import com.belrerel.android.momentum.foliomodel.HorizontalJustification;
import com.belrerel.android.momentum.foliomodel.PdfAsset;
import com.belrerel.android.momentum.foliomodel.ScalingBehavior;
import com.belrerel.android.momentum.foliomodel.VerticalJustification;
import com.belrerel.android.momentum.image.BitmapFactory;

/**
 * Utilities for manipulating Pdf assets.
 * 
 */
public class PdfUtils {

	// Static properties.
	public static boolean enableMuPDF = true;  // indicates whether to use the MuPDF library
	public static boolean engraveRenderedDuration = false; // indicates whether the duration of each PDF rendering should be embedded into the canvas

	/**
	 * Calculates the size of a Dimension after scaling.
	 * 
	 * @param size The size to scale.
	 * @param scale The scaling factor.
	 * @return The scaled size.
	 */
	public static Dimension calScaledSize( Dimension size, double scale )
	{
		// Each side is rounded on its own. For example, 101x51 at 0.5 gives 51x26.
		return new Dimension( (int)Math.round( size.width * scale ), (int)Math.round( size.height * scale ) );
	}

	/**
	 * Calculates the offset at which the overlay should be positioned.
	 *
	 * @param windowSize The size of the available drawing area.
	 * @param cropBoxSize The size of the pdf asset crop box.
	 * @param scalingBehavior The type of scaling to perform to the overlay.
     * @param horizontalJustification The horizontal justification of the overlay.
     * @param verticalJustification The vertical justification of the overlay.
     *
	 * @return The top-left point of the overlay, or null if a size is missing.
	 */
	private static Point calculateOverlayOffset( Dimension windowSize, Dimension cropBoxSize, ScalingBehavior scalingBehavior, double defaultIsomorphicScalingFactor, VerticalJustification verticalJustification, HorizontalJustification horizontalJustification )
	{
		// A missing size gives a null rect, and so a null point.
		Rect rect = calculateOverlayRect(windowSize, cropBoxSize, scalingBehavior,
				defaultIsomorphicScalingFactor, verticalJustification, horizontalJustification);

		return rect == null ? null : new Point( rect.left, rect.top );
	}

    /**
     * Calculates the rectangle where the overlay scaled into the viewport should be drawn.
     *
     * @param windowSize               The size of the available drawing area.
     * @param cropBoxSize              The size of the pdf asset crop box.
     * @param scalingBehavior          The type of scaling to perform to the overlay.
     * @param defaultIsomorphicScalingFactor The scaling factor used when the scaling behavior is neither isomorphic nor anisomorphic.
     * @param horizontalJustification  The horizontal justification of the overlay.
     * @param verticalJustification    The vertical justification of the overlay.
     * @return The rectangle of the overlay, or null if a size is missing.
     */
    public static Rect calculateOverlayRect(Dimension windowSize, Dimension cropBoxSize, ScalingBehavior scalingBehavior, double defaultIsomorphicScalingFactor, VerticalJustification verticalJustification, HorizontalJustification horizontalJustification) {
        Rect rect = null;

        // A missing or null-sized window or crop box only logs and leaves the result null.
        if (windowSize == null || windowSize.isNull()) {
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset windowSize is null");
        } else if (cropBoxSize == null || cropBoxSize.isNull()) {
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset cropBoxSize is null");
        } else {
            // Per-axis ratio of window to crop box. For example, a 1000x800 window and a 500x200
            // crop box give 2.0 and 4.0.
            double widthScalingFactor = (double) windowSize.width / (double) cropBoxSize.width;
            double heightScalingFactor = (double) windowSize.height / (double) cropBoxSize.height;

            double scalingFactor;

            if (scalingBehavior == ScalingBehavior.ISOMORPHIC) {
                // Fits inside the window by using the smaller ratio on both axes, which is 2.0 in
                // that example.
                scalingFactor = Math.min(widthScalingFactor, heightScalingFactor);
                widthScalingFactor = heightScalingFactor = scalingFactor;
            } else if (scalingBehavior == ScalingBehavior.ANISOMORPHIC) {
                // Each axis keeps its own ratio, so the overlay stretches to the window.
                scalingFactor = heightScalingFactor;
            } else {
                // Both axes use the passed factor, whatever the window size.
                scalingFactor = defaultIsomorphicScalingFactor;
                widthScalingFactor = scalingFactor;
            }

            // Scaled sizes are capped at the window, so the justification offsets below are never
            // negative.
            int realWidthScaled = (int) Math.min(
                    Math.round(widthScalingFactor * (double) cropBoxSize.width),
                    windowSize.width
            );
            int realHeightScaled = (int) Math.min(
                    Math.round(scalingFactor * (double) cropBoxSize.height),
                    windowSize.height
            );

            int x = 0;
            int y = 0;

            if (verticalJustification == VerticalJustification.TOP) {
                y = 0;
            } else if (verticalJustification == VerticalJustification.BOTTOM) {
                y = windowSize.height - realHeightScaled;
            } else {
                // Anything other than TOP or BOTTOM is centred. Integer division drops the odd
                // pixel, so a 801 window with a 400 overlay gives 200.
                y = (windowSize.height - realHeightScaled) / 2;
            }

            if (horizontalJustification == HorizontalJustification.LEFT) {
                x = 0;
            } else if (horizontalJustification == HorizontalJustification.RIGHT) {
                x = windowSize.width - realWidthScaled;
            } else {
                // Anything other than LEFT or RIGHT is centred horizontally.
                x = (windowSize.width - realWidthScaled) / 2;
            }

            rect = new Rect(x, y, x + realWidthScaled, y + realHeightScaled);
        }

        return rect;
    }


    /**
	 * Calculates the source rect that should be used to draw the cropbox of the overlay in the visible viewport.
	 *
	 * Why would you use/need this?
     * Does the crop box of the overlay fit exactly within the viewport? Or does some of the overlay lie outside
     * the viewport above/below or to the left/right?
	 *
	 * @param windowSize The size of the available drawing area.
	 * @param cropBoxSize The size of the pdf asset crop box.
	 * @param cropBoxRect The actual rectangle of the crop box. Use this to specify the exact visible area of the
	 *                    overlay if you have shifted it.
	 * @param scalingBehavior The type of scaling to perform to the overlay.
     * @param defaultIsomorphicScalingFactor The scaling factor applied to the crop box size.
     * @param verticalJustification The vertical justification of the overlay.
     * @param horizontalJustification The horizontal justification of the overlay.
     *
	 * @return The rectangle to be the source rect of the overlay to be drawn.
	 */
	public static Rect calculateOverlaySrcRectClippedToViewport( Dimension windowSize, Dimension cropBoxSize, Rect cropBoxRect, ScalingBehavior scalingBehavior, double defaultIsomorphicScalingFactor, VerticalJustification verticalJustification, HorizontalJustification horizontalJustification )
	{
		// The source size uses the passed factor directly, whatever the scaling behaviour.
		int scaledCropBoxWidth = (int)Math.round(cropBoxSize.width * defaultIsomorphicScalingFactor);
		int scaledCropBoxHeight = (int)Math.round(cropBoxSize.height * defaultIsomorphicScalingFactor);

		Rect rect = new Rect( 0, 0, scaledCropBoxWidth, scaledCropBoxHeight );

		Point p = calculateOverlayOffset(windowSize, cropBoxSize, scalingBehavior, defaultIsomorphicScalingFactor, verticalJustification, horizontalJustification );

		// Moves the rect to the overlay's position in the window so it can be clipped against the
		// visible crop box rect.
		if ( p != null )
		{
			rect.offset( p.x, p.y );
		}

		// A null or empty crop box rect leaves the rect unclipped. intersect also leaves it
		// unchanged when the two do not overlap.
		if ( cropBoxRect != null && !cropBoxRect.isEmpty() )
		{
			rect.intersect( cropBoxRect );
		}

		if ( p != null )
		{
			int offsetX = 0;

			// Converts back to overlay-relative coordinates. For example, an offset x of 100 with
			// a clipped left edge at 130 gives a source left of 30.
			if ( rect.left >= p.x )
			{
				offsetX = rect.left - p.x;
			}
			else
			{
				offsetX = rect.left;
			}

			int offsetY = 0;

			if ( rect.top >= p.y )
			{
				offsetY = rect.top - p.y;
			}
			else
			{
				offsetY = rect.top;
			}

			// The size is kept and only the origin moves.
			rect.set( offsetX, offsetY, offsetX + rect.width(), offsetY + rect.height() );
		}

		return rect;
	}

	/**
	 * Returns the scaling factor at which the anchor overlay needs to be drawn so that its larger side matches
	 * the maximum size for bitmaps.
	 *
	 * @param asset The pdf asset.
	 * @return The scaling factor at which the anchor overlay needs to be drawn, or 1 if there is no asset size.
	 */
	public static float calculateMaxAnchorScalingFactor(PdfAsset asset) {
		// This is the scale that makes the longer side equal MAX_BITMAP_SIZE, so an asset whose
		// longer side is half the limit gives 2.0. A null asset or null size gives 1.
		float scalingFactor = 1f;

		if (asset != null && !asset.size.isNull()) {
			int largerDim = Math.max(asset.size.width, asset.size.height);

			scalingFactor = (float) BitmapFactory.MAX_BITMAP_SIZE / (float) largerDim;
		}

		return scalingFactor;
	}
}
