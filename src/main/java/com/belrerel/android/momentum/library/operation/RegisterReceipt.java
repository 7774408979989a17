/*
 * Registers a purchase receipt with the entitlement service, then saves the folio. First it
 * updates the folio with a descriptor holding its id and an entitlement type of subscription or
 * receipt. A database error while saving is logged, not rethrown, so it does not fail the
 * operation. Exceptions from the entitlement calls propagate out of doWork.
 */
package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.entitlement.EntitlementService;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.vo.FolioDescriptor;
import com.belrerel.android.momentum.purchasing.Product;
import com.belrerel.android.momentum.purchasing.Receipt;

import java.sql.SQLException;

import javax.inject.Inject;

public class RegisterReceipt extends Operation<Void> {
	private Folio _folio;
	private Receipt _receipt;

	@Inject
	EntitlementService _entitlementService;

	protected RegisterReceipt(Folio folio, Receipt receipt) {
		super(true);

		_folio = folio;
		_receipt = receipt;
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		setOwner(_folio);
	}

	@Override
	protected void doWork() throws Throwable {
		// Subscription receipts are registered without a folio id; every other product type is
		// tied to this folio.
		if (_receipt.type == Product.Type.SUBSCRIPTION) {
			_entitlementService.registerSubscriptionReceipt(_receipt);
		} else {
			_entitlementService.registerReceipt(_folio.getId(), _receipt);
		}

		FolioDescriptor descriptor = new FolioDescriptor();
		descriptor.id = _folio.getId();
		descriptor.entitlementType = _receipt.type == Product.Type.SUBSCRIPTION ? "subscription" : "receipt";
		_folio.updateWith(_key, descriptor);

		try {
			_folio.persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
		}
	}
}
