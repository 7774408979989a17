/*
 * Stand-in for the Play Store's in-app billing service (billing API version 3, the service the app
 * would bind to with com.android.vending.billing.InAppBillingService.BIND). There is no store
 * here, so it answers as for a user who has paid for nothing: no purchases, and every purchase is
 * refused with BILLING_UNAVAILABLE. Its catalogue offers every sku asked about at PRICE.
 *
 * Only test code may set paid. A purchase is then recorded and answered ITEM_ALREADY_OWNED, and
 * getPurchases lists the recorded purchases (with an empty signature).
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService {
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	/** The price of every sku in the stand-in's catalogue. */
	public static final String PRICE = "$0.99";

	/** False: the user has paid for nothing. Set only by tests. */
	public static volatile boolean paid = false;

	/** Purchase data (JSON) by sku, recorded while paid. */
	private static final Map<String, String> _purchases = new LinkedHashMap<String, String>();

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		// Every sku asked about is on sale at PRICE, so the library can offer a paid folio.
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			try {
				details.add(new JSONObject().put("productId", sku).put("type", type).put("price", PRICE).put("description", sku).toString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle result = new Bundle();
		if (!paid) {
			result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
			return result;
		}

		JSONObject purchase = new JSONObject();
		try {
			purchase.put("orderId", UUID.randomUUID().toString());
			purchase.put("packageName", packageName);
			purchase.put("productId", sku);
			purchase.put("purchaseTime", System.currentTimeMillis());
			purchase.put("purchaseState", 0);
			purchase.put("developerPayload", developerPayload);
			purchase.put("purchaseToken", UUID.randomUUID().toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		synchronized (_purchases) {
			_purchases.put(sku, purchase.toString());
		}
		result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
		return result;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		if (paid) {
			synchronized (_purchases) {
				for (String purchase : _purchases.values()) {
					data.add(purchase);
					signatures.add("");
				}
			}
		}

		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}
}
