/*
 * Runs the library's download jobs against a local server serving a copy of the sample, from the
 * cover's buttons to the installed files. Setup mounts app storage with room, starts the server
 * and the library, waits for the Download button and takes the model's only folio. To hold or
 * break a download mid-way, tests install handlers for single paths on the server's inner
 * HttpServer, reached by reflection; pass() hands a held request back to the server's own handler,
 * and a latch decides when. Waits poll both the folio's current operation and the buttons.
 */
package com.belrerel.android.momentum.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.belrerel.android.momentum.AppTestSupport;
import com.belrerel.android.momentum.LibraryActivity;
import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.TestMainApplication;
import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.folioview.FolioActivity;
import com.belrerel.android.momentum.library.CoverView;
import com.belrerel.android.momentum.library.model.LibraryModel;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.Folio;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The download jobs from the library's cover: download, pause/resume/cancel, update, archive
 * and the download's error paths, against the replacement server serving a copy of the sample.
 */
@RunWith(RobolectricTestRunner.class)
public class FolioDownloadTest {
	/**
	 * Server path of the sample's second article part; holding it keeps a download running, and
	 * replacing its body damages it.
	 */
	private static final String PART2 = "/content/folios/sample/parts/article2";

	@Rule public TemporaryFolder _temp = new TemporaryFolder();

	private File _folios;
	private LocalServer _server;
	private LibraryActivity _library;
	private LibraryModel _model;
	private Folio _folio;

	@Before
	public void startLibrary() throws Exception {
		_folios = _temp.newFolder("folios");
		copy(new File(AppTestSupport.FOLIOS, "sample").toPath(), new File(_folios, "sample").toPath());
		ShadowLog.stream = System.out;
		AppTestSupport.useWifi();
		// a device's app storage is mounted and has room; the host's is neither unless a test says so
		File storage = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		// Both the global state and the app directory's own state are set to mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
		// Registers the app directory's block count, free blocks and available blocks, each
		// 100000, so the download finds room.
		ShadowStatFs.registerStats(storage, 100000, 100000, 100000);
		_server = LocalServer.start(_folios, AppTestSupport.USER, AppTestSupport.PASSWORD, LocalServer.DEFAULT_PORT);
		_library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		_model = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);
		AppTestSupport.waitFor("the sample's Download button", () -> shown(R.id.cover_download));
		// Only the sample is on the server at this point, so the first folio is it.
		_folio = _model.getFolios().values().iterator().next();
	}

	@After
	public void stopServer() {
		_server.stop();
	}

	@Test
	public void downloadsTheFolioIntoStorageAndReadsIt() throws Exception {
		click(R.id.cover_download);
		// Taken right after the click and kept, so its final state can be read after the folio has
		// let go of it.
		Operation<FolioDownloadProgress> download = (FolioDownload) _folio.getCurrentStateChangingOperation();
		waitForIdle("the Read button", R.id.cover_read);

		assertEquals(OperationState.COMPLETED, download.getState());
		assertEquals(FolioDownloadProgress.State.COMPLETED, download.getProgress().getState());
		// Total and downloaded bytes both equal the folio's download size.
		assertEquals(_folio.getDownloadSize(), download.getProgress().getTotalBytes());
		assertEquals(_folio.getDownloadSize(), download.getProgress().getBytesDownloaded());
		assertTrue(_folio.isInstalled());
		assertTrue(_folio.isViewable());
		// The server records one completed download, for the sample.
		assertEquals("[sample]", _server.getCompletedDownloads().toString());
		// The folio is installed directly under the app's external files directory.
		assertEquals(RuntimeEnvironment.getApplication().getExternalFilesDir(null), _folio.getRoot().getParentFile());
		assertEquals(2, _folio.getArticles().size());
		for (Article article : _folio.getArticles()) {
			assertTrue(article.isInstalled());
			assertTrue(new File(article.getRoot(), "Folio.xml").isFile());
		}
		// No notification is left once the download has finished.
		assertEquals(0, notifications().size());

		click(R.id.cover_read);
		assertEquals(FolioActivity.class.getName(), shadowOf(_library).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pausesResumesAndCancelsWithItsNotification() throws Exception {
		// The latch holds the article2 request until the test counts it down; await gives up after
		// 20 s, so a failing test doesn't block the server thread for good.
		CountDownLatch release = new CountDownLatch(1);
		intercept(PART2, exchange -> {
			await(release);
			pass(exchange);
		});
		click(R.id.cover_download);
		AppTestSupport.waitFor("the download's notification", () -> notifications().size() == 1);
		assertEquals("Sample Magazine", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		// the first article's part has high priority: once it is in, the folio can be read
		AppTestSupport.waitFor("the Read button while article2 downloads", () -> shown(R.id.cover_read) && shown(R.id.cover_cancel));
		int percent = notifications().get(0).extras.getInt(Notification.EXTRA_PROGRESS);
		// Part of the folio is in but not all, so the notification shows a percent strictly
		// between 0 and 100, and the same number appears on screen.
		assertTrue(percent > 0 && percent < 100);
		assertTrue(AppTestSupport.textOf(_library.getWindow().getDecorView()).contains(percent + "%"));
		Operation<?> download = _folio.getCurrentStateChangingOperation();

		// pause() returns true and the cover offers Download again; clicking it resumes the same
		// operation rather than starting another.
		assertTrue(download.pause());
		AppTestSupport.waitFor("the paused download's Download button", () -> shown(R.id.cover_download));
		assertEquals(OperationState.PAUSED, download.getState());
		click(R.id.cover_download);
		AppTestSupport.waitFor("the resumed download", () -> download.isActive() && !shown(R.id.cover_download));

		// Cancel while article2 is still held, then release it, so the held request ends and the
		// cancel must remove even the first article's files.
		click(R.id.cover_cancel);
		release.countDown();
		waitForIdle("the cancelled download's Download button", R.id.cover_download);
		assertFalse(_folio.isInstalled());
		assertFalse(_folio.getArticles().get(0).getRoot().exists());
		AppTestSupport.waitFor("the notification to go", () -> notifications().isEmpty());
	}

	@Test
	public void aNewDownloadPausesTheRunningOneUntilItIsDone() throws Exception {
		copy(new File(_folios, "sample").toPath(), new File(_folios, "second").toPath());
		File secondXml = new File(_folios, "second/Folio.xml");
		// The copy gets its own id and title, so the model sees a second folio after update().
		Files.writeString(secondXml.toPath(), Files.readString(secondXml.toPath()).replace("\"sample\"", "\"second\"").replace("Sample Magazine", "Second Magazine"));
		_model.update();
		AppTestSupport.waitFor("the second folio", () -> _model.getFolios().size() == 2 && cover("Second Magazine") != null);
		Folio second = _model.getFolios().values().stream().filter(f -> f.getId().equals("second")).findFirst().get();
		CountDownLatch release = new CountDownLatch(1);
		// The intercepted path names the sample only, so the second folio's parts are never held
		// and its download can finish while the first one waits.
		intercept(PART2, exchange -> {
			await(release);
			pass(exchange);
		});

		cover("Sample Magazine").findViewById(R.id.cover_download).performClick();
		Operation<?> first = _folio.getCurrentStateChangingOperation();
		AppTestSupport.waitFor("the first download to run", () -> notifications().size() == 1);
		cover("Second Magazine").findViewById(R.id.cover_download).performClick();
		// Starting the second download is expected to pause the first, which resumes only after
		// the second has installed and dropped its operation.
		AppTestSupport.waitFor("the first download paused by the second", first::isPaused);
		AppTestSupport.waitFor("the second download", () -> second.isInstalled() && second.getCurrentStateChangingOperation() == null);
		AppTestSupport.waitFor("the first download resumed", first::isActive);
		release.countDown();
		waitForIdle("the first download", R.id.cover_read);
		assertTrue(_folio.isInstalled());
	}

	@Test
	public void updatesToTheServersNewVersionAndArchives() throws Exception {
		click(R.id.cover_download);
		waitForIdle("the download", R.id.cover_read);
		File oldRoot = article2().getRoot();

		File folioXml = new File(_folios, "sample/Folio.xml");
		// Adding serverVersion="2" and a new file in article2 gives the server a newer version,
		// which update() turns into an Update button.
		Files.writeString(folioXml.toPath(), Files.readString(folioXml.toPath()).replace("<folio id=\"sample\"", "<folio id=\"sample\" serverVersion=\"2\""));
		Files.writeString(new File(_folios, "sample/article2/added.txt").toPath(), "new in version 2");
		_model.update();
		AppTestSupport.waitFor("the Update button", () -> shown(R.id.cover_update));
		click(R.id.cover_update);
		waitForIdle("the update", R.id.cover_read);

		assertEquals(2, _folio.getInstalledVersion());
		assertEquals(2, _folio.getArticles().size());
		assertEquals("new in version 2", Files.readString(new File(article2().getRoot(), "added.txt").toPath()));
		// The update must install article2 under a new root and delete the old one.
		assertFalse(oldRoot.equals(article2().getRoot()) || oldRoot.exists());
		assertTrue(new File(_folio.getArticles().get(0).getRoot(), "Folio.xml").isFile());

		click(R.id.cover_archive);
		waitForIdle("the archived folio's Download button", R.id.cover_download);
		assertFalse(_folio.isInstalled());
		assertFalse(_folio.isViewable());
		assertFalse(article2().getRoot().exists());
	}

	/** The content viewer: the app with the settings' AccountId emptied. */
	public static class ContentViewerApplication extends TestMainApplication {
		@Override
		@SuppressWarnings("unchecked")
		public void onCreate() {
			super.onCreate();
			try {
				Field settings = SettingsService.class.getDeclaredField("_settings");
				settings.setAccessible(true);
				((Map<String, Object>) settings.get(getApplicationGraph().get(SettingsService.class))).put("AccountId", "");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Test
	@Config(application = ContentViewerApplication.class)
	public void archivingWhileSignedOutInTheContentViewerRemovesTheCover() throws Exception {
		click(R.id.cover_download);
		waitForIdle("the download", R.id.cover_read);
		click(R.id.cover_archive);
		// Here archiving removes the cover altogether instead of returning it to Download.
		AppTestSupport.waitFor("the archived folio's cover to go", () -> !AppTestSupport.textOf(_library.getWindow().getDecorView()).contains("Sample Magazine"));
	}

	@Test
	public void failedDownloadsSayWhyAndResume() throws Exception {
		useNetwork(false);
		click(R.id.cover_download);
		waitForAlert(R.string.download_network_unavailable);

		useNetwork(true);
		// A 403 with length -1 sends no body, so the download-permission check fails.
		intercept("/fulfillment/downloadAllowed", exchange -> {
			exchange.sendResponseHeaders(403, -1);
			exchange.close();
		});
		click(R.id.cover_download);
		waitForAlert(R.string.download_failed);
		// Removed so the next attempt reaches the permission check on the server again.
		removeIntercept("/fulfillment/downloadAllowed");

		intercept(PART2, exchange -> {
			// A 200 with the wrong bytes; the checksum check is expected to reject it and leave
			// the folio uninstalled.
			byte[] damaged = "not the archive".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, damaged.length);
			exchange.getResponseBody().write(damaged);
			exchange.close();
		});
		click(R.id.cover_download);
		waitForAlert(R.string.download_invalid_md5);
		assertFalse(_folio.isInstalled());
		removeIntercept(PART2);

		// With both intercepts gone, a plain retry completes and brings article2's page.pdf.
		click(R.id.cover_download);
		waitForIdle("the download", R.id.cover_read);
		assertTrue(new File(article2().getRoot(), "page.pdf").isFile());
	}

	private Article article2() {
		return _folio.getArticles().get(1);
	}

	/** The library's cover that shows the title. */
	private View cover(String title) {
		// Walks up from each touchable view to its enclosing CoverView and returns the first whose
		// text contains the title; unlike findViewById, this tells two covers apart.
		for (View view : _library.getWindow().getDecorView().getTouchables()) {
			View parent = view;
			while (parent != null && !(parent instanceof CoverView)) {
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
			if (parent != null && AppTestSupport.textOf(parent).contains(title)) {
				return parent;
			}
		}
		return null;
	}

	private boolean shown(int id) {
		// findViewById returns the first view with the id in the activity, which is why tests with
		// two folios use cover() instead.
		View view = _library.findViewById(id);
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	private void click(int id) {
		// Fails at once if the button is hidden, instead of clicking a view the user could not
		// reach.
		assertTrue(shown(id));
		_library.findViewById(id).performClick();
	}

	/** Waits until the folio has no operation left and the button shows. */
	private void waitForIdle(String what, int button) throws Exception {
		AppTestSupport.waitFor(what, () -> _folio.getCurrentStateChangingOperation() == null && shown(button));
	}

	/** Waits for the alert with the message, then closes it. */
	private void waitForAlert(int message) throws Exception {
		String text = _library.getString(message);
		AppTestSupport.waitFor("the alert " + text, () -> AppTestSupport.latestDialogText().contains(text));
		// Dismissed so it is not found as the latest dialog by the next waitForAlert, then the
		// stalled download must offer Download again.
		ShadowDialog.getLatestDialog().dismiss();
		AppTestSupport.waitFor("the stalled download's Download button", () -> shown(R.id.cover_download));
	}

	/** Wi-Fi or no network, and the broadcast that tells the app. */
	private static void useNetwork(boolean wifi) {
		if (wifi) {
			AppTestSupport.useWifi();
		} else {
			shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		}
		// The broadcast tells the app about the change, and idling the main looper runs its
		// receivers before this method returns.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Sends the requests for one path of the replacement server to the handler instead. */
	private void intercept(String path, HttpHandler handler) throws Exception {
		// HttpServer picks the context with the longest matching prefix, so this path wins over
		// the server's own contexts; creating the same path twice throws, which is why
		// removeIntercept exists.
		httpServer().createContext(path, handler);
	}

	private void removeIntercept(String path) throws Exception {
		httpServer().removeContext(path);
	}

	private HttpServer httpServer() throws Exception {
		// The inner HttpServer is the private _server field of LocalServer.
		Field server = LocalServer.class.getDeclaredField("_server");
		server.setAccessible(true);
		return (HttpServer) server.get(_server);
	}

	/** Lets the replacement server answer an intercepted request. */
	private void pass(HttpExchange exchange) {
		try {
			// The server's private handle method; any reflection failure becomes an
			// IllegalStateException in the handler thread.
			Method handle = LocalServer.class.getDeclaredMethod("handle", HttpExchange.class);
			handle.setAccessible(true);
			handle.invoke(_server, exchange);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void await(CountDownLatch latch) {
		try {
			// The timeout result is ignored: after 20 s the request simply goes on, and an
			// interrupt restores the thread's flag.
			latch.await(20, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void copy(Path from, Path to) throws Exception {
		// Files.walk yields a directory before its contents, so each target directory exists
		// before its files are copied; REPLACE_EXISTING lets a copy land over existing files.
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// Relativizing and resolving through a string joins paths that may come from
				// different file systems.
				Path target = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
