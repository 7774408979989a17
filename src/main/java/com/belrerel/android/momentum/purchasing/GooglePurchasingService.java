/*
 * Drives Google Play billing through InAppBillingService and maps its numeric response codes to
 * the app's Response values. A purchase asks the store for a buy intent and launches it on the UI
 * thread. The calling thread then waits on a latch until handleActivityResult, or a failed launch,
 * hands a response over through finishPurchase. _purchaseLock lets only one purchase use the
 * shared latch and response fields at a time. Receipts are read page by page by continuation
 * token, products are parsed from JSON details, and store failures are reported through
 * logPurchaseError.
 */
package com.belrerel.android.momentum.purchasing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;
import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.logging.LoggingService;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buys through Google Play's in-app billing (API version 3). A purchase the store accepts opens
 * the store's purchase screen over the activity; its result comes back through
 * {@link #handleActivityResult}, which the blocked purchase call waits for. Store failures are
 * sent to the logging service.
 */
public class GooglePurchasingService implements PurchasingService {
  private static final int API_VERSION = 3;
  private static final String ITEM_TYPE_INAPP = "inapp";
  /**
   * handleActivityResult claims only results that carry this code; any other code is left for the
   * activity.
   */
  private static final int PURCHASE_REQUEST_CODE = 1001;

  // Response codes of the billing API.
  private static final int BILLING_RESPONSE_RESULT_OK = 0;
  /**
   * Only these codes get their own Response in toResponse; every other nonzero code becomes ERROR.
   */
  private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
  private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
  private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
  private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

  private final LoggingService _loggingService;
  private final InAppBillingService _billingService;
  private final String _packageName;

  /** Lets one purchase at a time wait for the store's screen. */
  private final Object _purchaseLock = new Object();
  /**
   * The latch of the purchase now waiting, or null when none waits. It is volatile because the
   * purchasing thread writes it and the UI thread reads it.
   */
  private volatile CountDownLatch _purchaseDone = null;
  private volatile PurchaseResponse _purchaseResponse = null;

  public GooglePurchasingService(LoggingService loggingService) {
    _loggingService = loggingService;
    _billingService = new InAppBillingService();
    _packageName = MainApplication.getAppContext().getPackageName();
  }

  @Override
  public PurchaseResponse purchase(final PurchasingActivity activity, String sku, String payload) throws InterruptedException {
    // Holding the lock for the whole wait keeps a second purchase from replacing the latch and
    // response of one still waiting.
    synchronized (_purchaseLock) {
      Bundle buyIntentBundle = _billingService.getBuyIntent(API_VERSION, _packageName, sku, ITEM_TYPE_INAPP, payload);
      // With a nonzero code no screen is opened and the code is answered directly. For example, 7
      // returns ITEM_ALREADY_OWNED at once.
      int responseCode = getResponseCode(buyIntentBundle);
      if (responseCode != BILLING_RESPONSE_RESULT_OK) {
        DpsLog.w(DpsLogCategory.PURCHASING, "The store answered %d to the purchase of %s", responseCode, sku);
        logPurchaseError(responseCode, LoggingService.ClientEventUnderlyingReason.CANNOT_OPEN_PURCHASE_DIALOG);
        return new PurchaseResponse(toResponse(responseCode), null);
      }

      final PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
      CountDownLatch purchaseDone = new CountDownLatch(1);
      // The old answer is cleared before the new latch is published, so an earlier purchase's
      // response cannot be returned for this one.
      _purchaseResponse = null;
      _purchaseDone = purchaseDone;

      // The screen is started on the UI thread while this thread waits below. If purchase itself
      // ran on the UI thread, this runnable would never run and the await would never end.
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
          } catch (IntentSender.SendIntentException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Unable to open the store's purchase screen");
            logPurchaseError(BILLING_RESPONSE_RESULT_ERROR, LoggingService.ClientEventUnderlyingReason.CANNOT_OPEN_PURCHASE_DIALOG);
            // No activity result will come after a failed launch, so the latch is released here
            // with ERROR.
            finishPurchase(new PurchaseResponse(Response.ERROR, null));
          }
        }
      });

      try {
        // The await has no timeout. If it is interrupted, the InterruptedException propagates
        // after the finally block runs.
        purchaseDone.await();
      } finally {
        // Clearing the latch means a result that arrives after the wait ended finds no waiter and
        // only stores its response.
        _purchaseDone = null;
      }
      return _purchaseResponse;
    }
  }

  @Override
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != PURCHASE_REQUEST_CODE) {
      return false;
    }

    // A missing intent counts as code 6. A missing RESPONSE_CODE extra counts as OK, through
    // getResponseCode.
    int responseCode = data == null ? BILLING_RESPONSE_RESULT_ERROR : getResponseCode(data.getExtras());
    PurchaseResponse response;
    // The purchase counts only when both the activity result and the billing code say OK.
    if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
      String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
      String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
      Receipt receipt = null;
      if (purchaseData != null) {
        try {
          receipt = new Receipt(purchaseData, signature);
        } catch (JSONException e) {
          DpsLog.e(DpsLogCategory.PURCHASING, e, "Unreadable purchase data: %s", purchaseData);
        }
      }
      // Purchase data that is absent or unreadable yields ERROR, logged as MISSING_PURCHASE_INFO.
      if (receipt != null) {
        response = new PurchaseResponse(Response.OK, receipt);
      } else {
        logPurchaseError(responseCode, LoggingService.ClientEventUnderlyingReason.MISSING_PURCHASE_INFO);
        response = new PurchaseResponse(Response.ERROR, null);
      }
    } else {
      // A cancelled screen carries OK with a cancelled result and counts as an error.
      DpsLog.i(DpsLogCategory.PURCHASING, "Purchase screen ended with result %d, response %d", resultCode, responseCode);
      logPurchaseError(responseCode, LoggingService.ClientEventUnderlyingReason.PURCHASE_FAILED);
      // Code 0 can reach this branch only with a non-OK activity result, so it maps to ERROR
      // rather than OK. Other codes map as usual, e.g. 4 becomes ITEM_UNAVAILABLE.
      response = new PurchaseResponse(responseCode == BILLING_RESPONSE_RESULT_OK ? Response.ERROR : toResponse(responseCode), null);
    }

    finishPurchase(response);
    // Returning true stops PurchasingActivity from passing the result to its superclass.
    return true;
  }

  @Override
  public List<Receipt> getReceipts() {
    List<Receipt> receipts = new ArrayList<Receipt>();
    // A null token asks for the first page. Each page's INAPP_CONTINUATION_TOKEN asks for the
    // next, until the token is null or empty.
    String continuationToken = null;
    do {
      Bundle purchases = _billingService.getPurchases(API_VERSION, _packageName, ITEM_TYPE_INAPP, continuationToken);
      int responseCode = getResponseCode(purchases);
      if (responseCode != BILLING_RESPONSE_RESULT_OK) {
        DpsLog.w(DpsLogCategory.PURCHASING, "The store answered %d when asked for purchases", responseCode);
        logPurchaseError(responseCode, LoggingService.ClientEventUnderlyingReason.CANNOT_CONTACT_STORE);
        // A failure on any page discards the pages already read and returns null.
        return null;
      }

      ArrayList<String> purchaseDataList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
      ArrayList<String> signatureList = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
      // The data and signature lists are matched by index. An entry rejected by Receipt with
      // either exception below is logged and skipped, and the rest are kept.
      for (int i = 0; i < purchaseDataList.size(); i++) {
        try {
          receipts.add(new Receipt(purchaseDataList.get(i), signatureList.get(i)));
        } catch (JSONException e) {
          DpsLog.e(DpsLogCategory.PURCHASING, e, "Skipping unreadable purchase data: %s", purchaseDataList.get(i));
        } catch (IllegalArgumentException e) {
          DpsLog.e(DpsLogCategory.PURCHASING, e, "Skipping purchase data with an unknown state: %s", purchaseDataList.get(i));
        }
      }
      continuationToken = purchases.getString("INAPP_CONTINUATION_TOKEN");
    } while (!Strings.isNullOrEmpty(continuationToken));

    return receipts;
  }

  @Override
  public List<Product> getProducts(ArrayList<String> skus) {
    Bundle query = new Bundle();
    query.putStringArrayList("ITEM_ID_LIST", skus);
    Bundle skuDetails = _billingService.getSkuDetails(API_VERSION, _packageName, ITEM_TYPE_INAPP, query);
    int responseCode = getResponseCode(skuDetails);
    if (responseCode != BILLING_RESPONSE_RESULT_OK) {
      DpsLog.w(DpsLogCategory.PURCHASING, "The store answered %d when asked for products %s", responseCode, skus);
      logPurchaseError(responseCode, LoggingService.ClientEventUnderlyingReason.CANNOT_CONTACT_STORE);
      return null;
    }

    List<Product> products = new ArrayList<Product>();
    // Each entry is a JSON string. optString gives "" for a missing price or description, and an
    // unreadable entry is skipped.
    for (String details : skuDetails.getStringArrayList("DETAILS_LIST")) {
      try {
        JSONObject product = new JSONObject(details);
        products.add(new Product(product.optString("price"), product.optString("description")));
      } catch (JSONException e) {
        DpsLog.e(DpsLogCategory.PURCHASING, e, "Skipping unreadable product details: %s", details);
      }
    }
    return products;
  }

  private void finishPurchase(PurchaseResponse response) {
    // The latch is read once into a local, so purchase's finally block clearing the field cannot
    // null it between the check and countDown.
    CountDownLatch purchaseDone = _purchaseDone;
    // The response is stored before countDown, so the waiter reads it only after it is set.
    _purchaseResponse = response;
    if (purchaseDone != null) {
      purchaseDone.countDown();
    }
  }

  /**
   * A missing code means OK, as the billing API sends it.
   */
  private static int getResponseCode(Bundle bundle) {
    // A null bundle counts as 6, which toResponse turns into ERROR.
    return bundle == null ? BILLING_RESPONSE_RESULT_ERROR : bundle.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
  }

  private static Response toResponse(int responseCode) {
    // Examples: 3 gives BILLING_UNAVAILABLE, and an unlisted code such as 5 gives ERROR.
    switch (responseCode) {
      case BILLING_RESPONSE_RESULT_OK:
        return Response.OK;
      case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
        return Response.BILLING_UNAVAILABLE;
      case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
        return Response.ITEM_UNAVAILABLE;
      case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
        return Response.ITEM_ALREADY_OWNED;
      default:
        return Response.ERROR;
    }
  }

  private void logPurchaseError(int responseCode, LoggingService.ClientEventUnderlyingReason reason) {
    // Sends one VIEWER_FOLIOPURCHASE_ERROR event with the billing code as text, e.g. "4", and the
    // reason it occurred.
    _loggingService.createLogBuilder()
        .setClientEvent(LoggingService.ClientEvent.VIEWER_FOLIOPURCHASE_ERROR)
        .setClientEventErrorType(LoggingService.ClientEventErrorType.FAILURE_RESPONSE)
        .setExternalErrorCode(String.valueOf(responseCode))
        .setClientEventUnderlyingReason(reason)
        .send();
  }
}
