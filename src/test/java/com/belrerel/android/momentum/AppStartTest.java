/*
 * Starts the library screen against the local replacement server on Wi-Fi, then checks that the
 * server's sample folio shows and that the object graph the application built validates. The
 * server runs only for the length of each test.
 */
package com.belrerel.android.momentum;

import static org.junit.Assert.assertTrue;

import android.view.View;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private LocalServer _server;

	@Before
	public void startServer() throws Exception {
		_server = AppTestSupport.startServer();
	}

	@After
	public void stopServer() {
		_server.stop();
	}

	@Test
	public void startsAndListsTheServersFolios() throws Exception {
		final LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		final View screen = activity.getWindow().getDecorView();
		// The list comes from background work, so the main looper is run until the screen's
		// visible text names the folio.
		AppTestSupport.waitFor("the sample folio's cover", () -> AppTestSupport.textOf(screen).contains("Sample Magazine"));
		// Every entry of the module's injects list resolves in the graph the application built.
		MainApplication.getApplication().getApplicationGraph().validate();
	}
}
