/*
 * Stand-in for the Amazon in-app purchasing SDK (version 1, package com.amazon.inapp.purchasing),
 * which is not to be had here. Only the members the app calls. There is no store behind it: see
 * PurchasingManager for how it answers.
 */
package com.amazon.inapp.purchasing;

/**
 * Receives the answers to the requests made through PurchasingManager.
 */
public interface PurchasingObserver {
	void onPurchaseResponse(PurchaseResponse purchaseResponse);

	void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse);

	void onItemDataResponse(ItemDataResponse itemDataResponse);
}
