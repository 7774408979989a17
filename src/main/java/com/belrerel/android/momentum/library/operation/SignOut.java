/*
 * Logs the user out, then brings locally stored folios in line with what the user still owns. In
 * the content-viewer mode reported by SettingsService, running downloads are cancelled and folios
 * that are not installed are removed. Otherwise, folios are grouped by product id, paid downloads
 * are stopped, and when online the server's entitlement list is applied, with unmatched folios
 * marked unowned. When offline, or when the entitlement request fails, only "integrator"
 * entitlements are cleared.
 */
package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.auth.AuthenticationProvider;
import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.entitlement.Entitlement;
import com.belrerel.android.momentum.entitlement.EntitlementService;
import com.belrerel.android.momentum.entitlement.exceptions.EntitlementException;
import com.belrerel.android.momentum.library.model.LibraryModel;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.vo.FolioDescriptor;
import com.belrerel.android.momentum.persistence.PersistenceManager;
import com.belrerel.android.momentum.utils.NetworkUtils;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class SignOut extends Operation<Void> {

	@Inject
	AuthenticationProvider _authenticationProvider;
	@Inject
	EntitlementService			 _entitlementService;
	@Inject
	SettingsService					 _settingsService;
	@Inject
	LibraryModel						 _libraryModel;
	@Inject
	PersistenceManager			 _persistenceManager;
	@Inject
	NetworkUtils						 _networkUtils;

	protected SignOut() {
		super(true);
	}

	@Override
	public void postConstruct() {
		super.postConstruct();

		// Uses the injected library model, so injection must happen before this call.
		this.setOwner(this._libraryModel);
	}

	@Override
	protected void doWork() throws Throwable {
		// Log out right away
		this._authenticationProvider.logout();

		// Then take care of cleaning up folios, based on context
		if (_settingsService.isAdobeContentViewer()) {
			this.doWorkForAdobeContentViewer();
		} else {
			boolean modelNeedsPersistence = false;

			// Folios without a product id are left out of this grouping and of every later update;
			// one id can map to several folios.
			Multimap<String, Folio> folioProductIdMap = HashMultimap.create();

			for (Folio folio : _libraryModel.getFolios().values()) {
				if (!Strings.isNullOrEmpty(folio.getProductId())) {

					folioProductIdMap.put(folio.getProductId(), folio);

					// Only paid folios with an entitlement type have their download stopped, and
					// only when their current state-changing operation is a download.
					if (!folio.isFree() && folio.isDownloading() && folio.getEntitlementType() != null) {
						// stop the download
						Operation op = folio.getCurrentStateChangingOperation();
						if (op != null && op instanceof BaseFolioDownload) {
							op.cancel();
						}
					}
				}
			}

			if (this._networkUtils.isOnline()) {

				// tracks folio updates made from the entitlement list
				boolean foliosUpdated = false;
				try {
					// get entitlements from server
					List<Entitlement> entitlements = this._entitlementService.getEntitlements();
					if (entitlements != null) {
						// iterate the entitlements
						for (final Entitlement entitlement : entitlements) {
							// look in folios for this entitlement
							Collection<Folio> targetFolios = folioProductIdMap.get(entitlement.productId);
							// Guava returns an empty collection, not null, for a product id with
							// no folios.
							if (!targetFolios.isEmpty()) {
								// we found it
								for (final Folio targetFolio : targetFolios) {
									FolioDescriptor descriptor = new FolioDescriptor();
									descriptor.id = targetFolio.getId();
									descriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
									descriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
									descriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
									// Any true result from updateWith sets foliosUpdated. For
									// example, an entitlement for product p1 with two folios
									// updates both, and then p1 is removed so that those folios
									// are not marked unowned below.
									foliosUpdated |= targetFolio.updateWith(this._key, descriptor) || foliosUpdated;
								}

								// remove from target list
								folioProductIdMap.removeAll(entitlement.productId);
							} else {
								DpsLog.e(DpsLogCategory.AUTHENTICATION, "A pending update for folio with product id %s " + "could not complete because the folio could not be found.", entitlement.productId);
							}
						}
						// everything left is no longer owned
						for (final Folio targetFolio : folioProductIdMap.values()) {
							FolioDescriptor descriptor = new FolioDescriptor();
							descriptor.id = targetFolio.getId();
							// An empty entitlement type marks the folio as no longer entitled; the
							// subscriber fields stay unset.
							descriptor.entitlementType = "";
							foliosUpdated |= targetFolio.updateWith(this._key, descriptor) || foliosUpdated;
						}

						// Persisting happens here on the success path, so modelNeedsPersistence
						// stays false and no second persist follows.
						if (foliosUpdated) {
							this._libraryModel.persist();
						}
					}
				} catch (EntitlementException e) {
					DpsLog.e(DpsLogCategory.AUTHENTICATION, e, "exception while trying to get entitlements.");
					// integrator entitlements are local - clear out folio states
					if (this.clearIntegratorEntitlements(folioProductIdMap.values()) || foliosUpdated) {
						modelNeedsPersistence = true;
					}
				}

			} else {

				// integrator entitlements are local - clear out folio states
				if (this.clearIntegratorEntitlements(folioProductIdMap.values())) {
					modelNeedsPersistence = true;
				}
			}

			if (modelNeedsPersistence) {
				// persist changes
				this._libraryModel.persist();
			}
		}
	}

	/**
	 * Cancels every running folio download, then removes the folios that are not installed,
	 * persists the model, and only then calls unpersist() on each removed folio.
	 */
	private void doWorkForAdobeContentViewer() throws Throwable {
		List<Folio> folios = new ArrayList<Folio>();
		for (Folio folio : this._libraryModel.getFolios().values()) {
			Operation op = folio.getCurrentStateChangingOperation();
			if (op instanceof BaseFolioDownload) {
				// Stop the download
				op.cancel();
			}
			if (!folio.isInstalled()) {
				// Remove the folio completely
				folios.add(folio);
			}
		}
		if (folios.size() > 0) {
			this._libraryModel.removeFolios(this._key, folios);
			this._libraryModel.persist();
			for (Folio folio : folios) {
				folio.unpersist();
			}
		}
	}

	/**
	 * Blanks the entitlement type of each "integrator" folio and returns true if any update
	 * changed a folio; an empty collection gives false.
	 */
	private boolean clearIntegratorEntitlements(Collection<Folio> folios) {
		boolean modelNeedsPersistence = false;

		for (Folio folio : folios) {
			if ("integrator".equals(folio.getEntitlementType())) {
				FolioDescriptor folioDescriptor = new FolioDescriptor();
				folioDescriptor.id = folio.getId();
				folioDescriptor.entitlementType = "";
				modelNeedsPersistence = folio.updateWith(this._key, folioDescriptor) || modelNeedsPersistence;
			}
		}

		return modelNeedsPersistence;
	}
}
