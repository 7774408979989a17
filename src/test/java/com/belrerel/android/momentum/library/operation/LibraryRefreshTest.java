/*
 * Runs the library screen under Robolectric against a local server that serves folios from a
 * temporary folder. It checks the full refresh, the refresh of one folio, sign-in and sign-out, a
 * sign-in the server no longer knows, recovery once the network returns, and the
 * metered-connection prompt across a rotation. setUp fills the folder before the server starts: a
 * copy of the sample folio, plus a paid folio that holds only its Folio.xml. The tests share the
 * LibraryModel from the application graph. awaitDone and awaitIdle poll that model until it
 * reports no state-changing operation, so each assertion runs after the refresh that an operation
 * may start.
 */
package com.belrerel.android.momentum.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belrerel.android.momentum.AppTestSupport;
import com.belrerel.android.momentum.LibraryActivity;
import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.ViewerException;
import com.belrerel.android.momentum.ViewerExceptionCode;
import com.belrerel.android.momentum.entitlement.EntitlementService;
import com.belrerel.android.momentum.library.model.LibraryModel;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.utils.NetworkUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The library refresh, one folio's refresh, and sign-in/sign-out against the replacement server,
 * serving a copy of the sample folio and a paid folio from a folder of this test's own.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryRefreshTest {
	/**
	 * The root of the served folios; JUnit deletes it after each test, so a test may change or
	 * remove files freely.
	 */
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();
	private File _folios;
	/**
	 * Tests that stop the server assign a new one here, so tearDown always stops whichever server
	 * is current.
	 */
	private LocalServer _server;
	private LibraryActivity _activity;
	/**
	 * The tests rely on this being the model the activity refreshes, since startLibrary waits on
	 * its folios.
	 */
	private LibraryModel _model;

	@Before
	public void setUp() throws Exception {
		_folios = _tmp.newFolder("folios");
		Path sample = new File(AppTestSupport.FOLIOS, "sample").toPath();
		// Files.walk yields the sample folder itself first and each directory before its contents,
		// so every copy finds its parent already made; the try closes the stream's directory
		// handles.
		try (Stream<Path> paths = Files.walk(sample)) {
			// A Stream is not Iterable, so its iterator method is cast to one, allowing a for-each
			// loop whose body may throw IOException.
			for (Path path : (Iterable<Path>) paths::iterator) {
				Files.copy(path, new File(_folios, "sample/" + sample.relativize(path)).toPath());
			}
		}
		new File(_folios, "paid").mkdir();
		// isFree="false" makes this the folio the entitlement checks expect to stay unpaid, and
		// its magazine title is the text the tests look for on screen.
		write("paid/Folio.xml", "<folio id=\"paid\" isFree=\"false\" magazineTitle=\"Paid Magazine\" targetDimensions=\"1024x768\"/>");
		// The last test replaces this with a mobile network to raise the metered-connection
		// prompt.
		AppTestSupport.useWifi();
		ShadowLog.stream = System.out;
		// Started only after the folder is complete, so the first refresh already sees both
		// folios.
		_server = startServer();
		_model = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);
	}

	@After
	public void tearDown() {
		_server.stop();
	}

	@Test
	public void refreshListsTheFoldersFoliosAndAFolioTheServerDropsLeaves() throws Exception {
		startLibrary();
		AppTestSupport.waitFor("the paid cover", () -> AppTestSupport.textOf(_activity.getWindow().getDecorView()).contains("Paid Magazine"));
		// Both folios reach the database as well as the model.
		assertEquals(2, Folio.getDao().queryForAll().size());
		Folio paid = _model.getFolios().get("paid");
		assertFalse(paid.isFree());
		// The free sample reports entitlement type "free" even before any sign-in.
		assertEquals("free", _model.getFolios().get("sample").getEntitlementType());

		// A paid folio stays unentitled when signed in too: the store answers unpaid.
		awaitDone(_activity.signIn(AppTestSupport.USER, AppTestSupport.PASSWORD));
		// A further refresh made with the signed-in session, so the entitlement checked below
		// comes from the store's answer.
		awaitDone(_model.update());
		// An empty entitlement type, with no download allowed, marks the folio as unpaid.
		assertEquals("", paid.getEntitlementType());
		assertFalse(paid.canDownload());

		Thread.sleep(1100); // a later change than the list the app holds
		// The folder is emptied first because File.delete removes a directory only when it is
		// empty.
		for (File file : new File(_folios, "paid").listFiles()) {
			file.delete();
		}
		new File(_folios, "paid").delete();
		awaitDone(_model.update());
		// The dropped folio leaves both the model and the database.
		assertEquals(Set.of("sample"), new HashSet<>(_model.getFolios().keySet()));
		assertEquals(1, Folio.getDao().queryForAll().size());
	}

	@Test
	public void getFolioInfoRefreshesOneFolio() throws Exception {
		startLibrary();
		// Only the served XML changes; refreshing the one folio has to carry the new description
		// into the model and the database.
		String xml = new String(Files.readAllBytes(new File(_folios, "sample/Folio.xml").toPath()), StandardCharsets.UTF_8);
		write("sample/Folio.xml", xml.replace("A two-page sample", "Now with news"));

		// Created through the factory and started by hand on the application's executor, then
		// awaited like any other operation.
		GetFolioInfo info = MainApplication.getApplication().getApplicationGraph().get(OperationFactory.class)
				.createGetFolioInfo(null, "sample", _model);
		info.start(MainApplication.getApplication().getApplicationGraph().get(BackgroundExecutor.class));
		awaitDone(info);
		assertEquals(OperationState.COMPLETED, info.getState());
		assertEquals("Now with news", _model.getFolios().get("sample").getDescription());
		// The database row is found through its productId column, which holds the folio id.
		assertEquals("Now with news", Folio.getDao().queryForEq("productId", "sample").get(0).getDescription());
	}

	@Test
	public void signsInThenOutAndRefusesAWrongPassword() throws Exception {
		startLibrary();
		EntitlementService entitlements = MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);

		SignIn wrong = _activity.signIn(AppTestSupport.USER, "wrong");
		awaitDone(wrong);
		// The failure is reported through the operation's throwable rather than thrown, and it
		// leaves neither a session nor a token.
		assertEquals(ViewerExceptionCode.INVALID_CREDENTIALS, ((ViewerException) wrong.getThrowable()).getErrorCode());
		assertFalse(_model.isSignedIn());
		assertNull(entitlements.getToken());

		awaitDone(_activity.signIn(AppTestSupport.USER, AppTestSupport.PASSWORD));
		assertTrue(_model.isSignedIn());
		assertEquals(AppTestSupport.USER, entitlements.getUserName());

		awaitDone(_model.signOut());
		assertFalse(_model.isSignedIn());
		assertNull(entitlements.getToken());
		// After sign-out, the free sample still reports free.
		assertEquals("free", _model.getFolios().get("sample").getEntitlementType());
	}

	@Test
	public void anExpiredTicketSignsOut() throws Exception {
		startLibrary();
		awaitDone(_activity.signIn(AppTestSupport.USER, AppTestSupport.PASSWORD));
		assertTrue(_model.isSignedIn());

		// A server that forgot the ticket refuses it.
		_server.stop();
		// The new server uses the same folder and port, so the folios are still served and only
		// the sign-in is lost.
		_server = startServer();
		// The update is not awaited; the wait checks the end state instead: signed out, no
		// operation running, and the invalid-ticket dialog showing.
		_model.update();
		AppTestSupport.waitFor("the sign-out", () -> !_model.isSignedIn() && _model.getCurrentStateChangingOperation() == null
				&& dialogsText().contains(RuntimeEnvironment.getApplication().getString(R.string.distribution_invalid_ticket)));
		// Both folios stay listed after the forced sign-out.
		assertEquals(2, _model.getFolios().size());
	}

	@Test
	public void anUnreachableServerKeepsTheLibraryAndTheRefreshRetriesWhenTheNetworkIsBack() throws Exception {
		// Stopped before the activity starts, so the first refresh fails, shows the distribution
		// error and leaves the library empty.
		_server.stop();
		_activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		AppTestSupport.waitFor("the error", () -> dialogsText().contains(
				RuntimeEnvironment.getApplication().getString(R.string.distribution_error)));
		awaitIdle();
		assertTrue(_model.getFolios().isEmpty());

		SignIn signIn = _activity.signIn(AppTestSupport.USER, AppTestSupport.PASSWORD);
		awaitDone(signIn);
		// An unreachable server makes the sign-in error temporary, unlike the wrong-password case.
		assertTrue(((ViewerException) signIn.getThrowable()).temporary);
		assertFalse(_model.isSignedIn());

		_server = startServer();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkUtils network = MainApplication.getApplication().getApplicationGraph().get(NetworkUtils.class);
		// Dropping the network and broadcasting CONNECTIVITY_ACTION lets NetworkUtils see the
		// device go offline; the wait confirms this before the network comes back.
		shadowOf(cm).setActiveNetworkInfo(null);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppTestSupport.waitFor("no network", () -> !network.isOnline());
		// Restoring Wi-Fi and broadcasting again is the return to online that makes the refresh
		// retry, which brings in both folios.
		AppTestSupport.useWifi();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppTestSupport.waitFor("the folios", () -> _model.getFolios().size() == 2);
	}

	@Test
	public void aRotationWhileTheMeteredPromptIsUpPromptsAgainAndYesLoadsTheLibrary() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected mobile network makes the library ask before it loads.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class).setup();
		String title = controller.get().getString(R.string.metered_connection_alert_title);
		AppTestSupport.waitFor("the metered prompt", () -> meteredPrompt(title, null) != null);
		// Kept so that the prompt shown after the rotation can be told apart from this one, which
		// stays in ShadowDialog's list.
		Dialog first = meteredPrompt(title, null);

		controller.recreate(); // a rotation; the library fragment is retained
		AppTestSupport.waitFor("the metered prompt again", () -> meteredPrompt(title, first) != null);
		((AlertDialog) meteredPrompt(title, first)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Tapping yes lets the refresh run; the paid title on the recreated activity's screen
		// shows that the library loaded.
		AppTestSupport.waitFor("the paid cover", () -> AppTestSupport.textOf(controller.get().getWindow().getDecorView()).contains("Paid Magazine"));
	}

	private LocalServer startServer() throws Exception {
		// Serves _folios with the test user's credentials on the default port, so a restarted
		// server is reached at the same address.
		return LocalServer.start(_folios, AppTestSupport.USER, AppTestSupport.PASSWORD, LocalServer.DEFAULT_PORT);
	}

	/** Starts the library and waits for its first refresh. */
	private void startLibrary() throws Exception {
		_activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		// Waits for both folios and for no running operation, so the refresh has finished and not
		// merely listed its folios.
		AppTestSupport.waitFor("both folios", () -> _model.getFolios().size() == 2 && _model.getCurrentStateChangingOperation() == null);
	}

	private void awaitDone(Operation<?> operation) throws Exception {
		// A null operation fails here rather than in the poll below.
		assertTrue(operation != null);
		// The operation's class name labels the wait.
		AppTestSupport.waitFor(operation.getClass().getSimpleName(), operation::isDone);
		awaitIdle();
	}

	/** Also waits for what a finished operation starts (a sign-in refreshes the library). */
	private void awaitIdle() throws Exception {
		// Checks three times with a 100 ms pause after each, about 300 ms in all, because a
		// finished operation can start another just after the model looked idle.
		for (int i = 0; i < 3; i++) {
			AppTestSupport.waitFor("the library", () -> _model.getCurrentStateChangingOperation() == null);
			Thread.sleep(100);
		}
	}

	private static String dialogsText() {
		StringBuilder text = new StringBuilder();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Dismissed dialogs stay in ShadowDialog's list, so only those still showing add text.
			text.append(dialog.isShowing() ? AppTestSupport.textOf(dialog.getWindow().getDecorView()) : "");
		}
		return text.toString();
	}

	/** The showing dialog with this title, other than {@code not}. */
	private static Dialog meteredPrompt(String title, Dialog not) {
		Dialog found = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// When several dialogs match, the last shown one is returned.
			if (dialog != not && dialog.isShowing() && AppTestSupport.textOf(dialog.getWindow().getDecorView()).contains(title)) {
				found = dialog;
			}
		}
		return found;
	}

	private void write(String name, String text) throws Exception {
		// Overwrites any file of that name; its parent folder must already exist.
		Files.write(new File(_folios, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
