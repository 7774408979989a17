/*
 * Stand-in for the Amazon in-app purchasing SDK (version 1, package com.amazon.inapp.purchasing),
 * which is not to be had here. Only the members the app calls. There is no store behind it: see
 * PurchasingManager for how it answers.
 */
package com.amazon.inapp.purchasing;

import java.util.Map;

/**
 * The catalogue entries, by sku, of the skus asked for that the store has.
 */
public final class ItemDataResponse {
	private final String _requestId;
	private final ItemDataRequestStatus _status;
	private final Map<String, Item> _itemData;

	ItemDataResponse(String requestId, ItemDataRequestStatus status, Map<String, Item> itemData) {
		_requestId = requestId;
		_status = status;
		_itemData = itemData;
	}

	public String getRequestId() {
		return _requestId;
	}

	public ItemDataRequestStatus getItemDataRequestStatus() {
		return _status;
	}

	public Map<String, Item> getItemData() {
		return _itemData;
	}

	public enum ItemDataRequestStatus {
		SUCCESSFUL,
		FAILED
	}
}
