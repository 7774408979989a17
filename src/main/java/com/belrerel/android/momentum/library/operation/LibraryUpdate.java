package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.ViewerException;
import com.belrerel.android.momentum.ViewerExceptionCode;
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
import com.belrerel.android.momentum.purchasing.Product;
import com.belrerel.android.momentum.purchasing.PurchasingServiceFactory;
import com.belrerel.android.momentum.purchasing.Receipt;
import com.belrerel.android.momentum.utils.RenditionUtils;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Refreshes the whole library: the folio list from the distribution service, reconciled with
 * store receipts and subscriptions, entitlements and store prices, then applied to the library
 * model. GetFolioInfo does the same for one folio.
 */
public class LibraryUpdate extends Operation<Void>
{
	@Inject DistributionService _distributionService;

	@Inject EntitlementService _entitlementService;

	@Inject FolioFactory _folioFactory;

	@Inject PurchasingServiceFactory _purchasingServiceFactory;

	@Inject RenditionUtils _renditionUtils;

	private LibraryModel _libraryModel;

	public LibraryUpdate(LibraryModel model)
	{
		super(true);
		_libraryModel = model;
		_isCancelable = true;
	}

	@Override
	public void postConstruct()
	{
		super.postConstruct();
		setOwner(_libraryModel);
	}

	@Override
	public void doWork() throws Throwable
	{
		// The list is asked for only if it changed since the last update.
		DistributionService.GetFoliosResponse response =
			_distributionService.getFolios(_libraryModel.getServerLastModifiedDate());

		try
		{
			GetFolioInfo.checkResponse(response);
		}
		catch (DistributionException e)
		{
			GetFolioInfo.handleException(_libraryModel, e, response);
			throw e;
		}

		DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1] LibraryUpdate: checkForInterruption()");

		checkForInterruption();

		// 304: the library has not changed on the server
		if (response.descriptors == null)
		{
			DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "Folio list not modified since %s", _libraryModel.getServerLastModifiedDate());
			return;
		}

		List<FolioDescriptor> folioDescriptors = new ArrayList<FolioDescriptor>();
		for (FolioDescriptor folioDescriptor : _renditionUtils.filterFolioByRenditions(response.descriptors))
		{
			// Descriptors without a product id are not taken into the library.
			if (!Strings.isNullOrEmpty(folioDescriptor.productId))
			{
				folioDescriptors.add(folioDescriptor);
			}
		}

		// The folios the library holds now, by id and by product id.
		Map<String, Folio> existingFoliosById = new HashMap<String, Folio>();
		Map<String, Folio> existingFoliosByProductId = new HashMap<String, Folio>();
		for (Folio folio : _libraryModel.getFolios().values())
		{
			existingFoliosById.put(folio.getId(), folio);
			if (!Strings.isNullOrEmpty(folio.getProductId()))
			{
				existingFoliosByProductId.put(folio.getProductId(), folio);
			}
		}

		Map<FolioDescriptor, Folio> existingFolios = new IdentityHashMap<FolioDescriptor, Folio>();
		List<String> productIds = new ArrayList<String>();
		for (FolioDescriptor folioDescriptor : folioDescriptors)
		{
			Folio existingFolio = existingFoliosById.get(folioDescriptor.id);
			if (existingFolio == null)
			{
				existingFolio = existingFoliosByProductId.get(folioDescriptor.productId);
			}

			if (existingFolio != null)
			{
				existingFolios.put(folioDescriptor, existingFolio);

				if (!existingFolio.isFree() && Boolean.TRUE.equals(folioDescriptor.isFree))
				{
					// there was a cached price on the folio that changed to 'free',
					// so we need to clear the price
					folioDescriptor.price = "";
				}
			}

			productIds.add(folioDescriptor.productId);
		}

		// we'll use a separate subscriptions copy so we can easily detect
		// which subscriptions were removed after the new info
		// is downloaded.
		Map<Subscription.SubscriptionHashKey, Subscription> subscriptions = _libraryModel.getSubscriptions().clone();

		// Receipts stay null when there is no purchasing service or the call is interrupted. The
		// whole receipt and subscription reconciliation is then skipped.
		List<Receipt> receipts = null;

		try
		{
			if (_purchasingServiceFactory.getPurchasingService() != null)
			{
				receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
			}
		}
		catch (InterruptedException e)
		{
			DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
		}

		if (receipts != null)
		{
			boolean subscriptionsChanged = false;

			for (Receipt receipt : receipts)
			{
				if (receipt.type == Product.Type.SINGLE)
				{
					for (FolioDescriptor folioDescriptor : folioDescriptors)
					{
						if (receipt.productId.equals(folioDescriptor.productId))
						{
							registerReceipt(folioDescriptor, existingFolios.get(folioDescriptor), receipt);
						}
					}
				}
				else if (receipt.type == Product.Type.SUBSCRIPTION)
				{
					Subscription subscription = _folioFactory.createSubscription(receipt);

					// An unknown subscription is added to the model only after its receipt
					// registers.
					if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey()))
					{
						try
						{
							_entitlementService.registerSubscriptionReceipt(receipt);

							_libraryModel.addSubscriptions(_key, Arrays.asList(subscription));

							subscriptionsChanged = true;
						}
						catch (Exception e)
						{
							DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for subscription %s failed. Not added to subscription list", receipt.productId);
						}
					}
					else
					{
						// merge these changes in
						Subscription current = _libraryModel.getSubscriptions().get(subscription.getHashKey());

						if (current.updateWith(_key, receipt))
						{
							subscriptionsChanged = true;
						}
					}

					subscriptions.remove(subscription.getHashKey());
				}
			}

			if (subscriptions.size() > 0)
			{
				// subscriptions no longer present in the receipts from the purchasing store
				// need to be removed from the persistent list as well.
				ArrayList<Subscription> removedSubscriptions = new ArrayList<Subscription>(subscriptions.values());
				_libraryModel.removeSubscriptions(_key, removedSubscriptions);

				for (Subscription subscription : removedSubscriptions)
				{
					subscription.unpersist();
				}
			}

			DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] LibraryUpdate: checkForInterruption(), subscriptions changed: %b", subscriptionsChanged);

			checkForInterruption();
		}

		// Get entitlements. A returned entitlement overrides the type set from the receipts above,
		// a folio missing from a returned list loses its type, and a null list leaves it as it was.
		if (!productIds.isEmpty())
		{
			List<Entitlement> entitlementList = _entitlementService.getEntitlements(productIds);

			if (entitlementList != null)
			{
				Map<String, Entitlement> entitlements = new HashMap<String, Entitlement>();
				for (Entitlement entitlement : entitlementList)
				{
					entitlements.put(entitlement.productId, entitlement);
				}

				for (FolioDescriptor folioDescriptor : folioDescriptors)
				{
					Entitlement entitlement = entitlements.get(folioDescriptor.productId);
					if (entitlement != null)
					{
						// Missing entitlement fields are stored as empty strings, never null.
						folioDescriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
						folioDescriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
						folioDescriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
					}
					else
					{
						folioDescriptor.entitlementType = "";
					}
				}
			}
		}

		DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] LibraryUpdate: checkForInterruption()");

		checkForInterruption();

		for (FolioDescriptor folioDescriptor : folioDescriptors)
		{
			List<Product> productList = GetFolioInfo.getProductInfo(_purchasingServiceFactory, folioDescriptor.productId);

			// A null list leaves price and description as they were. Two or more products are
			// logged and ignored. No product clears the price but keeps the description.
			if (productList != null)
			{
				if (productList.size() > 1)
				{
					DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, "More then one productInfo returned for productId %s", folioDescriptor.productId);
				}
				else if (productList.size() == 1)
				{
					Product product = productList.get(0);
					GetFolioInfo.updatePrice(folioDescriptor, product.price);
					GetFolioInfo.updateStoreDescription(folioDescriptor, product.description);
				}
				else
				{
					GetFolioInfo.updatePrice(folioDescriptor, null);
				}
			}
		}

		DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] LibraryUpdate: checkForInterruption()");

		checkForInterruption();

		// Same id: the folio is updated in place. Different id for the same product: the folio is
		// replaced only when it is neither installed nor downloading; otherwise it is kept and the
		// descriptor is discarded. Unknown: a new folio is added.
		List<Folio> addedFolios = new ArrayList<Folio>();
		List<Folio> removedFolios = new ArrayList<Folio>();
		Set<Folio> keptFolios = new HashSet<Folio>();
		for (FolioDescriptor folioDescriptor : folioDescriptors)
		{
			Folio existingFolio = existingFolios.get(folioDescriptor);
			if (existingFolio != null)
			{
				if (existingFolio.getId().equals(folioDescriptor.id))
				{
					existingFolio.updateWith(_key, folioDescriptor);
					keptFolios.add(existingFolio);
				}
				else if (!existingFolio.isInstalled() && !existingFolio.isDownloading())
				{
					removedFolios.add(existingFolio);
					addedFolios.add(_folioFactory.createFolio(folioDescriptor));
				}
				else
				{
					keptFolios.add(existingFolio);
				}
			}
			else
			{
				addedFolios.add(_folioFactory.createFolio(folioDescriptor));
			}
		}

		// Folios the server no longer lists leave the library unless they are installed or
		// downloading.
		for (Folio folio : existingFoliosById.values())
		{
			if (!keptFolios.contains(folio) && !removedFolios.contains(folio)
				&& !folio.isInstalled() && !folio.isDownloading())
			{
				removedFolios.add(folio);
			}
		}

		if (!removedFolios.isEmpty())
		{
			_libraryModel.removeFolios(_key, removedFolios);
			for (Folio folio : removedFolios)
			{
				folio.unpersist();
			}
		}

		if (!addedFolios.isEmpty())
		{
			_libraryModel.addFolios(_key, addedFolios);
		}

		_libraryModel.persist();

		_libraryModel.setServerLastModifiedDate(_key, response.lastModifiedDate);
	}

	/**
	 * A receipt is registered only while the folio has no entitlement type or is "UNSYNCED", so an
	 * already entitled folio is not registered again.
	 */
	private void registerReceipt(FolioDescriptor folioDescriptor, Folio existingFolio, Receipt receipt)
	{
		String entitlementType = existingFolio != null ? existingFolio.getEntitlementType() : null;

		if (Strings.isNullOrEmpty(entitlementType) || entitlementType.equals("UNSYNCED"))
		{
			try
			{
				_entitlementService.registerReceipt(folioDescriptor.id, receipt);
				folioDescriptor.entitlementType = "receipt";
			}
			catch (Exception e)
			{
				// These three error codes leave the entitlement type untouched. Any other
				// failure marks the folio "UNSYNCED", so the receipt is registered again on the
				// next run.
				if (e instanceof ViewerException && (((ViewerException) e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE
						|| ((ViewerException) e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION
						|| ((ViewerException) e).getErrorCode() == ViewerExceptionCode.NOT_FOUND))
				{
					DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio not marked entitled.", folioDescriptor.productId);
				}
				else
				{
					folioDescriptor.entitlementType = "UNSYNCED";
					DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio marked as unsynced.", folioDescriptor.productId);
				}
			}
		}
	}
}
