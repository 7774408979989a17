/*
 * Refreshes one product, identified by its product id, against the distribution service and stores
 * the result in the shared LibraryModel. doWork first finds any cached folio for that product id.
 * It then validates the server response, where checkResponse decides failure and handleException
 * logs it and may show an alert before the error is rethrown. From there it picks the first
 * rendition-filtered descriptor and fills it in from store receipts, subscriptions, entitlements
 * and store product info. Last, it updates, replaces or adds the folio in the model. Every model
 * change is tagged with the operation's _key, checkForInterruption runs between the remote steps
 * so a cancel can stop the work, and the model is persisted only when shouldPersist ends up true.
 */
package com.belrerel.android.momentum.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.belrerel.android.momentum.LibraryActivity;
import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.ViewerException;
import com.belrerel.android.momentum.ViewerExceptionCode;
import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.distribution.DistributionService;
import com.belrerel.android.momentum.entitlement.Entitlement;
import com.belrerel.android.momentum.entitlement.EntitlementService;
import com.belrerel.android.momentum.library.model.LibraryModel;
import com.belrerel.android.momentum.library.operation.exceptions.DistributionException;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.FolioFactory;
import com.belrerel.android.momentum.model.Subscription;
import com.belrerel.android.momentum.model.vo.FolioDescriptor;
import com.belrerel.android.momentum.persistence.PersistenceManager;
import com.belrerel.android.momentum.purchasing.Product;
import com.belrerel.android.momentum.purchasing.PurchasingServiceFactory;
import com.belrerel.android.momentum.purchasing.Receipt;
import com.belrerel.android.momentum.utils.HttpUtils;
import com.belrerel.android.momentum.utils.RenditionUtils;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class GetFolioInfo extends Operation<Void>
{
	/**
	 * Injected fields are package-visible so that the generated adapter can assign them. They are
	 * null until members injection has run.
	 */
	@Inject DistributionService _distributionService;
	
	@Inject EntitlementService _entitlementService;
	
	@Inject FolioFactory _folioFactory;
	
	@Inject PersistenceManager _persistenceManager;
	
	@Inject PurchasingServiceFactory _purchasingServiceFactory;

    @Inject RenditionUtils _renditionUtils;

	@Inject SettingsService _settingsService;
	
	private LibraryModel _libraryModel;
	
	/**
	 * Holds the cached folio for _productId and becomes the result that getFolio returns. If a
	 * subclass or caller sets it in advance, doWork skips the database lookup.
	 */
	protected Folio _existingFolio = null;

	private final String _productId;
	
	public GetFolioInfo(LibraryModel model, String productId)
	{
		super(true);
		_libraryModel = model;
		// Makes the operation cancelable, which the checkForInterruption calls in doWork rely on
		// to stop the work partway through.
		_isCancelable = true;
		_productId = productId;
	}
	
	@Override
	public void postConstruct()
	{
		super.postConstruct();
		// The owner is set only after the base postConstruct has run.
		setOwner(_libraryModel);
	}
	
	public Folio getFolio()
	{
		return _existingFolio;
	}

	@Override
	public void doWork() throws Throwable 
	{
	   // If an SQLException occurs, only a log entry is written and _existingFolio stays null, so
	   // the run carries on as if the product had never been cached.
	   if( _existingFolio == null)
       {
		   try
	         {
	            // Only the first row matching the productId column is used, even if several rows
	            // match.
	            List<Folio> folios = Folio.getDao().queryForEq("productId", _productId);
	            if (folios != null && folios.size() > 0)
	            {
	               _existingFolio = folios.get(0);
	            }
	            else
	            {
	               _existingFolio = null;
	            }
	         }
	         catch (SQLException e)
	         {
	            DpsLog.e(DpsLogCategory.DATABASE, e, "Failure reading from Folio table");
	         }
       }

        DistributionService.GetFoliosResponse response = 
    		_distributionService.getFolio(_productId);
        
		try 
		{
			// For a 304 response checkResponse does not throw, so this step passes and the code
			// goes on to the descriptor handling below.
			checkResponse(response);
		} 
		catch (DistributionException e) 
		{
			handleException(_libraryModel, e, response);
            // The error is rethrown after handleException so that the operation itself still
            // fails. The alert or log is added on top of the failure and does not replace it.
            throw e;
		}
        
        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1] GetfolioInfo: checkForInterruption()");
        
        checkForInterruption();
        
        FolioDescriptor folioDescriptor = null;
        
        // If the response code does not count as successful, folioDescriptor stays null, the
        // enrichment branch is skipped, and the null check further down throws
        // IllegalArgumentException.
        if (response != null && response.descriptors != null && HttpUtils.isHttpSuccessful(response.responseCode))
        {
        	if (response.descriptors.size() > 0)
        	{
        		// Only the first descriptor that survives the rendition filter is used.
        		folioDescriptor = _renditionUtils.filterFolioByRenditions(response.descriptors).get(0);
        	}
        	if (folioDescriptor == null)
        	{
        		// A successful response with no usable descriptor means the server no longer lists
        		// this product, so the cached folio is removed from the model and the store and
        		// the method returns without error. If no folio was cached, execution falls
        		// through to the IllegalArgumentException.
        		if (_existingFolio != null)
        		{
        			_libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
        			_existingFolio.unpersist();
        			return;
        		}
        	}
        }
        
        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] GetfolioInfo: checkForInterruption()");
        
        checkForInterruption();
        
        boolean shouldPersist = false;
        
        // A descriptor with a null or empty productId skips all enrichment and goes straight to
        // the folio update, with shouldPersist still false.
        if (folioDescriptor != null && !Strings.isNullOrEmpty(folioDescriptor.productId))
        {
        	
        	if (_existingFolio != null )
        	{
        		if (!_existingFolio.isFree() && folioDescriptor.isFree)
        		{
        			// there was a cached price on the folio that changed to 'free', 
        			// so we need to clear the price
        			folioDescriptor.price = "";
        		}
        	}     	 	        	

            // we'll use a separate subscriptions copy so we can easily detect
            // which subscriptions were removed after the new info
            // is downloaded.
        	Map<Subscription.SubscriptionHashKey, Subscription> subscriptions = _libraryModel.getSubscriptions().clone();
            
			// receipts stays null when there is no purchasing service or when fetching is
			// interrupted. In that case the whole receipt block is skipped, so no subscription is
			// added, merged or pruned on this run.
			List<Receipt> receipts = null;
			
			try
			{
				if (_purchasingServiceFactory.getPurchasingService() != null)
				{
					receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
				}
			}
			catch( InterruptedException e)
			{
				DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
				
			}
			
			boolean subscriptionsChanged = false;
			
			if( receipts != null)
			{							
				for( Receipt receipt : receipts)
				{
					// A single-issue receipt is registered only for this product, and only while
					// the cached folio has no entitlement type yet or is still marked UNSYNCED.
					if( receipt.type == Product.Type.SINGLE)
					{
						if(receipt.productId.equals(folioDescriptor.productId))
						{
							String entitlementType = _existingFolio != null ? _existingFolio.getEntitlementType() : null;
							
							if(Strings.isNullOrEmpty(entitlementType) || entitlementType.equals("UNSYNCED"))
							{
								try
								{
									_entitlementService.registerReceipt(folioDescriptor.id, receipt);
									// The type set here can be overwritten by the entitlement
									// lookup further down.
									folioDescriptor.entitlementType = "receipt";
								}
								catch(Exception e)
								{
									// INVALID_PURCHASE, PUBLICATION_CONFIGURATION and NOT_FOUND
									// count as final rejections and leave the entitlement type as
									// it was. Any other failure marks the type UNSYNCED, which
									// lets the check above register the receipt again on a later
									// run.
									if (e instanceof ViewerException && (((ViewerException) e).getErrorCode() ==  ViewerExceptionCode.INVALID_PURCHASE ||  (((ViewerException) e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION)
											|| (((ViewerException) e).getErrorCode() == ViewerExceptionCode.NOT_FOUND)))
									{
										DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio not marked entitled.", folioDescriptor.productId );
									}
									else
									{
										folioDescriptor.entitlementType = "UNSYNCED";
										DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio marked as unsynced.", folioDescriptor.productId );
									}
								}
							}											
						}
                    }
        			else if( receipt.type == Product.Type.SUBSCRIPTION)
                    {
                    	// Each subscription receipt becomes a Subscription, matched against the
                    	// model through its hash key.
                    	Subscription subscription = _folioFactory.createSubscription( receipt);

        				// A subscription whose registration fails is never added to the model. Its
        				// key is still removed from the copy below, so it is not treated as a
        				// removed subscription either.
        				if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey()))
        				{
        				 // new subscription, so validate it
        					try
            		        {
            		            _entitlementService.registerSubscriptionReceipt(receipt);
            		            
            		            _libraryModel.addSubscriptions( _key, Arrays.asList(subscription));
            		            
            		            subscriptionsChanged = true;
            		        }
            		        catch(Exception e)
            		        {
            		            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for subscription %s failed. Not added to subscription list", receipt.productId);
            		        }
        				 }
        				 else
    					{
    						// merge these changes in
    						 
    						 Subscription current = _libraryModel.getSubscriptions().get(subscription.getHashKey());
    						
    						 // updateWith reports whether the merge changed anything. The OR keeps
    						 // subscriptionsChanged true once any earlier subscription has
    						 // changed.
    						 if( current.updateWith( _key,  receipt) || subscriptionsChanged)
    						{
    							subscriptionsChanged = true;
    						}
    					  }
    					  // Each key matched by a receipt is struck from the copy, so whatever
    					  // remains has no receipt. For example, if the model holds A and B and
    					  // the receipts contain only A, B is left in the copy and is then removed
    					  // and unpersisted.
    					  subscriptions.remove(subscription.getHashKey());
    				  }
				}
			
				if (subscriptions.size() > 0)
				{
					// subscriptions no longer present in the receipts from the purchasing store
					// need to be removed from the persistent list as well.
					ArrayList<Subscription> removedSubscriptions = new ArrayList<Subscription>(subscriptions.values());
					_libraryModel.removeSubscriptions( _key, removedSubscriptions);
			
					for( Subscription subscription : removedSubscriptions)
					{	
						subscription.unpersist();
					}
					
					shouldPersist = true;
				}
			
				if( subscriptionsChanged)
				{
					shouldPersist = true;
				}
			
		        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] GetFolioInfo: checkForInterruption()");
		          
		        checkForInterruption();
			}
			
	        // Get entitlement
	        List<Entitlement> entitlementList = _entitlementService.getEntitlements(Arrays.asList(folioDescriptor.productId));
	        
			// The entitlement service has the last word on entitlement fields. A null list keeps
			// the type set by the receipt step, an empty list clears it to "", and a match copies
			// its fields with nulls turned into "". This runs even when receipts were unavailable.
			if(entitlementList != null)
	        {
	           Entitlement entitlement = (entitlementList.size() > 0) ? entitlementList.get(0) : null;
	           
	           if( entitlement != null)
				{	        
					folioDescriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
					folioDescriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
					folioDescriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
				}
				else
				{
					folioDescriptor.entitlementType = "";
				}
	        }
	        
	        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] GetFolioInfo: checkForInterruption()");
	        
	        checkForInterruption();
	        
			// Store product info supplies the price and description. The lookup is null when there
			// is no purchasing service or the fetch is interrupted, and then both fields stay as
			// the descriptor had them.
			List<Product> productList = getProductInfo(_purchasingServiceFactory, _productId);
			
	        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] GetFolioInfo: checkForInterruption()");
	        
	        checkForInterruption();
	        
			if( productList != null)
			{
				// With two or more products only an error is logged and neither field changes.
				// With exactly one, both fields are set. With none, only the price is cleared and
				// the description is left alone.
				if( productList.size() > 1)
				{
					DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, "More then one productInfo returned for a single productId");			
				}
				else if(productList.size() == 1)
				{
					Product product = productList.get(0);
					updatePrice(folioDescriptor, product.price);
					updateStoreDescription(folioDescriptor, product.description);
				}
				else  // There was no productInfo Information
				{
					updatePrice(folioDescriptor, null);
				}
			}
			
			// Set on every run that reaches this branch, so the model is persisted whenever the
			// descriptor had a product id.
			shouldPersist = true;
        }
        
        // Reached with a null descriptor after an unsuccessful non-throwing response, such as a
        // 304, or when a successful response had no usable descriptor and nothing was cached.
        if( folioDescriptor == null)
        	throw new IllegalArgumentException("No folio found with the provided productId");
        
        if( _existingFolio != null)
        {
            // If the ids match, the folio is updated in place. If they differ and the cached folio
            // is neither installed nor downloading, it is replaced. If they differ while it is
            // installed or downloading, the old folio is kept and the new descriptor is not
            // applied.
            if (_existingFolio.getId().equals(folioDescriptor.id))
            {
                _existingFolio.updateWith(_key, folioDescriptor);
            }
            else if (!_existingFolio.isInstalled() && !_existingFolio.isDownloading())
            {
                // The old cached folio is not currently installed or downloading, so let's refresh it.
            	_libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
    			_existingFolio.unpersist();
            	
                Folio newFolio = _folioFactory.createFolio(folioDescriptor);
                
                _libraryModel.addFolios(_key, Lists.newArrayList(newFolio));
                _existingFolio = newFolio;
            }
        }
        else
        {
            Folio newFolio = _folioFactory.createFolio(folioDescriptor);
            
            // A folio for a product that was not cached before is marked not to persist itself.
            // The replacement created above keeps whatever the factory set.
            newFolio.setShouldPersist(_key, false);
            
            _libraryModel.addFolios(_key, Lists.newArrayList(newFolio));
            _existingFolio = newFolio;
        }
        
        if( shouldPersist)
        	_libraryModel.persist();
	}
	
	/**
	 * Returns null when there is no purchasing service or the store call is interrupted. Otherwise
	 * it returns the store's list for this single product id.
	 */
	static List<Product> getProductInfo(PurchasingServiceFactory purchasingServiceFactory, String productId)
	{		
		List<Product> list = null;
		
		try
		{
			if (purchasingServiceFactory.getPurchasingService() != null)
			{
				list = purchasingServiceFactory.getPurchasingService().getProducts(Lists.newArrayList(productId));
			}
		}
		catch( InterruptedException e)
		{
			//If this occurs, we could not retrieve product information, so we should return null when done.
			DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve products from purchasing store.");
		
		}
		
		return list;
	}
	
	/**
	 * The checks run in order. An expired ticket wins even on a successful code and gives
	 * INVALID_TICKET. Next, a null response or a successful code with null descriptors gives
	 * UNKNOWN_ERROR. Last, any unsuccessful code other than 304 gives BAD_RESPONSE carrying that
	 * code, so a 500 becomes BAD_RESPONSE(500) while a 304 passes.
	 */
	static void checkResponse(DistributionService.GetFoliosResponse response) throws DistributionException
	{
		if (response != null && response.ticketIsExpired)
		{
			throw new DistributionException(ViewerExceptionCode.INVALID_TICKET, 
					"UpdateLibrary failed due to expired ticket", null, null, 0);
        }
		else if (response == null || (HttpUtils.isHttpSuccessful(response.responseCode) && response.descriptors == null))
        {
        	throw new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR,
        			"UpdateLibrary Failed due to null response", null, null, 0);
        }
		else if (!HttpUtils.isHttpSuccessful(response.responseCode) && response.responseCode != 304)
        {
            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE,
                    "UpdateLibrary Failed due to Bad Distribution Response", null, null, response.responseCode);
        }
	}
	
	static void handleException(LibraryModel libraryModel, final DistributionException e, DistributionService.GetFoliosResponse response)
	{
		DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
            "Unable to check response code after attempting to get folios from distribution server. Response: %s", response);
		
    	// A dialog is considered only when the library is still empty or the ticket is invalid.
    	// Other failures are just logged, since the user still has folios to browse.
    	if (libraryModel.getFolios().isEmpty() || e.getErrorCode() == ViewerExceptionCode.INVALID_TICKET)
        {
        	final Activity currentActivity = MainApplication.getCurrentActivity();
        	if (null != currentActivity &&
        			currentActivity instanceof LibraryActivity &&
        			!((LibraryActivity)currentActivity).shouldDisableNativeAlert())
        	{
        		// On the UI thread
        		currentActivity.runOnUiThread(new Runnable()
        		{
        			@Override
        			public void run()
        			{
        				String message = e.getUserFacingErrorMessage();
    	        		AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
    					builder.setMessage(message);
    		
    					builder.setNegativeButton(R.string.ok, null);
    		
    					AlertDialog alert = builder.create();                  
    		
    					alert.show();
        			}
        		});
    		}
        	else
            {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show exception dialog because the currentActivity is null");
            }
        }		    	
	}
	
	/**
	 * Called with null when the store returned no product, which clears any cached price to "".
	 */
	static void updatePrice(FolioDescriptor folio, String price)
	{
    	// A missing price is stored as an empty string rather than null.
 	
    	// If there is a valid price, set folio.price to the string defining the price. E.g. "$3.00"
    	if (!Strings.isNullOrEmpty(price))
    	{
    	    folio.price = price;
    	}
    	else  // there was no price
    	{
    	    folio.price = "";
    	}
	}
	
	static void updateStoreDescription(FolioDescriptor folio, String description)
	{
    	// If there is a valid fetched store description, use it.
    	if (!Strings.isNullOrEmpty(description))
    	{
    	    folio.storeDescription = description;
    	}
    	else  // there isn't a description set at the product, so set the description to an empty string
    	{
    	    folio.storeDescription = "";    	    
    	}
	}
}
