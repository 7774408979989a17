/*
 * Reads the app's settings resource and checks what SettingsService gives for it, then reads a
 * made-up settings XML through LocalSettingsReader. contextReading wraps the application so that
 * every raw resource opens the given XML, which is how the second test controls the reader's
 * input.
 */
package com.belrerel.android.momentum.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.foliomodel.TargetDimension;
import com.belrerel.android.momentum.library.model.Marketplace;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The local settings (res/raw/application_settings.xml) as the app reads them at start.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsServiceTest {

	@Test
	public void readsTheApplicationSettings() {
		SettingsService settings = MainApplication.getApplication().getApplicationGraph().get(SettingsService.class);
		// Values come from res/raw/application_settings.xml, so changing that file changes these
		// expectations.
		assertEquals("local-account", settings.getString("AccountId"));
		assertFalse(settings.isAdobeContentViewer());
		assertTrue(settings.getString("SignInUi/CreateAccountUrl").endsWith("/pages/createAccount"));
		assertEquals(Boolean.TRUE, settings.getBoolean("Analytics/ShowOptInDialog"));
		assertEquals(2.0f, settings.getFloat("ScaleUpFoliosMaximum"), 0f);
		assertEquals("local.subscription", settings.getString("Marketplace/Amazon/DefaultSubscription"));
		assertEquals(Marketplace.GOOGLE, settings.getMarketplace());
		// Five renditions here match the five sizes in the server string below.
		assertEquals(5, settings.getSupportedRenditions().size());
		assertEquals("1024x600,1024x768,1280x800,1920x1200,2048x1536", settings.getSupportedRenditionsAsServerString());
	}

	@Test
	public void onlyTheAndroidSettingsAreReadWithTheirPathsAsKeys() {
		// Only the Android block counts: the iOS and Windows blocks also hold AccountId and After,
		// and their values must not appear.
		String xml = "<?xml version='1.0' encoding='utf-8'?>\n<Settings>\n"
				+ "<iOS><AccountId>ios</AccountId><After><Deep>i</Deep></After></iOS>\n"
				+ "<Android>\n"
				+ "  <AccountId>  account  </AccountId>\n"
				+ "  <Empty/><Blank>   </Blank>\n"
				+ "  <Group>\n    <Inner><Deep>d</Deep></Inner>\n    <Leaf>l</Leaf>\n  </Group>\n"
				+ "  <Marketplace><Amazon><DefaultSubscription>sku</DefaultSubscription></Amazon></Marketplace>\n"
				+ "  <SupportedRenditions>\n    <Rendition ShortEdge='768' LongEdge='1024'/>\n"
				+ "    <Rendition ShortEdge='wide' LongEdge='1024'/>\n    <Rendition LongEdge='1024'/>\n"
				+ "    <Rendition ShortEdge='1024' LongEdge='768'/>\n  </SupportedRenditions>\n"
				+ "  <After>a</After>\n"
				+ "</Android>\n<Windows><After>w</After></Windows>\n</Settings>\n";

		// Keys are element paths joined with "/", so nested leaves give "Group/Inner/Deep" and
		// "Group/Leaf".
		Map<String, Object> settings = new LocalSettingsReader(contextReading(xml)).getSettings();

		// Empty and blank-only elements get no key, while "Marketplace" and "SupportedRenditions"
		// get keys of their own.
		assertEquals(new HashSet<String>(Arrays.asList("AccountId", "Group/Inner/Deep", "Group/Leaf", "Marketplace",
				"Marketplace/Amazon/DefaultSubscription", "SupportedRenditions", "After")), settings.keySet());
		// Text is trimmed: "  account  " becomes "account".
		assertEquals("account", settings.get("AccountId"));
		assertEquals("d", settings.get("Group/Inner/Deep"));
		assertEquals("l", settings.get("Group/Leaf"));
		// The Marketplace key holds the name of its child element.
		assertEquals("Amazon", settings.get("Marketplace"));
		assertEquals("a", settings.get("After"));
		// Of four renditions only the one with a numeric ShortEdge below its LongEdge is kept; the
		// non-numeric, missing and swapped ones are dropped.
		assertEquals(Arrays.asList(new TargetDimension(1024, 768)), settings.get("SupportedRenditions"));
	}

	/** The application, with its settings resource replaced by the XML given. */
	private static Context contextReading(final String xml) {
		Context app = RuntimeEnvironment.getApplication();
		Resources base = app.getResources();
		// A Resources built on the app's own assets and configuration, overriding only
		// openRawResource.
		final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public InputStream openRawResource(int id) {
				// Every raw resource id gives the same XML, encoded with the platform's default
				// charset.
				return new ByteArrayInputStream(xml.getBytes());
			}
		};
		// Only getResources is replaced, so everything else still goes to the application.
		return new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return resources;
			}
		};
	}
}
