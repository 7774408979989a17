/*
 * Describes a pannable image: an asset and an initial viewport per orientation, plus an anchor
 * point.
 */
package com.belrerel.android.momentum.foliomodel;

import android.graphics.PointF;
import android.graphics.Rect;

public class ImagePanOverlay extends Overlay 
{
	public	Asset	portraitAsset;
	public	Asset	landscapeAsset;
	public	Rect	portraitInitialViewport;
	public	Rect	landscapeInitialViewport;
	/**
	 * Created per instance, so overlays never share one mutable point.
	 */
	public	PointF	anchorPoint = new PointF(0.5F, 0.5F);
	
	public ImagePanOverlay (String id) 
	{		
		super(id);
	}
}
