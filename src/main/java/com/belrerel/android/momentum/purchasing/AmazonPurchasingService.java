/*
 * Adapts the blocking AmazonPurchasingManager to the PurchasingService interface. Each call waits
 * on the manager for the store's answer and turns it into the app's own PurchaseResponse, Receipt
 * or Product values. Receipts are gathered page by page through the store's offsets. The store's
 * screens report back through the manager's observer rather than through activity results.
 */
package com.belrerel.android.momentum.purchasing;

import android.content.Intent;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Buys through the Amazon store. The store shows its own screens and answers through the manager's
 * observer, so activity results are not its concern.
 */
public class AmazonPurchasingService implements PurchasingService {
  private final AmazonPurchasingManager _manager;

  public AmazonPurchasingService(AmazonPurchasingManager manager) {
    _manager = manager;
  }

  @Override
  public PurchaseResponse purchase(PurchasingActivity activity, String sku, String payload) throws InterruptedException {
    // Blocks in the manager until the observer delivers the answer that carries this request's id.
    com.amazon.inapp.purchasing.PurchaseResponse response = _manager.purchase(sku);
    DpsLog.d(DpsLogCategory.PURCHASING, "The store answered %s to the purchase of %s", response.getPurchaseRequestStatus(), sku);

    // SUCCESSFUL becomes OK with a receipt tagged with the store's user id, ALREADY_ENTITLED
    // becomes ITEM_ALREADY_OWNED and INVALID_SKU becomes ITEM_UNAVAILABLE. Any other status
    // becomes ERROR with no receipt.
    switch (response.getPurchaseRequestStatus()) {
      case SUCCESSFUL:
        return new PurchaseResponse(Response.OK, new Receipt(response.getReceipt(), response.getUserId()));
      case ALREADY_ENTITLED:
        return new PurchaseResponse(Response.ITEM_ALREADY_OWNED, null);
      case INVALID_SKU:
        return new PurchaseResponse(Response.ITEM_UNAVAILABLE, null);
      default:
        return new PurchaseResponse(Response.ERROR, null);
    }
  }

  @Override
  public List<Receipt> getReceipts() throws InterruptedException {
    List<Receipt> receipts = new ArrayList<Receipt>();
    // Paging starts at BEGINNING, and each answer supplies the offset of the next page. If any
    // page fails, the receipts already gathered are dropped and null is returned.
    Offset offset = Offset.BEGINNING;
    PurchaseUpdatesResponse response;
    do {
      response = _manager.getPurchaseUpdates(offset);
      if (response.getPurchaseUpdatesRequestStatus() != PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
        DpsLog.w(DpsLogCategory.PURCHASING, "The store answered %s when asked for purchases", response.getPurchaseUpdatesRequestStatus());
        return null;
      }
      for (com.amazon.inapp.purchasing.Receipt receipt : response.getReceipts()) {
        receipts.add(new Receipt(receipt, response.getUserId()));
      }
      offset = response.getOffset();
    } while (response.isMore());

    return receipts;
  }

  @Override
  public List<Product> getProducts(ArrayList<String> skus) throws InterruptedException {
    ItemDataResponse response = _manager.getItemData(new HashSet<String>(skus));
    // Only FAILED is treated as failure, so any other status still uses the item data returned.
    if (response.getItemDataRequestStatus() == ItemDataResponse.ItemDataRequestStatus.FAILED) {
      DpsLog.w(DpsLogCategory.PURCHASING, "The store failed to give products %s", skus);
      return null;
    }

    List<Product> products = new ArrayList<Product>();
    // Yields one Product per item the store returned. SKUs it did not know are absent, and the
    // order follows the store's map rather than skus.
    for (Item item : response.getItemData().values()) {
      products.add(new Product(item.getPrice(), item.getDescription()));
    }
    return products;
  }

  @Override
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning false lets PurchasingActivity pass every result on to its superclass.
    return false;
  }
}
