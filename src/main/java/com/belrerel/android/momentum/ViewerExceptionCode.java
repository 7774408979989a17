package com.belrerel.android.momentum;

/** Defines the codes for the viewer exception framework. */
public enum ViewerExceptionCode {
	
	//HTTP/Transport Errors
	NETWORK_UNAVAILABLE (1000),
	
	//Business Service Errors
	UNKNOWN_ERROR (1200),
	INVALID_TICKET (1210),
	/**
	 * Category blocks start 200 apart and codes step by 10 within a block. This block runs on to
	 * 1490, past the next multiple of 200.
	 */
	INVALID_ARGUMENTS (1400),
	NOT_FOUND (1410),
	SERVICE_UNAVAILABLE (1420),
	UNAUTHORIZED (1430),
	INVALID_PURCHASE (1440),
	INVALID_BROKER (1450),
	STORE_DOWN (1460),
	PUBLICATION_CONFIGURATION (1470),
	VERIFICATION_FAILED (1480),
	INVALID_CREDENTIALS (1490),
	
	//API Errors
	BAD_RESPONSE (1600),
	UNEXPECTED_CONTENT_TYPE (1610),
	
	//Server Errors
	INTERNAL_SERVER_ERROR (1800),
	PARSE_ERROR (1810),
	
	//IOperation Errors
	DOUBLE_COMPLETION (2000),
	INVALID_OPERATION_STATE (2010),
	
	//Download Errors
	APP_VERSION_NOT_SUPPORTED (2200),
	DOWNLOAD_COMPLETE_NOT_ACCEPTED (2210),
	DOWNLOAD_VERIFICATION_FAILED (2220),
	ENTITLEMENT_VERIFICATION_FAILED (2230),
	NOT_ENOUGH_SPACE_TO_DOWNLOAD (2240),
	SD_FILESYSTEM_ERROR (2250),
	EXTERNAL_STORAGE_ERROR (2260),
	FOLIO_FORMAT_VERSION_NOT_SUPPORTED (2270),
	DOWNLOAD_ARTICLE_ASSETS_FAILED (2280),
	
	//Purchase/Subscribe Errors
	NO_FREE_DISK_SPACE (2400),
	FULFILLMENT_ERROR (2410),
	ENTITLEMENT_ERROR (2420),
	
	//Archive Errors
	INTERNAL_FILESYSTEM_EXCEPTION (2600),
	EXTRACTION_EXCEPTION (2610),
	INVALID_MD5 (2620),
	
	/**
	 * Nothing enforces that codes are unique, so a new entry must pick an unused value.
	 */
	PURCHASING_EXCEPTION (2800);
	
	/** The integer value for the code */
	private final int _code;

	/** Constructor. */
	ViewerExceptionCode(final int code) {
		_code = code;
	}

	/** Gets the numeric value of the enumeration */
	public int getCode() {
		// Returns the number, for example 1000 for NETWORK_UNAVAILABLE. Exception messages show
		// the name instead.
		return _code;
	}
}
