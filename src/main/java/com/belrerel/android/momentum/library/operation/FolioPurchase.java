/*
 * Buys a single folio through the store and records the user's entitlement to it. doWork tracks
 * the start and runs the purchase; for an already-owned item it looks up the matching store
 * receipt. It then registers the receipt with the entitlement service and marks the folio
 * entitled. Outcomes that deny entitlement raise PurchasingException, some after a native alert.
 * Other registration failures still mark the folio entitled with type UNSYNCED. setEntitled writes
 * the entitlement type into the folio and persists it.
 */
package com.belrerel.android.momentum.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.LibraryActivity;
import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.ViewerException;
import com.belrerel.android.momentum.analytics.PurchaseType;
import com.belrerel.android.momentum.analytics.TrackEventType;
import com.belrerel.android.momentum.analytics.TrackerService;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.entitlement.EntitlementService;
import com.belrerel.android.momentum.library.operation.exceptions.PurchasingException;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.vo.FolioDescriptor;
import com.belrerel.android.momentum.persistence.PersistenceManager;
import com.belrerel.android.momentum.purchasing.PurchasingActivity;
import com.belrerel.android.momentum.purchasing.PurchasingService;
import com.belrerel.android.momentum.purchasing.PurchasingServiceFactory;
import com.belrerel.android.momentum.purchasing.Receipt;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

public class FolioPurchase extends Operation<Void>
{
    /**
     * The activity is handed to the purchasing service and also hosts any alert dialog.
     */
    protected FolioPurchase(Folio folio, PurchasingActivity activity)
    {
        super(true);
        _folio = folio;
        _activity = activity;
    }

    @Override
    public void postConstruct()
    {
        // The owner is set only after base post-construction rather than in the constructor.
        super.postConstruct();
        setOwner(_folio);
    }

    @Override
    protected void doWork() throws Throwable
    {
        String productId = _folio.getProductId();

        _trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_START, PurchaseType.SINGLE, productId, _folio.getId(), _folio.getIssueId(), _folio.getPrice(), _folio.getPriceAmountMicros(), _folio.getPriceCurrencyCode());

        // A missing purchasing service, or a null response below, fails with a null-message
        // PurchasingException and no alert.
        if (_purchasingServiceFactory.getPurchasingService() == null)
        {
            throw new PurchasingException(null);
        }

        //this is the response whose receipt we'll use on successful purchase
        PurchasingService.PurchaseResponse purchaseResponse = _purchasingServiceFactory.getPurchasingService().purchase(_activity, productId, "");

        if (purchaseResponse == null)
        {
            throw new PurchasingException(null);
        }

        // Anything other than OK or ITEM_ALREADY_OWNED fails; only BILLING_UNAVAILABLE also shows
        // the user a message.
        if ((purchaseResponse.response != PurchasingService.Response.ITEM_ALREADY_OWNED) && (purchaseResponse.response != PurchasingService.Response.OK))
        {
            if (purchaseResponse.response == PurchasingService.Response.BILLING_UNAVAILABLE)
            {
                alert(MainApplication.getResourceString(R.string.purchase_billing_unavailable));
            }
            throw new PurchasingException("Response: " + purchaseResponse.response);
        }

        // Only a fresh purchase is tracked as complete; the OK path uses the receipt already in
        // the response.
        if (purchaseResponse.response == PurchasingService.Response.OK)
        {
            _trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_COMPLETE, PurchaseType.SINGLE, productId, _folio.getId(), _folio.getIssueId(), _folio.getPrice(), _folio.getPriceAmountMicros(), _folio.getPriceCurrencyCode());
        }
        else if (purchaseResponse.response == PurchasingService.Response.ITEM_ALREADY_OWNED)
        {
            // The user owns the item but the response carries no receipt yet.
            DpsLog.w(DpsLogCategory.PURCHASING, "Item already owned but no store receipt yet. Marking entitled and calling getReceipts()...");

            // Ask the store for its receipts to find the one for this product.
            List<Receipt> receipts = null;
            // An interruption is logged and leaves receipts null, which ends in the no-receipt
            // failure below.
            try
            {
                receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
            }
            catch (InterruptedException e)
            {
                DpsLog.e(DpsLogCategory.PURCHASING, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
            }

            // Use the first store receipt that matches this product.
            if (receipts != null)
            {
                for (Receipt receipt : receipts)
                {
                    if (productId.equals(receipt.productId))
                    {
                        // Storing the receipt in the response lets both paths register it the same
                        // way below.
                        purchaseResponse.receipt = receipt;
                        DpsLog.d(DpsLogCategory.PURCHASING, "Found receipt for %s after ITEM_ALREADY_OWNED response", productId);
                        break;
                    }
                }
            }
            if (purchaseResponse.receipt == null)
            {
                String errorMessage = MainApplication.getResourceString(R.string.purchase_no_receipt);
                DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found for %s", productId);
                alert(errorMessage);
                throw new PurchasingException("Response: " + purchaseResponse.response);
            }
        }

        // Registration errors split two ways. INVALID_PURCHASE, PUBLICATION_CONFIGURATION and
        // NOT_FOUND ViewerExceptions deny the purchase. Every other exception, ViewerException or
        // not, falls through and marks the folio entitled as UNSYNCED.
        try
        {
            _entitlementService.registerReceipt(_folio.getId(), purchaseResponse.receipt);
            setEntitled("receipt");
        }
        catch (Exception e)
        {
            if (e instanceof ViewerException)
            {
                ViewerException ex = (ViewerException) e;
                switch (ex.getErrorCode())
                {
                    // These two codes show the exception's own user-facing message, while
                    // NOT_FOUND uses a fixed string instead.
                    case INVALID_PURCHASE:
                    case PUBLICATION_CONFIGURATION:
                        DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation reported %s. Folio not entitled.", ex.getErrorCode());
                        alert(ex.getUserFacingErrorMessage());
                        throw new PurchasingException(null);
                    case NOT_FOUND:
                        DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation reported %s. Folio not entitled.", ex.getErrorCode());
                        alert(MainApplication.getResourceString(R.string.purchase_not_entitled));
                        throw new PurchasingException(null);
                    default:
                        break;
                }
            }
            setEntitled("UNSYNCED");
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation failed. Folio marked entitled anyway.");
        }
    }

    /**
     * The descriptor carries only the id and entitlement type. A persist failure is only logged,
     * so the in-memory folio stays entitled even if the database write fails.
     */
    private void setEntitled(String entitlementType)
    {
        FolioDescriptor descriptor = new FolioDescriptor();
        descriptor.id = _folio.getId();
        descriptor.entitlementType = entitlementType;
        _folio.updateWith(_key, descriptor);
        try
        {
            _folio.persist();
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
        }
    }

    /**
     * Shows a dialog only for a non-null message, and only when the current activity is a
     * LibraryActivity that has not disabled native alerts. The dialog is built on _activity and
     * posted to that activity's UI thread.
     */
    private void alert(String message)
    {
        // Clients can opt out of native dialogs.
        Activity activity = MainApplication.getCurrentActivity();

        if ((message != null) && (activity instanceof LibraryActivity) && (!((LibraryActivity) activity).shouldDisableNativeAlert()))
        {
            _activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    new AlertDialog.Builder(_activity).setMessage(message).setPositiveButton(R.string.button_purchase_ok, null).show();
                }
            });
        }
    }

    @Inject EntitlementService _entitlementService;
    @Inject TrackerService _trackerService;
    @Inject PurchasingServiceFactory _purchasingServiceFactory;
    @Inject PersistenceManager _persistenceManager;

    private Folio _folio;
    private PurchasingActivity _activity;

}
