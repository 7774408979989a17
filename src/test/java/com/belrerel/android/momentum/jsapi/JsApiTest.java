/*
 * Drives the JsApiMediator bridge the way page script would, through HtmlLibraryTest's helpers:
 * act sends one action to a service path, run carries a transaction through and returns the
 * updates sent about it, and received and updates read back what the page got. The Page shadow's
 * LOADED list grows with what is loaded into the page, which is why the tests clear it first and
 * count it to prove an action went unanswered. Each test gets a fresh temporary folder and a local
 * server on it, stopped afterwards.
 */
package com.belrerel.android.momentum.jsapi;

import static com.belrerel.android.momentum.AppTestSupport.find;
import static com.belrerel.android.momentum.HtmlLibraryTest.act;
import static com.belrerel.android.momentum.HtmlLibraryTest.received;
import static com.belrerel.android.momentum.HtmlLibraryTest.updates;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.belrerel.android.momentum.AppTestSupport;
import com.belrerel.android.momentum.HtmlLibraryFragment;
import com.belrerel.android.momentum.HtmlLibraryTest;
import com.belrerel.android.momentum.LibraryActivity;
import com.belrerel.android.momentum.WebViewActivity;
import com.belrerel.android.momentum.folioview.FolioActivity;
import com.belrerel.android.momentum.library.settings.SettingsActivity;
import com.belrerel.android.momentum.webview.DpsAbstractWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The JS API's rules as the HTML library's page meets them through the bridge: the services'
 * initial state, refused and unknown requests, calls that open native screens, a refused purchase's
 * error code, sign-in and sign-out transactions and their updates; and the reader's side, the
 * reading API that trusted web content gets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HtmlLibraryTest.Page.class)
public class JsApiTest {
	/**
	 * A new folder for each test, removed afterwards, so server content never carries over.
	 */
	@Rule public TemporaryFolder _temp = new TemporaryFolder();
	private LocalServer _server;

	@Before
	public void startServer() throws Exception {
		// LOADED is static on the shadow, so without clearing it a test would see the previous
		// test's messages.
		HtmlLibraryTest.Page.LOADED.clear();
		// The folder is new and empty, so the library starts with no folios.
		_server = HtmlLibraryTest.startServer(_temp.newFolder("folios"));
	}

	@After
	public void stopServer() {
		_server.stop();
	}

	@Test
	public void thePagesRequestsAreAnsweredByTheBridgesRules() throws Exception {
		HtmlLibraryFragment library = HtmlLibraryTest.startHtmlLibrary();
		LibraryActivity activity = (LibraryActivity) library.getActivity();
		JsApiMediator bridge = HtmlLibraryTest.openBridge((WebView) library.getView());

		// _initialize: every service's state, in the mediator's order
		List<String> paths = new ArrayList<>();
		// Each _initialize entry carries a service's path and its initial state under "update";
		// the order of the paths is part of what is checked.
		for (JSONObject service : received("_initialize")) {
			paths.add(service.getString("path"));
		}
		assertEquals("[authenticationService, libraryService, transactionManager, dialogService, deviceService, "
				+ "configurationService, analyticsService, settingsService]", paths.toString());
		assertFalse(received("_initialize").get(0).getJSONObject("update").getBoolean("isUserAuthenticated"));
		// An empty folioMap follows from the empty server folder.
		assertEquals("[]", received("_initialize").get(1).getJSONObject("update").getJSONArray("folioMap").toString());

		// an unknown transaction type, and a download of a folio the library lacks, are removed
		act(bridge, "add", "transactionManager", "{\"type\":\"NoSuchTransaction\",\"id\":\"lib-1\"}");
		act(bridge, "add", "transactionManager", "{\"type\":\"DownloadTransaction\",\"id\":\"lib-2\",\"folio\":\"nosuch\"}");
		// Each refused add is answered with a remove carrying the same id, in the order the adds
		// were sent.
		assertEquals("[{\"remove\":\"lib-1\"}, {\"remove\":\"lib-2\"}]", updates("transactionManager._allTransactions").toString());

		// an unknown service, action or method is dropped without an answer
		int sent = HtmlLibraryTest.Page.LOADED.size();
		act(bridge, "call", "noSuchService", "{\"method\":\"x\"}");
		act(bridge, "remove", "transactionManager", "{\"type\":\"LibraryUpdateTransaction\",\"id\":\"lib-3\"}");
		act(bridge, "call", "transactionManager._allTransactions['lib-9']", "{\"method\":\"start\"}");
		assertEquals(sent, HtmlLibraryTest.Page.LOADED.size());

		// a call with a callback is answered with it
		act(bridge, "call", "configurationService", "{\"method\":\"canOpenURL\",\"url\":\"http://127.0.0.1/\",\"callbackId\":\"c1\"}");
		assertEquals(1, updates("configurationService").size());
		assertEquals("c1", new JSONObject(updates("configurationService").get(0)).getJSONObject("update").getString("callbackId"));

		// the page's calls open the native screens
		act(bridge, "call", "authenticationService", "{\"method\":\"displaySignIn\"}");
		// The dialog is shown asynchronously, so the test polls for the fragment tagged
		// authDialog.
		AppTestSupport.waitFor("the sign-in dialog", () -> activity.getFragmentManager().findFragmentByTag("authDialog") != null);
		act(bridge, "call", "dialogService", "{\"method\":\"open\",\"url\":\"http://127.0.0.1/page\"}");
		// getNextStartedActivity removes the intent it returns, so each check consumes the next
		// started screen in order.
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName() + " http://127.0.0.1/page", web.getComponent().getClassName() + " " + web.getStringExtra("url"));
		act(bridge, "call", "settingsService", "{\"method\":\"displaySettingsDialog\"}");
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// a purchase the store refuses ends with the purchase error code
		HtmlLibraryTest.run(bridge, "lib-4", "{\"type\":\"LibraryUpdateTransaction\"}");
		List<String> purchase = HtmlLibraryTest.run(bridge, "lib-5", "{\"type\":\"PurchaseTransaction\",\"folio\":\"paid\"}");
		// The test expects the purchase's updates to end in error code -210.
		assertTrue(purchase.toString(), purchase.contains("{\"update\":{\"error\":{\"code\":-210}}}"));

		// sign-in and sign-out from the page: the transaction's state and the user's state reach
		// the page; the page's own adds are not echoed back to it
		List<String> signIn = HtmlLibraryTest.run(bridge, "lib-6", "{\"type\":\"UserSigninTransaction\",\"username\":\""
				+ AppTestSupport.USER + "\",\"password\":\"" + AppTestSupport.PASSWORD + "\"}");
		// The sign-in's own updates must include state 400, and the authentication service's
		// updates must then report the user as signed in.
		assertTrue(signIn.toString(), signIn.toString().contains("\"state\":400"));
		assertTrue(updates("authenticationService").toString(), updates("authenticationService").toString().contains("\"isUserAuthenticated\":true"));
		HtmlLibraryTest.run(bridge, "lib-7", "{\"type\":\"UserSignoutTransaction\"}");
		List<String> auth = updates("authenticationService");
		// Only the latest authentication update counts, since earlier ones still show the
		// signed-in state.
		assertTrue(auth.toString(), auth.get(auth.size() - 1).contains("\"isUserAuthenticated\":false"));
		assertFalse(updates("transactionManager._allTransactions").toString().contains("\"add\""));
	}

	@Test
	public void aRefusedSignInEndsWithTheInvalidCredentialsCode() throws Exception {
		JsApiMediator bridge = HtmlLibraryTest.openBridge((WebView) HtmlLibraryTest.startHtmlLibrary().getView());
		List<String> signIn = HtmlLibraryTest.run(bridge, "lib-1", "{\"type\":\"UserSigninTransaction\",\"username\":\""
				+ AppTestSupport.USER + "\",\"password\":\"wrong\"}");
		// With a wrong password the transaction is expected to end in error code -150.
		assertTrue(signIn.toString(), signIn.contains("{\"update\":{\"error\":{\"code\":-150}}}"));
	}

	@Test
	public void trustedWebContentInTheReaderGetsTheReadingApi() throws Exception {
		// Builds a two-article folio by hand: the root Folio.xml names articles a and b, and each
		// article gets the sample's page.png, a web.html and its own Folio.xml with one portrait
		// raster page and a trusted web overlay that starts by itself.
		File folio = _temp.newFolder("reading");
		Files.write(new File(folio, "Folio.xml").toPath(), ("<folio id=\"reading\" magazineTitle=\"Reading\" orientation=\"portrait\""
				+ " targetDimensions=\"1024x768\"><article id=\"a\" title=\"A\"/><article id=\"b\" title=\"B\"/></folio>").getBytes(StandardCharsets.UTF_8));
		for (String article : new String[] {"a", "b"}) {
			new File(folio, article).mkdirs();
			Files.copy(new File(AppTestSupport.FOLIOS, "sample/article1/page.png").toPath(), new File(folio, article + "/page.png").toPath());
			Files.write(new File(folio, article + "/web.html").toPath(), "<html><body>web</body></html>".getBytes(StandardCharsets.UTF_8));
			Files.write(new File(folio, article + "/Folio.xml").toPath(), ("<contentStack id=\"" + article + "\" title=\"" + article.toUpperCase()
					+ "\" layout=\"vertical\" targetDimensions=\"1024x768\"><portraitAssets><asset><content source=\"page.png\" type=\"raster\""
					+ " width=\"768\" height=\"1024\"/></asset></portraitAssets><portraitOverlays><overlay type=\"webview\" id=\"web\""
					+ " bounds=\"0,0,300,200\" uri=\"web.html\" autoStart=\"true\" isTrustedContent=\"true\"/></portraitOverlays></contentStack>")
					.getBytes(StandardCharsets.UTF_8));
		}
		// folio_dir points the reader at the folder; setup() takes the activity through create,
		// start and resume.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class).putExtra("folio_dir", folio.getAbsolutePath());
		FolioActivity reader = Robolectric.buildActivity(FolioActivity.class, open).setup().get();
		// The overlay's web view is added after the activity is set up, so it is polled for.
		AppTestSupport.waitFor("the web overlay", () -> find(reader.getWindow().getDecorView(), DpsAbstractWebView.class) != null);
		DpsAbstractWebView web = find(reader.getWindow().getDecorView(), DpsAbstractWebView.class);

		// The reader's web view registers the bridge under this interface name; for trusted
		// content it is expected to be the reading-API subclass.
		JsApiMediator bridge = (JsApiMediator) shadowOf(web).getJavascriptInterface("_adobedps_native_bridge");
		assertTrue(bridge instanceof ReadingApiMediator);
		// The two events stand in for page script: the bridge's location first, then the reading
		// API's readiness, after which the services' initial state is expected.
		bridge.out("{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"window.library\"}}");
		bridge.out("{\"event\":{\"type\":\"ReadingAPIReady\",\"version\":\"2.0\",\"id\":\"read\"}}");
		List<String> services = new ArrayList<>();
		for (JSONObject service : received("_initialize")) {
			services.add(service.toString());
		}
		// Entry 0 is readingService, with the title taken from magazineTitle; entry 6 is
		// folioDataService, counting the two articles.
		assertTrue(services.toString(), services.get(0).contains("\"path\":\"readingService\"") && services.get(0).contains("\"title\":\"Reading\""));
		assertTrue(services.toString(), services.get(6).contains("\"path\":\"folioDataService\"") && services.get(6).contains("\"totalArticlesInFolio\":2"));

		// ReadingAPIActions carries a batch of actions; this one asks for the article position
		// with numeric callback id 5.
		bridge.out("{\"event\":{\"type\":\"ReadingAPIActions\",\"actions\":[{\"action\":\"call\",\"path\":\"folioDataService\","
				+ "\"data\":{\"method\":\"getArticlePosition\",\"callbackId\":5}}]}}");
		// Index 0 is expected, as the reader is still on the first article.
		assertTrue(updates("folioDataService").toString(), updates("folioDataService").toString().contains("\"currentIndexInFolio\":0"));
	}
}
