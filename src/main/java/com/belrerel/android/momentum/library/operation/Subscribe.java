/*
 * Handles the result of a subscription purchase. doWork checks the purchase response code and, on
 * success, builds a Subscription from the receipt. It then either registers the new subscription
 * and adds it to the library model, or updates the matching one already there.
 * registerSubscriptionReceipt turns failed receipt validation into a PurchasingException. The
 * entitlement service and folio factory are set by injection after construction, so doWork relies
 * on injection having run; postConstruct makes the library model the owner.
 */
package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.ViewerException;
import com.belrerel.android.momentum.ViewerExceptionCode;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.entitlement.EntitlementService;
import com.belrerel.android.momentum.library.model.LibraryModel;
import com.belrerel.android.momentum.library.operation.exceptions.PurchasingException;
import com.belrerel.android.momentum.model.FolioFactory;
import com.belrerel.android.momentum.model.Subscription;
import com.belrerel.android.momentum.purchasing.PurchasingService;
import com.belrerel.android.momentum.purchasing.Receipt;

import java.util.Arrays;

import javax.inject.Inject;

public class Subscribe extends Operation<Void>
{
	private LibraryModel _libraryModel;
	private String _productId;
	/**
	 * May be null, in which case doWork throws a PurchasingException instead of doing any work.
	 */
	private PurchasingService.PurchaseResponse _response;

	@Inject EntitlementService _entitlementService;
	@Inject FolioFactory _folioFactory;

	protected Subscribe(LibraryModel libraryModel, String productId, PurchasingService.PurchaseResponse response)
	{
		super(true);
		_libraryModel = libraryModel;
		_response = response;
		_productId = productId;
	}

	@Override
	public void postConstruct()
	{
		super.postConstruct();
		this.setOwner(_libraryModel);
	}

	@Override
	protected void doWork() throws Throwable
	{
		if (_response!=null)
		{
			if (_response.response==PurchasingService.Response.OK)
			{
				DpsLog.d(DpsLogCategory.PURCHASING, "Subscription successful.");

				// An OK response without a receipt cannot be turned into a Subscription, so the
				// operation fails here.
				if (_response.receipt == null) {
					DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found");
					throw new PurchasingException("No receipt found");
				}

				Subscription subscription = _folioFactory.createSubscription(_response.receipt);
				// Subscriptions are matched by hash key. For a new one the receipt is registered
				// first, so a failed validation throws before the model or storage is changed.
				if (_libraryModel.getSubscriptions().containsKey(subscription.getHashKey()) == false) { //user is not currently subscribed
					this.registerSubscriptionReceipt(_response.receipt);
					_libraryModel.addSubscriptions(_key, Arrays.asList(new Subscription[]{subscription}));
					subscription.persist();
				} else {
					Subscription existingSubscription = _libraryModel.getSubscriptions().get(subscription.getHashKey());
					// The existing entry is updated from the receipt, and storage is written only
					// when updateWith reports true.
					if (existingSubscription.updateWith(_key, _response.receipt)) {
						subscription.persist();
					}
				}
			}
			else if (_response.response==PurchasingService.Response.ITEM_ALREADY_OWNED)
			{
				// ITEM_ALREADY_OWNED, ITEM_UNAVAILABLE and ERROR are only logged; in these cases
				// the operation finishes without throwing.
				DpsLog.e(DpsLogCategory.PURCHASING, "Attempted to subscribe to something that is already subscribed.");
			}
			else if (_response.response == PurchasingService.Response.ITEM_UNAVAILABLE) {
				DpsLog.e(DpsLogCategory.PURCHASING, "[%s] SKU does not exist.", _productId);
			}
			else if (_response.response == PurchasingService.Response.ERROR)
			{
				DpsLog.w(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
			}
			else
			{
				// Any other response code fails the operation.
				DpsLog.e(DpsLogCategory.PURCHASING, "Unhandled response: %s", _response.response);
				throw new PurchasingException( "Reponse: " + _response );
			}
		}
		else
		{
			throw new PurchasingException("No PurchaseResponse for Subscribe operation to work with");
		}
	}

	/**
	 * Passes the receipt to the entitlement service and maps its failures to PurchasingException.
	 * INVALID_PURCHASE and PUBLICATION_CONFIGURATION carry a string resource id for an alert, with
	 * a null message that PurchasingException replaces by its default text. NOT_FOUND and any
	 * other exception get a plain message instead. Each case logs the original exception before
	 * throwing.
	 */
	private void registerSubscriptionReceipt(Receipt receipt) throws PurchasingException {
        try {
        	_entitlementService.registerSubscriptionReceipt(receipt);
        }
        catch(Exception e)
        {
        	if ( e instanceof ViewerException && ((ViewerException)e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE) {
            	DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported INVALID_PURCHASE.");
    			throw new PurchasingException(null, R.string.alert_invalid_purchase_message);
        	} else if ( e instanceof ViewerException && ((ViewerException)e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION) {
            	DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported PUBLICATION_CONFIGURATION.");
            	throw new PurchasingException(null, R.string.ex_publication_configuration_error);
        	} else if ( e instanceof ViewerException && ((ViewerException)e).getErrorCode() == ViewerExceptionCode.NOT_FOUND) {
            	DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported NOT_FOUND. Account ID doesn't exist.");
            	throw new PurchasingException("Account ID not found");
        	} else {
            	DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation failed.");
            	throw new PurchasingException("Subscription receipt validation failed.");
        	}
        }
	}

}
