/*
 * Marks failures while retrieving entitlements; its constructors forward to EntitlementException,
 * so it inherits the same user-facing message, which is set only for invalid credentials.
 */
package com.belrerel.android.momentum.entitlement.exceptions;

import com.belrerel.android.momentum.ViewerExceptionCode;

public class EntitlementsRetrievalException extends EntitlementException {
	
	private static final long serialVersionUID = 1L;
	
	public EntitlementsRetrievalException(ViewerExceptionCode code, String message, Throwable cause) {
		super(code, message, cause);
	}

	public EntitlementsRetrievalException(ViewerExceptionCode code, String message) {
		super(code, message);
	}

	public EntitlementsRetrievalException(ViewerExceptionCode code, String message, boolean isRecoverable) {
		super(code, message, isRecoverable);
	}
}
