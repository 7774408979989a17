/*
 * Shared base for bridge services that expose Folio objects to JavaScript. It turns folio
 * properties into JSON under JavaScript-facing names, listens to folio signals, and pushes changed
 * values through the abstract sendFolioUpdate. init must run before addFolioSignals, because it
 * creates the two handler instances that get registered; removeFolioSignals detaches those same
 * instances. Property change batches go through onFolioChanged, which renames keys through
 * FOLIO_PROP_NAME_MAP and recomputes a numeric state when needed. Add or remove events on a
 * folio's current operations resend that folio's full list of transaction ids.
 */
package com.belrerel.android.momentum.jsapi;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.library.operation.BaseFolioDownload;
import com.belrerel.android.momentum.library.operation.FolioArchive;
import com.belrerel.android.momentum.library.operation.FolioPurchase;
import com.belrerel.android.momentum.library.operation.Operation;
import com.belrerel.android.momentum.library.operation.OperationOwner;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.PropertyChange;
import com.belrerel.android.momentum.signal.Signal;
import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FolioApiService extends JsApiService {

	/**
	 * Native property names whose change can alter the result of getFolioState. A change to any of
	 * them makes onFolioChanged recompute 'state' and send it.
	 */
	protected static final List<String> FOLIO_STATE_PROPERTIES = Arrays.asList(
			"currentStateChangingOperation",
			"isInstalled",
			"canDownload",
			"canPurchase");

	/**
	 * Keys are the property names passed to getFolioJsonValue and reported by PropertyChange;
	 * values are the keys written into the JavaScript JSON. For example, 'canDownload' is sent as
	 * 'isDownloadable', and 'isFree' is sent as 'broker' with a store string instead of a boolean.
	 */
	protected static final Map<String, String> FOLIO_PROP_NAME_MAP = new HashMap<String, String>(){{
		put("id","id");
		put("downloadSize","downloadSize");
		put("magazineTitle","title");
		put("canDownload","isDownloadable");				
		put("isViewable","isViewable");			
		put("canArchive","isArchivable");				
		put("canUpdate","isUpdatable");			
		put("productId","productId");				
		put("folioNumber","folioNumber");				
		put("date","publicationDate");			
		put("description","folioDescription");		
		put("price","price");				
		put("filter","filter");				
		put("targetDimensions","targetDimensions");
		put("canPurchase","isPurchasable");			
		put("entitlementType","entitlementType");
		put("hasSections","hasSections");			
		put("isFree","broker");				
		put("isCompatible","isCompatible");	
		put("state","state");	
		put("currentTransactions", "currentTransactions");
		put("isThirdPartyEntitled","isThirdPartyEntitled");
		put("storeDescription", "description");
	}};


	/**
	 * Creates the handlers that forward signal dispatches to the overridable methods below.
	 * Keeping them in fields lets removeFolioSignals pass the same instances it registered.
	 */
	protected void init() {

		_folioChangedHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
			public void onDispatch(List<PropertyChange<Folio>> value) {
				onFolioChanged(value);
			}

		};		

		// One handler serves both the add and the remove signal, because either way the whole
		// transaction list is rebuilt from the folio.
		_folioCurrentOperationsChanged = new Signal.Handler<List<Operation<?>>>() {
			public void onDispatch(List<Operation<?>> value) {
				onFolioCurrentOperationsChanged(value);
			}
		};
	}


	/**
	 * Builds one JSON object from a batch of property changes and sends only the keys that
	 * changed, plus any values derived from them.
	 */
	protected void onFolioChanged(List<PropertyChange<Folio>> value) {
		try{
			JSONObject changesJson = new JSONObject();
			boolean stateChanged = false;

			Folio folio = null;

			for (PropertyChange<Folio> propChange : value) {		
				// The folio for the whole batch is the changed object reported by its first entry.
				if (folio == null) {
					folio = propChange.getChangedObject();
				}
				String jsPropName = FOLIO_PROP_NAME_MAP.get(propChange.getPropertyName());
				// Properties missing from the map, or with a null resolved value, are skipped.
				// Computed properties such as 'isFree' or 'price' read the folio's current state,
				// not the event value.
				Object newValue = getFolioJsonValue(folio, propChange.getPropertyName(), propChange.getNewValue());
				if ((jsPropName != null) && (newValue != null)){
					changesJson.put(jsPropName, newValue);
				}
				if (FOLIO_STATE_PROPERTIES.contains(propChange.getPropertyName())) {
					stateChanged = true;
				}

				// if the entitlement type changes, then add the third party status too
				if ("entitlementType".equals(propChange.getPropertyName())) {
					changesJson.put("isThirdPartyEntitled", getFolioJsonValue(folio, "isThirdPartyEntitled", null));
				}

				//if the isFree state changes, then make sure that price and entitlement type are computed again
				if ("isFree".equals(propChange.getPropertyName())) {
					changesJson.put("price", getFolioJsonValue(folio, "price", null));
					changesJson.put("entitlementType", getFolioJsonValue(folio, "entitlementType", null));
				}
			}

			// State comes from the folio, not from the event. For example, a folio that is not
			// installed, has no operation, and now reports canDownload as true gives 200. During
			// an archive getFolioState returns null, and org.json's put then leaves no 'state'
			// key.
			if (stateChanged) {
				changesJson.put("state", getFolioState(folio));
			}

			// Nothing is sent for an empty batch or when no mapped property produced a value.
			if ((folio != null) && (changesJson.length() > 0))			
				sendFolioUpdate(changesJson,folio);
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}

	protected void onFolioCurrentOperationsChanged(List<Operation<?>> value) {

		// Only the first operation is checked to find the owning folio, and owners that are not a
		// Folio are ignored. The ids sent are read from the folio's current operations at dispatch
		// time, not from the event list.
		if (value.size() > 0) {
			Operation<?> op = value.get(0);
			OperationOwner owner = op.getOwner();
			if (owner instanceof Folio) {
				Folio folio = (Folio) owner;

				JSONArray transactions = new JSONArray();
				for (String transId : folio.getCurrentOperations().keySet()) {
					transactions.put(transId);
				}

				JSONObject changesJson = new JSONObject();
				try {
					changesJson.put("currentTransactions", transactions);

					sendFolioUpdate(changesJson, folio);
				} catch (JSONException e) {
					DpsLog.e(DpsLogCategory.JS_BRIDGE, e);

				}

			}
		}
	}

	/**
	 * Null folios are ignored. Registers the handlers created by init on the folio's change signal
	 * and on the add and remove signals of its operations.
	 */
	protected void addFolioSignals(Folio folio) {
		if (folio != null) {
			folio.getChangedSignal().add(_folioChangedHandler);
			folio.getCurrentOperations().getAddSignal().add(_folioCurrentOperationsChanged);
			folio.getCurrentOperations().getRemoveSignal().add(_folioCurrentOperationsChanged);
		}
	}

	protected void removeFolioSignals(Folio folio) {
		if (folio != null) {
			folio.getChangedSignal().remove(_folioChangedHandler);
			folio.getCurrentOperations().getAddSignal().remove(_folioCurrentOperationsChanged);
			folio.getCurrentOperations().getRemoveSignal().remove(_folioCurrentOperationsChanged);
		}
	}

	/**
	 * Writes every mapped property using the folio's current values, because newValue is null.
	 * org.json's put drops a key whose value is null, so a folio with no date has no
	 * publicationDate key.
	 */
	protected JSONObject getFolioJson(Folio folio) throws JSONException {		
		JSONObject folioJson = new JSONObject();
		folioJson.put("type", "Folio");
		for (Map.Entry<String,String> entry : FOLIO_PROP_NAME_MAP.entrySet()) {
			Object val = getFolioJsonValue(folio, entry.getKey(), null);
			folioJson.put(entry.getValue(), val);
		}

		return folioJson;
	}

	protected String getFolioBroker(Folio folio) {
		// This string is what JavaScript receives under 'broker' for the isFree property.
		return folio.isFree() ? "noChargeStore" : "appleStore";
	}

	/**
	 * An active operation decides first: download gives 201, purchase gives 101, archive gives
	 * null. Otherwise the result is installed 1000, downloadable 200, purchasable 100, or else 50.
	 * Operations of any other type fall through to these static checks.
	 */
	protected Integer getFolioState(Folio folio)
	{
		Integer folioState = 0;
		Operation<?> operation =  folio.getCurrentStateChangingOperation();

		if (operation != null) {
			if (operation instanceof BaseFolioDownload) {
				folioState = 201;
			}
			else if(operation instanceof FolioPurchase) {
				folioState = 101;
			}
			else if (operation instanceof FolioArchive) {
				// no state is reported while archiving
				return null;
			}
		}

		if (folioState == 0) {
			if (folio.isInstalled()) {
				folioState = 1000;
			}
			else if (folio.canDownload()) {
				folioState = 200;
			}
			else if (folio.canPurchase()) {
				folioState = 100;
			}
			else {
				// not installed and can neither be downloaded nor purchased
				folioState = 50;
			}
		}


		return folioState;
	}

	/**
	 * Maps the entitlement string to a code: free 1, receipt 2, subscription 3, integrator 4,
	 * promotion 5. An unknown string gives 0. A null or empty string gives 1 for a free folio and
	 * 0 otherwise.
	 */
	protected int getFolioEntitlementType(Folio folio) {
		int entitlement = 0;
		String entitlementString = folio.getEntitlementType();

		if (Strings.isNullOrEmpty(entitlementString))
		{
			entitlement = folio.isFree() ? 1 : 0;
		}
		else
		{
			if (entitlementString.equals("free")) {
				entitlement = 1;
			}

			else if (entitlementString.equals("receipt")) {
				entitlement = 2;

			}
			else if (entitlementString.equals("subscription")) {
				entitlement = 3;

			}
			else if (entitlementString.equals("integrator")) {
				entitlement = 4;

			}
			else if (entitlementString.equals("promotion")) {
				entitlement = 5;

			}
		}

		return entitlement;
	}

	protected String getFolioPrice(Folio folio) {
		// Free folios show the localized no-charge string instead of their price. This needs the
		// application context to be available.
		return folio.isFree() ? MainApplication.getAppContext().getResources().getString(R.string.no_charge) : folio.getPrice();
	}

	/**
	 * For plain properties, a non-null event value wins and the folio's getter is the fallback.
	 * Computed properties (hasSections, isFree, price, entitlementType, state,
	 * currentTransactions, isThirdPartyEntitled) ignore newValue. Unknown names return null, which
	 * callers treat as nothing to send.
	 */
	protected Object getFolioJsonValue(Folio folio, String propertyName, Object newValue)
	{
		Object value = null;

		if (propertyName.equals("id")) {
			value = newValue == null ? folio.getId() : newValue;
		}
		else if (propertyName.equals("downloadSize")) {
			value = newValue == null ? folio.getDownloadSize() : newValue;
		}
		else if (propertyName.equals("magazineTitle")) {
			value = newValue == null ? folio.getMagazineTitle() : newValue;
		}
		else if (propertyName.equals("canDownload")) {
			value = newValue == null ? folio.canDownload() : newValue;
		}		
		else if (propertyName.equals("isViewable")) {
			value = newValue == null ? folio.isViewable() : newValue;
		}		
		else if (propertyName.equals("canArchive")) {
			value = newValue == null ? folio.canArchive() : newValue;
		}		
		else if (propertyName.equals("canUpdate")) {
			value = newValue == null ? folio.canUpdate() : newValue;
		}		
		else if (propertyName.equals("canPurchase")) {
			value = newValue == null ? folio.canPurchase() : newValue;
		}
		else if (propertyName.equals("productId")) {
			value = newValue == null ? folio.getProductId() : newValue;
		}
		else if (propertyName.equals("folioNumber")) {
			value = newValue == null ? folio.getFolioNumber() : newValue;
		}
		else if (propertyName.equals("date")) {
			// Dates become epoch milliseconds, taken from a Date event value or from the folio. A
			// newValue that is not a Date is ignored.
			if (newValue != null && newValue instanceof Date) {
				value = ((Date)newValue).getTime();
			}
			else {
				value = folio.getDate() == null ? null : folio.getDate().getTime();
			}
		}
		else if (propertyName.equals("description")) {
			value = newValue == null ? folio.getDescription() : newValue;
		}
		else if (propertyName.equals("filter")) {
			value = newValue == null ? folio.getFilter() : newValue;
		}
		else if (propertyName.equals("targetDimensions")) {
			// Nested ternary: use the event value if present, otherwise the folio's dimensions as
			// a string, or null when the folio has none.
			value = newValue == null ? folio.getTargetDimensions() == null ? null :
				folio.getTargetDimensions().toString() : newValue;
		}
		else if (propertyName.equals("isCompatible")) {
			value = newValue == null ? folio.isCompatible() : newValue;
		}
		else if (propertyName.equals("hasSections")) {
			// Always reported as false, whatever the folio holds.
			value = false;
		}
		else if (propertyName.equals("isFree")) {
			value = getFolioBroker(folio);
		}
		else if (propertyName.equals("price")) {
			value = getFolioPrice(folio);
		}
		else if (propertyName.equals("entitlementType")) {
			value = getFolioEntitlementType(folio);
		}
		else if (propertyName.equals("state"))
		{
			value = getFolioState(folio);
		}
		else if (propertyName.equals("currentTransactions"))
		{
			JSONArray transactions = new JSONArray();
			for (String transId : folio.getCurrentOperations().keySet()) {
				transactions.put(transId);
			}

			value = transactions;
		}
		else if (propertyName.equals("isThirdPartyEntitled"))
		{
			// True only when the entitlement string is exactly 'integrator', which is entitlement
			// code 4.
			value = "integrator".equals(folio.getEntitlementType());
		}
		else if (propertyName.equals("storeDescription"))
		{
			value = newValue == null ? folio.getStoreDescription() : newValue;
		}

		return value;

	}

	/**
	 * Subclasses deliver the changes for the given folio. They receive only the changed keys, not
	 * a full folio JSON.
	 */
	protected abstract void sendFolioUpdate(JSONObject changesJson, Folio folio) throws JSONException;

	/**
	 * Both handlers stay null until init runs.
	 */
	private Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler = null;
	private Signal.Handler<List<Operation<?>>> _folioCurrentOperationsChanged = null;
}
