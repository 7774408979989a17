/*
 * Stand-in for the Amazon in-app purchasing SDK (version 1, package com.amazon.inapp.purchasing),
 * which is not to be had here. Only the members the app calls. There is no store behind it: see
 * PurchasingManager for how it answers.
 */
package com.amazon.inapp.purchasing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Takes requests and answers them through the registered observer, at once and on the calling
 * thread; each request returns its request id. It answers as for a user who has paid for nothing:
 * every purchase FAILED and no receipts. Its catalogue offers every sku asked about at PRICE.
 *
 * Only test code may set paid. A purchase then succeeds with an ENTITLED receipt, which is
 * recorded, and purchase updates list the recorded receipts.
 */
public final class PurchasingManager {
	/** The price of every sku in the stand-in's catalogue. */
	public static final String PRICE = "$0.99";

	/** False: the user has paid for nothing. Set only by tests. */
	public static volatile boolean paid = false;

	static final String USER_ID = "stand-in-user";

	private static PurchasingObserver _observer;

	/** Receipts by sku, recorded while paid. */
	private static final Map<String, Receipt> _receipts = new LinkedHashMap<String, Receipt>();

	private PurchasingManager() {
	}

	public static synchronized void registerObserver(PurchasingObserver observer) {
		_observer = observer;
	}

	public static String initiatePurchaseRequest(String sku) {
		String requestId = UUID.randomUUID().toString();
		PurchaseResponse response;
		if (paid) {
			Receipt receipt = new Receipt(sku, Item.ItemType.ENTITLED, UUID.randomUUID().toString(), null);
			synchronized (_receipts) {
				_receipts.put(sku, receipt);
			}
			response = new PurchaseResponse(requestId, USER_ID, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, receipt);
		} else {
			response = new PurchaseResponse(requestId, USER_ID, PurchaseResponse.PurchaseRequestStatus.FAILED, null);
		}
		getObserver().onPurchaseResponse(response);
		return requestId;
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		String requestId = UUID.randomUUID().toString();
		ArrayList<Receipt> receipts = new ArrayList<Receipt>();
		if (paid) {
			synchronized (_receipts) {
				receipts.addAll(_receipts.values());
			}
		}
		getObserver().onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, USER_ID,
				PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts, Offset.BEGINNING, false));
		return requestId;
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		String requestId = UUID.randomUUID().toString();
		// Every sku asked for is on sale at PRICE.
		Map<String, Item> itemData = new HashMap<String, Item>();
		for (String sku : skus) {
			itemData.put(sku, new Item(PRICE, sku));
		}
		getObserver().onItemDataResponse(new ItemDataResponse(requestId, ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL,
				Collections.unmodifiableMap(itemData)));
		return requestId;
	}

	private static synchronized PurchasingObserver getObserver() {
		return _observer;
	}
}
