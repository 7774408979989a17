package com.belrerel.android.momentum.foliomodel.parser;

class ContentStackAsset {
	/**
	 * Any of the three may be null; nothing here requires all of them.
	 */
	public AssetRendition content;			/*The content that the asset represents*/
	public AssetRendition thumbnail;		/*The thumbnail representation of the asset*/
	public AssetRendition scrubber;			/*The scrubber representation of the asset*/
}
