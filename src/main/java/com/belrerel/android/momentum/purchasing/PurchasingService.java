package com.belrerel.android.momentum.purchasing;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * A store the app buys products from. Every call blocks until the store answers, so callers run
 * off the UI thread.
 */
public interface PurchasingService {

  /**
   * Buys sku. The store may show its own screens over activity, and their result comes back
   * through {@link #handleActivityResult}.
   */
  public PurchaseResponse purchase(PurchasingActivity activity, String sku, String payload) throws InterruptedException;

  /**
   * The receipts the store holds for this user, or null when the store could not be asked.
   */
  public List<Receipt> getReceipts() throws InterruptedException;

  /**
   * The products the store knows among skus, or null when the store could not be asked.
   */
  public List<Product> getProducts(ArrayList<String> skus) throws InterruptedException;

  /**
   * Takes the result of a store screen started by {@link #purchase}. Returns false when the result
   * is not the store's.
   */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data);

  /**
   * The store's answer to a purchase. receipt is set only for a purchase that went through, and a
   * caller may fill it in later from {@link PurchasingService#getReceipts()}.
   */
  public static class PurchaseResponse {
    public final Response response;
    public Receipt receipt;

    public PurchaseResponse(Response response, Receipt receipt) {
      this.response = response;
      this.receipt = receipt;
    }
  }

  public enum Response {
    OK,
    ERROR,
    ITEM_ALREADY_OWNED,
    ITEM_UNAVAILABLE,
    BILLING_UNAVAILABLE
  }
}
