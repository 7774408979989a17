package com.belrerel.android.momentum.purchasing;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.belrerel.android.momentum.MainApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Turns the Amazon store's requests, which are answered later through an observer, into calls that
 * block until their answer arrives. Answers are matched to requests by request id, so one may come
 * before the request call has returned. Call off the UI thread.
 */
public class AmazonPurchasingManager extends BasePurchasingObserver {

  /** Answers not yet taken, by request id. */
  private final Map<String, Object> _responses = new HashMap<String, Object>();

  public AmazonPurchasingManager() {
    super(MainApplication.getAppContext());
    PurchasingManager.registerObserver(this);
  }

  public PurchaseResponse purchase(String sku) throws InterruptedException {
    return (PurchaseResponse) waitForResponse(PurchasingManager.initiatePurchaseRequest(sku));
  }

  public PurchaseUpdatesResponse getPurchaseUpdates(Offset offset) throws InterruptedException {
    return (PurchaseUpdatesResponse) waitForResponse(PurchasingManager.initiatePurchaseUpdatesRequest(offset));
  }

  public ItemDataResponse getItemData(Set<String> skus) throws InterruptedException {
    return (ItemDataResponse) waitForResponse(PurchasingManager.initiateItemDataRequest(skus));
  }

  @Override
  public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
    putResponse(purchaseResponse.getRequestId(), purchaseResponse);
  }

  @Override
  public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
    putResponse(purchaseUpdatesResponse.getRequestId(), purchaseUpdatesResponse);
  }

  @Override
  public void onItemDataResponse(ItemDataResponse itemDataResponse) {
    putResponse(itemDataResponse.getRequestId(), itemDataResponse);
  }

  private synchronized void putResponse(String requestId, Object response) {
    _responses.put(requestId, response);
    notifyAll();
  }

  private synchronized Object waitForResponse(String requestId) throws InterruptedException {
    while (!_responses.containsKey(requestId)) {
      wait();
    }
    return _responses.remove(requestId);
  }
}
