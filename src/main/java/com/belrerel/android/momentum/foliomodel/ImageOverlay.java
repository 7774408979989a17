/*
 * Describes an image overlay: an asset and a PDF thumbnail per orientation, plus how the image is
 * scaled and justified within its bounds.
 */
package com.belrerel.android.momentum.foliomodel;

import android.graphics.Color;

public class ImageOverlay extends Overlay 
{
	public Asset portraitAsset;
	public Asset landscapeAsset;
	public Asset portraitPdfThumbnail;
	public Asset landscapePdfThumbnail;
	/**
	 * Defaults are a transparent background, no scaling, centering both ways, and a white
	 * background for PDF content.
	 */
	public int backgroundColor = Color.TRANSPARENT;
	public ScalingBehavior scalingBehavior = ScalingBehavior.NONE;
	public VerticalJustification verticalJustification = VerticalJustification.CENTER;
	public HorizontalJustification horizontalJustification = HorizontalJustification.CENTER;
	public int pdfBackgroundColor=Color.WHITE;

	public ImageOverlay(String id) 
	{
		super(id);
	}
}
