/*
 * One overlay asset record; type defaults to RASTER, other fields start null or false.
 */
package com.belrerel.android.momentum.foliomodel.parser;

import com.belrerel.android.momentum.foliomodel.Dimension;

class OverlayAsset {
	public AssetType type = AssetType.RASTER;
	public String source;
	public String tag;
	public String id;
	public Dimension size;
	public boolean isLandscape;
}
