package com.belrerel.android.momentum.foliomodel.parser;

import android.net.Uri;

import com.belrerel.android.momentum.foliomodel.Dimension;

/**
 * Data about the actual content that corresponds to a single asset instance that is loaded via an
 * arbitrary visual presentation (content, thumbnail, scrubber etc)
 */
class AssetRendition {
	public Uri source;				/*Where is it*/
	public AssetType type;			/*What kind of content does it represent*/
	public Dimension size;			/*Size of intrinsic dimension of the content*/
	/**
	 * Both flags start false. source, type and size stay null until assigned, and nothing here
	 * checks them.
	 */
	public boolean includesOverlays = false; /*Whether the content includes baked overlays or not*/
	public boolean paginated = false;
}
