/*
 * Opens the reader on a copy of the sample folio whose second article has lost its Folio.xml, and
 * checks that the error reaches the local server's logging endpoint. A server starts before each
 * test and stops after it. articleError scans the server's logged events for the first one with
 * code ViewerArticleError; the test polls for that event, then checks its issue, account,
 * description and data fields.
 */
package com.belrerel.android.momentum.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.belrerel.android.momentum.AppTestSupport;
import com.belrerel.android.momentum.folioview.FolioActivity;

import java.io.File;
import java.util.Map;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Server logging: a viewer error reaches the replacement server's logging endpoint.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggingServiceTest {
	@Rule
	public TemporaryFolder _temp = new TemporaryFolder();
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
	public void anArticleWithoutItsManifestIsLoggedToTheServer() throws Exception {
		File folio = copySample();
		// assertTrue makes the test fail at once if the copy has no such manifest to delete.
		assertTrue(new File(folio, "article2/Folio.xml").delete());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class);
		// The folio folder is passed as a file Uri under the folio_dir extra.
		intent.putExtra("folio_dir", Uri.fromFile(folio));
		Robolectric.buildActivity(FolioActivity.class, intent).setup();

		AppTestSupport.waitFor("the logged article error", () -> articleError() != null);
		Map<String, String> event = articleError();
		assertEquals("sample", event.get("issueId"));
		assertEquals("local-account", event.get("accountId"));
		// The field value is the failure message, so a mismatch shows what was logged.
		assertTrue(event.get("description"), event.get("description").contains("errorType=missingData"));
		assertTrue(event.get("data"), event.get("data").contains("articleId=article2"));
		assertTrue(event.get("data"), event.get("data").contains("underlayingReason=CannotLoadArticle"));
	}

	private Map<String, String> articleError() {
		for (Map<String, String> event : _server.getLoggedEvents()) {
			if ("ViewerArticleError".equals(event.get("code"))) {
				return event;
			}
		}
		// Null until such an event is logged, which keeps the poll above waiting.
		return null;
	}

	/** A copy of the sample folio that a test may break. */
	private File copySample() throws Exception {
		// Inside the temporary folder, so the broken copy is deleted after the test and the shared
		// sample stays whole.
		File to = new File(_temp.getRoot(), "sample");
		AppTestSupport.copyFolder(new File(AppTestSupport.FOLIOS, "sample").toPath(), to.toPath());
		return to;
	}
}
