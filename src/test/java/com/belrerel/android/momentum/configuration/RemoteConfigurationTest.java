/*
 * Checks that once the library starts and the app goes online, the configuration service's
 * endpoints end up in the settings. The service is read by reflection from SettingsService, the
 * test waits until it has fetched the endpoints, and then it compares each endpoint with the local
 * server's base URL plus its path.
 */
package com.belrerel.android.momentum.configuration;

import static org.junit.Assert.assertEquals;

import com.belrerel.android.momentum.AppTestSupport;
import com.belrerel.android.momentum.LibraryActivity;
import com.belrerel.android.momentum.MainApplication;

import java.lang.reflect.Field;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The endpoints of the configuration service reach the settings once the app is online.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigurationTest {
	private LocalServer _server;

	@Before
	public void startServer() throws Exception {
		// Each test gets its own server, stopped in @After.
		_server = AppTestSupport.startServer();
	}

	@After
	public void stopServer() {
		_server.stop();
	}

	@Test
	public void theConfigurationServicesEndpointsReachTheSettings() throws Exception {
		// Starting the library brings the app online, which makes the configuration service fetch
		// its endpoints.
		Robolectric.buildActivity(LibraryActivity.class).setup();
		SettingsService settings = MainApplication.getApplication().getApplicationGraph().get(SettingsService.class);
		// _configService is private, so reflection reads it to learn when the endpoints have been
		// retrieved.
		Field field = SettingsService.class.getDeclaredField("_configService");
		field.setAccessible(true);
		final ConfigService config = (ConfigService) field.get(settings);
		AppTestSupport.waitFor("the endpoints", config::hasRetrievedEndpoints);

		// The service names its host; the local settings keep their paths on it.
		String base = _server.getBaseUrl();
		// Host and port come from the service (the local server), the paths from the local
		// settings.
		assertEquals(base + "/fulfillment", settings.getString("Endpoints/FulfillmentOrigin"));
		assertEquals(base + "/edge", settings.getString("Endpoints/FulfillmentEdge"));
		assertEquals(base + "/entitlement", settings.getString("Endpoints/EntitlementOrigin"));
		assertEquals(base + "/signin", settings.getString("Endpoints/DirectEntitlement"));
		assertEquals(Integer.valueOf(2), settings.getInteger("Endpoints/DirectEntitlementVersion"));
	}
}
