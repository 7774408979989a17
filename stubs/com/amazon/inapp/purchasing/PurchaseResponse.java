/*
 * Stand-in for the Amazon in-app purchasing SDK (version 1, package com.amazon.inapp.purchasing),
 * which is not to be had here. Only the members the app calls. There is no store behind it: see
 * PurchasingManager for how it answers.
 */
package com.amazon.inapp.purchasing;

/**
 * The answer to a purchase request. The receipt is set only when the purchase succeeded.
 */
public final class PurchaseResponse {
	private final String _requestId;
	private final String _userId;
	private final PurchaseRequestStatus _status;
	private final Receipt _receipt;

	PurchaseResponse(String requestId, String userId, PurchaseRequestStatus status, Receipt receipt) {
		_requestId = requestId;
		_userId = userId;
		_status = status;
		_receipt = receipt;
	}

	public String getRequestId() {
		return _requestId;
	}

	public String getUserId() {
		return _userId;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return _status;
	}

	public Receipt getReceipt() {
		return _receipt;
	}

	public enum PurchaseRequestStatus {
		SUCCESSFUL,
		FAILED,
		INVALID_SKU,
		ALREADY_ENTITLED
	}
}
