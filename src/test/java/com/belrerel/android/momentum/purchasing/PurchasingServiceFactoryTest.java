/*
 * Checks that PurchasingServiceFactory returns an AmazonPurchasingService once the settings name
 * that marketplace. It also checks that a purchase on that service answers ERROR.
 */
package com.belrerel.android.momentum.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.configuration.SettingsService;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchasingServiceFactoryTest {

	/** Settings that name the Amazon store get it, and it refuses a purchase as the user has not paid. */
	@Test
	@SuppressWarnings("unchecked")
	public void theAmazonMarketplaceBuysThroughAmazon() throws Exception {
		SettingsService settings = MainApplication.getApplication().getApplicationGraph().get(SettingsService.class);
		// The private _settings map is written through reflection, so no settings file is needed.
		// This must happen before the factory is asked for a service.
		Field values = SettingsService.class.getDeclaredField("_settings");
		values.setAccessible(true);
		((Map<String, Object>) values.get(settings)).put("Marketplace", "Amazon");

		PurchasingService store = MainApplication.getApplication().getApplicationGraph().get(PurchasingServiceFactory.class).getPurchasingService();
		assertTrue(String.valueOf(store), store instanceof AmazonPurchasingService);
		// The purchase passes a null first argument, product id "paid" and an empty last argument.
		assertEquals(PurchasingService.Response.ERROR, store.purchase(null, "paid", "").response);
	}
}
