/*
 * Stand-in for the Amazon in-app purchasing SDK (version 1, package com.amazon.inapp.purchasing),
 * which is not to be had here. Only the members the app calls. There is no store behind it: see
 * PurchasingManager for how it answers.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * An observer that ignores every answer; subclasses override the ones they wait for.
 */
public abstract class BasePurchasingObserver implements PurchasingObserver {
	/** The SDK's observer needs the app's context; the stand-in has no use for it. */
	public BasePurchasingObserver(Context context) {
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
	}

	@Override
	public void onItemDataResponse(ItemDataResponse itemDataResponse) {
	}
}
