package com.belrerel.android.momentum.foliomodel.parser;

import com.belrerel.android.momentum.utils.Version;

/**
 * Useful constants or globals 
 */
final class FolioXmlParserConstants {
	/**
	 * The target viewer version assumed when a folio doesn't specify one.
	 */
	static final Version DEFAULT_TARGET_VIEWER_VERSION = new Version(20, 0);
}
