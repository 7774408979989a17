package com.belrerel.android.momentum.foliomodel.parser;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;

/**
 * The exception thrown on folio parsing errors. Generally, it indicates invalid input to the parser
 * or system wide error
 */
public class FolioReaderException extends Exception {
	private static final long serialVersionUID = -857706129862830410L;

	public FolioReaderException(String message) {
		super(message);

		// Logging happens in the constructor, so every instance is logged even if it is never
		// thrown.
		DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, message);
	}

	public FolioReaderException(Throwable cause) {
		super(cause);
		
		DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, cause);
	}
}
