package com.belrerel.android.momentum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import com.belrerel.android.momentum.folioview.FolioActivity;
import com.belrerel.android.momentum.jsapi.JsApiMediator;
import com.belrerel.android.momentum.library.HtmlLibraryView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import localserver.LocalServer;

import org.json.JSONArray;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The HTML library (HtmlLibraryFragment, HtmlLibraryView and its bridge) driven with the
 * JSON messages the page sends, and the native library's sign-in offer when signed out.
 * Robolectric's WebView runs no JavaScript: the test speaks for the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HtmlLibraryTest.Page.class)
public class HtmlLibraryTest {
	private LocalServer _server;

	/** Keeps every URL a WebView is asked to load: the bridge's javascript: calls into the page. */
	@Implements(WebView.class)
	public static class Page extends ShadowWebView {
		public static final List<String> LOADED = new CopyOnWriteArrayList<>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			LOADED.add(url);
			super.loadUrl(url);
		}
	}

	@Rule public TemporaryFolder _temp = new TemporaryFolder();

	@Before
	public void startServer() throws Exception {
		Page.LOADED.clear();
		_server = startServer(_temp.newFolder("folios"));
	}

	@After
	public void stopServer() {
		_server.stop();
	}

	/**
	 * The server's folios: the free sample with a cover and a paid folio. A device's app storage
	 * is mounted and has room; the host's is not unless a test says so.
	 */
	public static LocalServer startServer(File folios) throws Exception {
		Path sample = new File(AppTestSupport.FOLIOS, "sample").toPath();
		AppTestSupport.copyFolder(sample, folios.toPath().resolve("sample"));
		Files.copy(sample.resolve("article1/page.png"), folios.toPath().resolve("sample/preview_portrait.png"));
		new File(folios, "paid").mkdirs();
		Files.write(folios.toPath().resolve("paid/Folio.xml"), ("<folio id=\"paid\" magazineTitle=\"Paid Magazine\" isFree=\"false\""
				+ " targetDimensions=\"1024x768\"/>").getBytes(StandardCharsets.UTF_8));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppTestSupport.mountAppStorage();
		ShadowLog.stream = System.out;
		AppTestSupport.useWifi();
		return LocalServer.start(folios, AppTestSupport.USER, AppTestSupport.PASSWORD, LocalServer.DEFAULT_PORT);
	}

	/** Sends the page's messages to the bridge the library view offers. */
	public static JsApiMediator openBridge(WebView page) throws Exception {
		JsApiMediator bridge = (JsApiMediator) shadowOf(page).getJavascriptInterface("_adobedps_native_bridge");
		bridge.out("{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"window.library\"}}");
		bridge.out("{\"event\":{\"type\":\"LibraryAPIReady\",\"version\":\"2.0\",\"id\":\"lib\"}}");
		return bridge;
	}

	public static void act(JsApiMediator bridge, String action, String path, String data) {
		bridge.out("{\"event\":{\"type\":\"LibraryAPIActions\",\"actions\":[{\"action\":\"" + action + "\",\"path\":\"" + path
				+ "\",\"data\":" + data + "}]}}");
	}

	/**
	 * Adds a transaction as the page does, starts it and waits for its removal; returns the
	 * updates the page got for it.
	 */
	public static List<String> run(JsApiMediator bridge, String id, String data) throws Exception {
		act(bridge, "add", "transactionManager", "{\"id\":\"" + id + "\"," + data.substring(1));
		act(bridge, "call", "transactionManager._allTransactions['" + id + "']", "{\"method\":\"start\"}");
		AppTestSupport.waitFor(id + "'s end", () -> updates("transactionManager._allTransactions").contains("{\"remove\":\"" + id + "\"}"));
		return updates("transactionManager._allTransactions['" + id + "']");
	}

	/** The messages the bridge sent to the page with the given input type (_initialize, _update). */
	public static List<JSONObject> received(String type) throws Exception {
		List<JSONObject> messages = new ArrayList<>();
		String prefix = "javascript:window.library.input(";
		String suffix = ",'" + type + "')";
		for (String url : Page.LOADED) {
			if (url.startsWith(prefix) && url.endsWith(suffix)) {
				JSONArray batch = new JSONArray(url.substring(prefix.length(), url.length() - suffix.length()));
				for (int i = 0; i < batch.length(); i++) {
					messages.add(batch.getJSONObject(i));
				}
			}
		}
		return messages;
	}

	/** The updates sent to the page at the path, as text. */
	public static List<String> updates(String path) throws Exception {
		List<String> found = new ArrayList<>();
		for (JSONObject message : received("_update")) {
			if (path.equals(message.optString("path"))) {
				message.remove("path");
				found.add(message.toString());
			}
		}
		return found;
	}

	/**
	 * LibraryActivity shows the HTML library when the app's assets hold library/index.html; the
	 * test's assets do not (the page is the publisher's), so the test puts it in the library's
	 * place before the activity starts.
	 */
	public static HtmlLibraryFragment startHtmlLibrary() {
		ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class).create();
		HtmlLibraryFragment library = new HtmlLibraryFragment();
		controller.get().getFragmentManager().beginTransaction().replace(R.id.library_container, library, "libraryFragmentTag").commit();
		controller.start().resume().visible();
		return library;
	}

	@Test
	public void thePagesTransactionsListDownloadViewAndArchiveFolios() throws Exception {
		HtmlLibraryFragment library = startHtmlLibrary();
		LibraryActivity activity = (LibraryActivity) library.getActivity();
		HtmlLibraryView page = (HtmlLibraryView) library.getView();
		assertEquals("file:///android_asset/library/index.html", Page.LOADED.get(0));
		assertTrue(page.getSettings().getJavaScriptEnabled());
		JsApiMediator bridge = openBridge(page);
		assertEquals("the services' initial state", 8, received("_initialize").size());

		assertTrue(run(bridge, "lib-1", "{\"type\":\"LibraryUpdateTransaction\"}").toString().contains("\"state\":400"));
		JSONArray added = new JSONObject(updates("libraryService.folioMap").get(0)).getJSONArray("add");
		JSONObject folio = added.getJSONObject(0).getString("id").equals("sample") ? added.getJSONObject(0) : added.getJSONObject(1);
		assertEquals("Sample Magazine", folio.getString("title"));
		assertEquals(200, folio.getInt("state"));
		String on = "\"folio\":\"sample\"";
		String folioPath = "libraryService.folioMap['sample']";

		List<String> preview = run(bridge, "lib-2", "{\"type\":\"PreviewImageTransaction\"," + on + ",\"isPortrait\":true,\"width\":300,\"height\":400}");
		String cover = new JSONObject(preview.get(preview.size() - 1)).getJSONObject("update").getString("previewImageURL");
		assertTrue(preview.toString(), new File(cover).isFile());
		List<String> info = run(bridge, "lib-3", "{\"type\":\"FolioInfoTransaction\",\"productId\":\"sample\"}");
		assertTrue(info.toString(), info.toString().contains("\"folios\":[\"sample\"]"));

		List<String> download = run(bridge, "lib-4", "{\"type\":\"DownloadTransaction\"," + on + "}");
		assertEquals("[sample]", _server.getCompletedDownloads().toString());
		assertTrue(download.toString(), download.toString().contains("\"progress\":100") && download.toString().contains("\"state\":400"));
		assertTrue("the page hears the folio is installed", updates(folioPath).toString().contains("\"state\":1000"));

		while (shadowOf(activity).getNextStartedActivity() != null) {
			// the settings open a folio after its download; the page's view transaction opens it again
		}
		run(bridge, "lib-5", "{\"type\":\"ViewTransaction\"," + on + "}");
		Intent read = shadowOf(activity).getNextStartedActivity();
		assertEquals(FolioActivity.class.getName(), read.getComponent().getClassName());

		run(bridge, "lib-6", "{\"type\":\"ArchiveTransaction\"," + on + "}");
		List<String> folioUpdates = updates(folioPath);
		assertTrue(folioUpdates.toString(), folioUpdates.get(folioUpdates.size() - 1).contains("\"state\":200"));
	}

	@Test
	public void aSignedOutLibraryOffersSignIn() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class, launcher).setup().get();
		View screen = activity.getWindow().getDecorView();
		AppTestSupport.waitFor("the library", () -> AppTestSupport.textOf(screen).contains("Sample Magazine"));
		assertTrue(AppTestSupport.textOf(screen).contains(app.getString(R.string.sign_in)));

		shadowOf(activity).clickMenuItem(R.id.sign_in);
		AppTestSupport.waitFor("the sign-in dialog", () -> activity.getFragmentManager().findFragmentByTag("authDialog") != null);
		assertTrue(AppTestSupport.latestDialogText(), AppTestSupport.latestDialogText().startsWith(app.getString(R.string.sign_in)));
	}
}
