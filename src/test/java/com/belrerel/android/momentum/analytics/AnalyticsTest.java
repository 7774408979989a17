/*
 * Drives the library, reader and settings screens against a local server and checks the calls kept
 * by the shared ADMS_Measurement instance. Setup copies the sample folio twice, rewrites the
 * second copy into a paid issue, starts the server and notes how many calls the measurement
 * already holds. tracked() then reads only later calls that carry this app's visitor id and turns
 * each into "event name + eVar value" for the assertions. Most tests first answer the opt-in
 * dialog through answerOptInDialog, which waits until the answer is stored. They then read, tap a
 * link, download or buy, and poll with waitFor until the expected names appear.
 */
package com.belrerel.android.momentum.analytics;

import static com.belrerel.android.momentum.AppTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.belrerel.android.momentum.AppTestSupport;
import com.belrerel.android.momentum.LibraryActivity;
import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.content.overlays.ButtonOverlayView;
import com.belrerel.android.momentum.folioview.FolioActivity;
import com.belrerel.android.momentum.folioview.model.FolioViewModel;
import com.belrerel.android.momentum.library.settings.SettingsActivity;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.utils.DeviceUtils;
import com.belrerel.android.momentum.utils.PreferencesService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Analytics: what the measurement stand-in is asked to track while the user allows
 * usage tracking (reading, links, downloads, purchases, the app's start and close), and that the
 * opt-in dialog's answer is the one preference the tracker and the settings screen follow.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	/**
	 * A fresh folder per test, deleted afterwards, so each test's folio copies and their edits
	 * start from the sample again.
	 */
	@Rule
	public TemporaryFolder _temp = new TemporaryFolder();
	/**
	 * The server's root, holding the "sample" and "paid" folders built in startServer.
	 */
	private File _folios;
	private LocalServer _server;
	private ADMS_Measurement _measurement;
	/** The calls the measurement kept before this test (one measurement serves the whole JVM). */
	private int _before;

	/** Serves a copy of the sample and a paid copy of it (id and title "paid"). */
	@Before
	public void startServer() throws Exception {
		_folios = _temp.newFolder("folios");
		AppTestSupport.copyFolder(new File(AppTestSupport.FOLIOS, "sample").toPath(), new File(_folios, "sample").toPath());
		AppTestSupport.copyFolder(new File(AppTestSupport.FOLIOS, "sample").toPath(), new File(_folios, "paid").toPath());
		// The paid copy's root Folio.xml is edited in place; only that exact attribute run is
		// replaced, so the copy gets the id and title "paid" and isFree="false" only while the
		// sample's Folio.xml keeps those attributes in that order.
		Path paid = new File(_folios, "paid/Folio.xml").toPath();
		Files.write(paid, new String(Files.readAllBytes(paid), StandardCharsets.UTF_8)
				.replace("id=\"sample\" magazineTitle=\"Sample Magazine\"", "id=\"paid\" magazineTitle=\"paid\" isFree=\"false\"")
				.getBytes(StandardCharsets.UTF_8));
		ShadowLog.stream = System.out;
		// Wi-Fi and mounted app storage let the app fetch the library and download folios from the
		// server.
		AppTestSupport.useWifi();
		AppTestSupport.mountAppStorage();
		_server = LocalServer.start(_folios, AppTestSupport.USER, AppTestSupport.PASSWORD, LocalServer.DEFAULT_PORT);
		// Taken from the running application before the test starts any activity, so _before
		// counts only earlier tests' calls.
		_measurement = ADMS_Measurement.sharedInstance(RuntimeEnvironment.getApplication());
		_before = _measurement.getTrackedCalls().size();
	}

	@After
	public void stopServer() {
		_server.stop();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void readingAFolioAfterAllowingTracksItsViewsAndItsLinksStartAndStop() throws Exception {
		// native graphics decode first on the main thread, before the reader decodes on its own threads
		BitmapFactory.decodeFile(new File(_folios, "sample/article1/link.png").getPath());
		// Allowing before the reader opens means its first content views are already tracked.
		answerOptInDialog(DialogInterface.BUTTON_POSITIVE);
		FolioActivity reader = openSample();
		// Both names are needed: the raster page's view and the link's browse to article 2 on the
		// same first article.
		AppTestSupport.waitFor("a content view of the first article and of its link", () -> tracked(14).contains("Content View Raster page")
				&& tracked(17).contains("Content Browse toArticle2"));

		View link = find(reader.getWindow().getDecorView(), ButtonOverlayView.class);
		// idleFor always returns true, so each poll advances the main looper by 16 ms before
		// checking that the link is on screen.
		AppTestSupport.waitFor("the link shown", () -> idleFor(16) && link.isShown());
		// The tap goes to the link's centre in screen coordinates, e.g. a link at (100, 200) sized
		// 80 by 40 is tapped at (140, 220).
		int[] at = new int[2];
		link.getLocationOnScreen(at);
		float x = at[0] + link.getWidth() / 2f;
		float y = at[1] + link.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart make a tap, which follows the link to
		// article 2.
		reader.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		reader.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// a link has no stop of its own: it stops when the reader leaves its article
		AppTestSupport.waitFor("the second article's view", () -> idleFor(100) && tracked(14).contains("Content View PDF page"));
		List<String> events = tracked(17);
		// A missing stop gives indexOf -1, so the second comparison fails; the start must exist
		// and come before the stop.
		assertTrue(events.toString(), events.indexOf("Overlay Started toArticle2") >= 0
				&& events.indexOf("Overlay Started toArticle2") < events.indexOf("Overlay Stopped toArticle2"));
	}

	/** Lets the main looper's clock go on, as the reader's gestures and animations need. */
	private static boolean idleFor(long millis) {
		// Runs the main looper's tasks that fall due within the given time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		// Returns true so it can sit at the head of a waitFor condition joined with &&.
		return true;
	}

	@Test
	public void dontAllowStopsTrackingAndTheSettingsScreenShowsAndChangesTheAnswer() throws Exception {
		answerOptInDialog(DialogInterface.BUTTON_NEGATIVE);
		openSample();
		// The reader marks the first page viewed while tracking is off, so the empty list below is
		// not just a reader that has not started yet.
		Folio folio = MainApplication.getApplication().getApplicationGraph().get(FolioViewModel.class).getCurrentFolio();
		AppTestSupport.waitFor("the first page viewed", () -> folio.getArticles().get(0).getPagesViewed() != null
				&& folio.getArticles().get(0).getPagesViewed().get(0));
		// tracked() adds an entry for every call of this visitor, so an empty list means nothing
		// at all was tracked after the refusal.
		assertEquals(Arrays.asList(), tracked(14));
		// A second library start must not ask again once an answer is stored.
		Robolectric.buildActivity(LibraryActivity.class).setup();
		assertFalse(AppTestSupport.latestDialogText().contains("Usage tracking"));

		TrackerService tracker = MainApplication.getApplication().getApplicationGraph().get(TrackerService.class);
		List<Boolean> changes = new ArrayList<>();
		// Collects every value the enabled signal sends, in order.
		tracker.getTrackerEnabledSignal().add(changes::add);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListView list = find(settings.getWindow().getDecorView(), ListView.class);
		// The settings screen's first row reflects the stored refusal.
		assertFalse(find(list.getChildAt(0), CheckBox.class).isChecked());
		list.performItemClick(list.getChildAt(0), 0, 0);
		AppTestSupport.waitFor("tracking on", () -> tracker.getTrackerEnabled());
		list.performItemClick(list.getChildAt(0), 0, 0);
		AppTestSupport.waitFor("tracking off", () -> !tracker.getTrackerEnabled());
		// Two clicks must give exactly one change each way, on then off, and no repeats.
		assertEquals(Arrays.asList(true, false), changes);
	}

	@Test
	public void aUserWhoAllowedIsNotAskedAgainAndTheAppsStartAndCloseAreTracked() throws Exception {
		// Storing the answer before the library starts stands for a user who allowed in an earlier
		// run.
		MainApplication.getApplication().getApplicationGraph().get(PreferencesService.class).setBoolean(R.string.user_preference_allow_usage_tracking, true);
		ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();
		AppTestSupport.waitFor("the covers", () -> AppTestSupport.textOf(library.get().getWindow().getDecorView()).contains("Sample Magazine"));
		assertFalse(AppTestSupport.latestDialogText().contains("Usage tracking"));
		// Pausing and stopping the library is what tracks the close.
		library.pause().stop();
		assertEquals(Arrays.asList("App Startup null", "App Installation null", "App Close null"), tracked(12));
	}

	@Test
	public void downloadingAndBuyingAreTrackedWithTheirFolio() throws Exception {
		LibraryActivity library = answerOptInDialog(DialogInterface.BUTTON_POSITIVE);
		// coverButton gives null until the button exists and is visible, so this waits for both
		// covers to be ready.
		AppTestSupport.waitFor("both covers", () -> coverButton(library, "paid", R.id.cover_buy) != null
				&& coverButton(library, "Sample Magazine", R.id.cover_download) != null);
		coverButton(library, "paid", R.id.cover_buy).performClick();
		AppTestSupport.waitFor("the purchase's start", () -> tracked(12).contains("Issue Purchase Started paid"));
		coverButton(library, "Sample Magazine", R.id.cover_download).performClick();
		// The download is started after the purchase, so the list below also checks their order.
		AppTestSupport.waitFor("the download's completion", () -> tracked(12).contains("Issue Download Completed sample"));
		// the store stand-in answers unpaid
		assertEquals(Arrays.asList("Issue Purchase Started paid", "Issue Download Started sample", "Issue Download Completed sample"), tracked(12));
	}

	@Test
	public void aPriceWithAThousandsSeparatorIsTrackedWhole() throws Exception {
		answerOptInDialog(DialogInterface.BUTTON_POSITIVE);
		// a store that gives no price in micros: the price as it shows it
		MainApplication.getApplication().getApplicationGraph().get(TrackerService.class).trackFolioPurchase(
				TrackEventType.FOLIO_PURCHASE_COMPLETE, PurchaseType.SINGLE, "paid", "paid", "paid", "\u00a51,200", null, null);
		assertEquals(Arrays.asList("Issue Purchase Completed 1200"), tracked(34));
	}

	@Test
	public void aLinkOutOfTheLibraryIsTrackedAsTheAppsNotAFolios() throws Exception {
		LibraryActivity library = answerOptInDialog(DialogInterface.BUTTON_POSITIVE);
		// The privacy menu item is a link out of the library, outside any folio.
		shadowOf(library).clickMenuItem(R.id.privacy);
		assertEquals(Arrays.asList("URL Clicks null"), tracked(13));
		List<ADMS_Measurement.TrackedCall> calls = _measurement.getTrackedCalls();
		// The newest call is the click, whose link type, URL and eVar 18 are checked.
		ADMS_Measurement.TrackedCall click = calls.get(calls.size() - 1);
		assertEquals("e", click.linkType);
		assertTrue(click.linkUrl, click.linkUrl.endsWith("/pages/privacy"));
		assertEquals("URLClicks ", click.evars.get(18));
	}

	/**
	 * Each call tracked for this test's app (eVar 1, its visitor id, tells it from an earlier
	 * test's): its event's name and the value of the given eVar.
	 */
	private List<String> tracked(int evar) {
		// The device id is the visitor id the tracker sends as eVar 1.
		String visitor = MainApplication.getApplication().getApplicationGraph().get(DeviceUtils.class).getDeviceId();
		List<String> names = new ArrayList<>();
		List<ADMS_Measurement.TrackedCall> calls = _measurement.getTrackedCalls();
		// Calls from before this test are skipped by starting the sublist at _before.
		for (ADMS_Measurement.TrackedCall call : calls.subList(_before, calls.size())) {
			if (!visitor.equals(call.evars.get(1))) {
				continue;
			}
			// A link call is named by its linkName, any other by its appState; only the part
			// before " | " is kept and the eVar is appended, so a missing eVar reads "null", as in
			// "App Startup null".
			names.add((call.linkName != null ? call.linkName : call.appState).split(" \\| ")[0] + " " + call.evars.get(evar));
		}
		return names;
	}

	private LibraryActivity answerOptInDialog(int button) throws Exception {
		// Starting the library is what shows the opt-in dialog.
		LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		AppTestSupport.waitFor("the opt-in dialog", () -> AppTestSupport.latestDialogText().contains("Usage tracking"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		PreferencesService preferences = MainApplication.getApplication().getApplicationGraph().get(PreferencesService.class);
		// The stored preference stays null until the dialog has been answered, so this waits for
		// either answer to be kept.
		AppTestSupport.waitFor("the answer kept", () -> preferences.getBoolean(R.string.preference_enable_usage_tracking) != null);
		return library;
	}

	/** Opens the folder of the sample as the reader does for a folio from a folder. */
	private FolioActivity openSample() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class);
		// The folder is passed as a file Uri under "folio_dir".
		intent.putExtra("folio_dir", Uri.fromFile(new File(_folios, "sample")));
		return Robolectric.buildActivity(FolioActivity.class, intent).setup().get();
	}

	/**
	 * Finds the cover button with the given id that belongs to the cover showing the given title
	 * text.
	 */
	private static View coverButton(LibraryActivity library, String title, int id) {
		ArrayList<View> titles = new ArrayList<>();
		library.getWindow().getDecorView().findViewsWithText(titles, title, View.FIND_VIEWS_WITH_TEXT);
		for (View view : titles) {
			// Each view showing the title is walked up through its parents until one contains a
			// view with the id.
			for (View parent = view; parent.getParent() instanceof View; parent = (View) parent.getParent()) {
				View button = parent.findViewById(id);
				if (button != null) {
					// The nearest such ancestor decides: a hidden button gives null rather than a
					// later match, so callers keep polling.
					return button.getVisibility() == View.VISIBLE ? button : null;
				}
			}
		}
		return null;
	}
}
