/*
 * Reports entitlement failures with a ViewerExceptionCode, passing every constructor straight to
 * ViewerException, and maps the one code it knows to a localized alert text for the user.
 */
package com.belrerel.android.momentum.entitlement.exceptions;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.ViewerException;
import com.belrerel.android.momentum.ViewerExceptionCode;

public class EntitlementException extends ViewerException {
	
	private static final long serialVersionUID = 1L;
	
	public EntitlementException(ViewerExceptionCode code, String message, Throwable cause) {
		super(code, message, cause);
	}
	
	public EntitlementException(ViewerExceptionCode code, String message, Throwable cause, boolean isRecoverable) {
		super(code, message, cause, isRecoverable);
	}	

	public EntitlementException(ViewerExceptionCode code, String message) {
		super(code, message);
	}

	public EntitlementException(ViewerExceptionCode code, String message, boolean isRecoverable) {
		super(code, message, isRecoverable);
	}

	@Override
	public String getUserFacingErrorMessage() {
		ViewerExceptionCode errorCode = getErrorCode();

		// Compared with ==, so a null code simply falls through; the text is looked up from the
		// app's resources on each call.
		if (errorCode == ViewerExceptionCode.INVALID_CREDENTIALS) {
			return MainApplication.getResourceString(R.string.alert_invalid_credentials_message);
		}
		// Any other code gets no user-facing text here, so callers must handle a null result.
		return null;
	}
}
