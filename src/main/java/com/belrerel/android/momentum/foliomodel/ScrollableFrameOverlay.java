/*
 * Describes a scrollable frame holding child overlays per orientation, with scroll direction
 * flags, indicators and an optional scrollable area per orientation.
 */
package com.belrerel.android.momentum.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class ScrollableFrameOverlay extends BindableOverlay
{
	public boolean showScrollIndicators = true;
	public boolean allowVerticalScroll = false;
	public boolean allowHorizontalScroll = false;
	public Rect portraitScrollableBounds = null;
	public Rect landscapeScrollableBounds = null;

	public final List<Overlay> portraitChildren;
	public final List<Overlay> landscapeChildren;
	/**
	 * The three-dimensional chunk grids are left null here and stay so until assigned elsewhere.
	 */
	public Overlay[][][] portraitOverlayChunkGrid;
	public Overlay[][][] landscapeOverlayChunkGrid;
	
	public ScrollableFrameOverlay(String id)
	{
		super(id);

		portraitChildren = new ArrayList<Overlay>();
		landscapeChildren = new ArrayList<Overlay>();
	}
}
