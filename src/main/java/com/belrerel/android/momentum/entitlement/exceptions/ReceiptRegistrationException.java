/*
 * Marks failures when registering a purchase receipt, adding alert texts for an invalid purchase
 * and a publication configuration error on top of EntitlementException.
 */
package com.belrerel.android.momentum.entitlement.exceptions;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.ViewerExceptionCode;

public class ReceiptRegistrationException extends EntitlementException {
	
	private static final long serialVersionUID = 1L;
		
	public ReceiptRegistrationException(ViewerExceptionCode code, String message) {
		super(code, message);
	}

	public ReceiptRegistrationException(ViewerExceptionCode code, String message, boolean isRecoverable) {
		super(code, message, isRecoverable);
	}

	@Override
	public String getUserFacingErrorMessage()  {
		ViewerExceptionCode errorCode = getErrorCode();

		// Codes not listed fall back to the parent, so INVALID_CREDENTIALS still gets its text and
		// all others get null; a null code throws NullPointerException at this switch.
		switch (errorCode) {
		case INVALID_PURCHASE:	
			return MainApplication.getResourceString(R.string.alert_invalid_purchase_message);
		case PUBLICATION_CONFIGURATION:
			return MainApplication.getResourceString(R.string.ex_publication_configuration_error);
		default:
			return super.getUserFacingErrorMessage();
		}

	}
}
