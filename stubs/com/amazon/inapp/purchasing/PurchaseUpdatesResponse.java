/*
 * Stand-in for the Amazon in-app purchasing SDK (version 1, package com.amazon.inapp.purchasing),
 * which is not to be had here. Only the members the app calls. There is no store behind it: see
 * PurchasingManager for how it answers.
 */
package com.amazon.inapp.purchasing;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One page of the user's receipts. isMore tells whether another page follows from getOffset.
 */
public final class PurchaseUpdatesResponse {
	private final String _requestId;
	private final String _userId;
	private final PurchaseUpdatesRequestStatus _status;
	private final Set<Receipt> _receipts;
	private final Offset _offset;
	private final boolean _isMore;

	PurchaseUpdatesResponse(String requestId, String userId, PurchaseUpdatesRequestStatus status, Collection<Receipt> receipts,
			Offset offset, boolean isMore) {
		_requestId = requestId;
		_userId = userId;
		_status = status;
		_receipts = new LinkedHashSet<Receipt>(receipts);
		_offset = offset;
		_isMore = isMore;
	}

	public String getRequestId() {
		return _requestId;
	}

	public String getUserId() {
		return _userId;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return _status;
	}

	public Set<Receipt> getReceipts() {
		return _receipts;
	}

	public Offset getOffset() {
		return _offset;
	}

	public boolean isMore() {
		return _isMore;
	}

	public enum PurchaseUpdatesRequestStatus {
		SUCCESSFUL,
		FAILED
	}
}
