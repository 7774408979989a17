/*
 * Purchasing failure that is always coded PURCHASING_EXCEPTION and may carry a string resource id
 * for an alert dialog; 0 means none was given.
 */
package com.belrerel.android.momentum.library.operation.exceptions;

import com.belrerel.android.momentum.ViewerException;
import com.belrerel.android.momentum.ViewerExceptionCode;

public class PurchasingException extends ViewerException {

	private static final long serialVersionUID = 1L;
	private final int _alertMessageId;

	public PurchasingException(String innerException) {
		this(innerException, 0);
	}

	public PurchasingException(String innerException, int alertDialogResourceId) {
		// A null message is replaced by a fixed default, which is what happens when Subscribe
		// passes only a resource id.
		super(ViewerExceptionCode.PURCHASING_EXCEPTION, innerException != null ? innerException : "Unknown purchasing exception");
		this._alertMessageId = alertDialogResourceId;
	}
	
	public int getAlertMessageId() {
		return this._alertMessageId;
	}
}
