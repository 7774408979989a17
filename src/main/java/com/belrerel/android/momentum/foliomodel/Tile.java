/*
 * Holds one tile of a folio: its index, content asset, bounds rectangle and two thumbnail assets,
 * all fixed at construction, plus an overlay list that starts empty for callers to fill.
 */
package com.belrerel.android.momentum.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Tile {
	
	public final int index;
	public final Asset content;
	public final Rect bounds; 
	public final Asset browseThumbnail;
	public final Asset scrubberThumbnail;

	public final List<Overlay> overlays = new ArrayList<Overlay>();

	public Tile(int index, Asset content, Rect bounds, Asset browseThumbnail, Asset scrubberThumbnail)
	{
		this.index = index;
		this.content = content;
		this.bounds = bounds;
		this.browseThumbnail = browseThumbnail;
		this.scrubberThumbnail = scrubberThumbnail;
	}
	
}
