/*
 * Runs the reader end to end under Robolectric with native graphics. Each test opens a folio in
 * one of three ways: from the SdcardBrowserActivity folder list, from a library download served by
 * a local server, or from an intent whose folio_dir points at a folder the test wrote into a
 * temporary folder. The test then checks the focused article, screen pixels or the intents that
 * were started. Gestures are MotionEvents sent to the activity, with showFrames between them
 * moving the looper clock and drawing the window. show sets _controller, _reader and _folio, and
 * the helpers read them, so focus() works only after show has run.
 */
package com.belrerel.android.momentum.folioview;

import static com.belrerel.android.momentum.AppTestSupport.centre;
import static com.belrerel.android.momentum.AppTestSupport.find;
import static com.belrerel.android.momentum.AppTestSupport.screenY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.belrerel.android.momentum.AppTestSupport;
import com.belrerel.android.momentum.InAppBrowserActivity;
import com.belrerel.android.momentum.LibraryActivity;
import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.content.AssetView;
import com.belrerel.android.momentum.content.overlays.IOverlayView;
import com.belrerel.android.momentum.folioview.controller.NavigationController;
import com.belrerel.android.momentum.folioview.model.FolioViewModel;
import com.belrerel.android.momentum.folioview.view.FolioDrawerLayout;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.placeholder.SdcardBrowserActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import localserver.LocalServer;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * Reading the sample folio (article1: a raster page with a navto link to article2; article2: a PDF
 * page), opened from a folder through SdcardBrowserActivity or downloaded and opened from the
 * library, and small folios that the tests write. The screen runs a frame at a time (showFrames),
 * so the drawer and scroll animations go on as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {
	/**
	 * JUnit creates the folder before each test and deletes it afterwards.
	 */
	@Rule public TemporaryFolder _temp = new TemporaryFolder();
	private ActivityController<FolioActivity> _controller;
	private FolioActivity _reader;
	private Folio _folio;

	@Before
	public void mountTheStorage() {
		// Robolectric's log output goes to standard output.
		ShadowLog.stream = System.out;
		// a device's app storage is mounted; the host's is not unless a test says so
		ShadowEnvironment.setExternalStorageState(RuntimeEnvironment.getApplication().getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
	}

	@Test
	public void opensADownloadedFolioFromTheLibrary() throws Exception {
		// Registers 100000 total, free and available blocks for the app's files folder, so the
		// library finds room for the download.
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 100000, 100000, 100000);
		// The server is stopped in the finally block even if the library steps fail.
		LocalServer server = AppTestSupport.startServer();
		try {
			LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
			AppTestSupport.waitFor("the Download button", () -> shown(library, R.id.cover_download));
			library.findViewById(R.id.cover_download).performClick();
			// The Read button appears once the download has finished.
			AppTestSupport.waitFor("the Read button", () -> shown(library, R.id.cover_read));
			library.findViewById(R.id.cover_read).performClick();
			Intent intent = shadowOf(library).getNextStartedActivity();
			// The library opens the reader by folio id, not by folder.
			assertEquals("sample", intent.getStringExtra("folioId"));
			show(intent);
		} finally {
			server.stop();
		}
		Bitmap page = BitmapFactory.decodeFile(new File(AppTestSupport.FOLIOS, "sample/article1/page.png").getPath());
		// One screen pixel, placed relative to the link overlay, is compared with one pixel of the
		// source image, so the check holds only once the raster has been decoded and drawn.
		waitForFrames("the raster page drawn", () -> showFrames(1).getPixel(20, screenY(linkView()) + 200) == page.getPixel(10, 1000));
	}

	@Test
	public void showsThePageAndMovesByTheTocTheBackItemAndTheLink() throws Exception {
		openTheSampleFromAFolder();
		Bitmap page = BitmapFactory.decodeFile(new File(AppTestSupport.FOLIOS, "sample/article1/page.png").getPath());
		waitForFrames("the raster page drawn", () -> showFrames(1).getPixel(20, screenY(linkView()) + 200) == page.getPixel(10, 1000));
		assertEquals(0, focus());

		shadowOf(_reader).clickMenuItem(R.id.menu_toc);
		// The drawer layout is taken as the TOC list's parent.
		FolioDrawerLayout drawer = (FolioDrawerLayout) _reader.findViewById(R.id.folioview_toc_listview).getParent();
		waitForFrames("the TOC open", () -> drawer.isDrawerOpen(Gravity.LEFT));
		ListView toc = (ListView) _reader.findViewById(R.id.folioview_toc_listview);
		// Row 1 is the second article, which the sample titles PDF page.
		assertEquals("Two\nPDF page\n", AppTestSupport.textOf(toc.getChildAt(1)));
		toc.performItemClick(toc.getChildAt(1), 1, 1);
		// Waiting until the drawer is not even partly visible means its closing animation has
		// ended as well as the focus having moved.
		waitForFrames("the second article", () -> focus() == 1 && !drawer.isDrawerVisible(Gravity.LEFT));

		// Going back returns to the article that had the focus before the TOC jump.
		shadowOf(_reader).clickMenuItem(R.id.menu_go_back);
		waitForFrames("the first article again", () -> focus() == 0);

		// A tap at the link's centre follows its navto URI to article2.
		tap(centre(linkView())[0], centre(linkView())[1]);
		waitForFrames("the link's article", () -> focus() == 1);
	}

	@Test
	public void aTapTogglesTheBarASwipeTurnsToTheNextArticleAndAPinchZoomsIt() throws Exception {
		openTheSampleFromAFolder();
		// under a finger nothing has the focus
		ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(true);
		// The tap point is the screen's horizontal centre, 150 pixels below the top of the link
		// overlay.
		float x = _reader.getWindow().getDecorView().getWidth() / 2f;
		float y = screenY(linkView()) + 150;
		// A tap on the page shows the action bar, and a second one hides it.
		tap(x, y);
		waitForFrames("the action bar", () -> _reader.getActionBar().isShowing());
		tap(x, y);
		waitForFrames("the action bar hidden", () -> !_reader.getActionBar().isShowing());

		// Starting 100 pixels right of centre, a 200-pixel leftward swipe turns to the next
		// article; the wait also requires that article's page to be centred at x, which means the
		// settle has finished.
		drag(x + 100, y, -200);
		waitForFrames("the second article in place", () -> focus() == 1 && pageAt(x, y) != null && centre(pageAt(x, y))[0] == x);

		// The page and its width are taken before the pinch, as the baseline for the zoom check.
		AssetView page = pageAt(x, y);
		int width = page.getWidth();
		pinch(x, y);
		waitForFrames("the page zoomed", () -> page.getWidth() > width);
	}

	@Test
	public void aVerticalSwipeScrollsToTheNextPageOfTheArticle() throws Exception {
		File folio = _temp.newFolder("pages");
		// A folio with one article made of two portrait pages, each 768 by 1024 and both using the
		// same image, laid out vertically.
		Files.write(new File(folio, "Folio.xml").toPath(), "<folio id=\"pages\" targetDimensions=\"1024x768\"><article id=\"a\"/></folio>".getBytes("UTF-8"));
		new File(folio, "a").mkdir();
		Files.write(new File(folio, "a/Folio.xml").toPath(), ("<contentStack id=\"a\" layout=\"vertical\" targetDimensions=\"1024x768\"><portraitAssets>"
				+ "<asset><content source=\"page.png\" type=\"raster\" width=\"768\" height=\"1024\"/></asset>"
				+ "<asset><content source=\"page.png\" type=\"raster\" width=\"768\" height=\"1024\"/></asset>"
				+ "</portraitAssets></contentStack>").getBytes("UTF-8"));
		Files.copy(new File(AppTestSupport.FOLIOS, "sample/article1/page.png").toPath(), new File(folio, "a/page.png").toPath());
		_controller = Robolectric.buildActivity(FolioActivity.class, folderIntent(folio)).setup();
		_reader = _controller.get();
		// The folio comes from the view model here, not from show, so _folio stays unset and
		// focus() is not used.
		Article article = MainApplication.getApplication().getApplicationGraph().get(FolioViewModel.class).getCurrentFolio().getArticles().get(0);
		waitForFrames("the article read", article::isArticleManifestLoaded);

		float x = _reader.getWindow().getDecorView().getWidth() / 2f;
		// The finger moves from y 400 up to y 200, which scrolls the article forward to the page
		// at index 1.
		dragUp(x, 400, 200);
		waitForFrames("the second page", () -> article.getScrollPosition().getFocusIndex() == 1);
	}

	@Test
	public void aSmoothScrollShowsTwoPagesUnderAnImageOverlayWithoutAnAsset() throws Exception {
		File folio = _temp.newFolder("pages");
		Files.write(new File(folio, "Folio.xml").toPath(), "<folio id=\"pages\" targetDimensions=\"1024x768\"><article id=\"a\"/></folio>".getBytes("UTF-8"));
		new File(folio, "a").mkdir();
		// the image overlay has no asset for the portrait pages, so it gets no view; it spans both pages
		Files.write(new File(folio, "a/Folio.xml").toPath(), ("<contentStack id=\"a\" layout=\"vertical\" smoothScrolling=\"always\" targetDimensions=\"1024x768\"><portraitAssets>"
				+ "<asset><content source=\"page.png\" type=\"raster\" width=\"768\" height=\"1024\"/></asset>"
				+ "<asset><content source=\"page.png\" type=\"raster\" width=\"768\" height=\"1024\"/></asset>"
				+ "</portraitAssets><portraitOverlays><overlay type=\"image\" id=\"image\" bounds=\"0,924,768,200\"/></portraitOverlays></contentStack>").getBytes("UTF-8"));
		Files.copy(new File(AppTestSupport.FOLIOS, "sample/article1/page.png").toPath(), new File(folio, "a/page.png").toPath());
		_controller = Robolectric.buildActivity(FolioActivity.class, folderIntent(folio)).setup();
		_reader = _controller.get();
		Article article = MainApplication.getApplication().getApplicationGraph().get(FolioViewModel.class).getCurrentFolio().getArticles().get(0);
		waitForFrames("the article read", article::isArticleManifestLoaded);

		dragUp(_reader.getWindow().getDecorView().getWidth() / 2f, 400, 200);
		// After the drag, the visible range has to cover both the page at index 0 and the page at
		// index 1.
		waitForFrames("both pages in view", () -> article.getScrollPosition().getFirstIndex() == 0 && article.getScrollPosition().getLastIndex() == 1);
	}

	@Test
	public void linksOutsideTheFolioOpenTheBrowserAnotherAppOrTheLibrary() throws Exception {
		openTheSampleFromAFolder();
		NavigationController navigation = MainApplication.getApplication().getApplicationGraph().get(NavigationController.class);
		// An article id that the folio does not hold leaves the focus where it was.
		navigation.handleNavToUri(Uri.parse("navto://nowhere"));
		assertEquals(0, focus());

		// The second argument chooses the in-app browser when true; with false, the URI is handed
		// to another app as an ACTION_VIEW intent.
		navigation.handleUri(Uri.parse("http://127.0.0.1/page.html"), true);
		Intent browser = shadowOf(_reader).getNextStartedActivity();
		assertEquals(InAppBrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals("http://127.0.0.1/page.html", browser.getStringExtra("url"));
		// The reader is paused before the browser activity starts, and it resumes after the
		// browser pauses and before the browser is destroyed, as on a device.
		_controller.pause();
		ActivityController<InAppBrowserActivity> inApp = Robolectric.buildActivity(InAppBrowserActivity.class, browser).setup();
		WebView page = find(inApp.get().getWindow().getDecorView(), WebView.class);
		AppTestSupport.waitFor("the page in the in-app browser", () -> "http://127.0.0.1/page.html".equals(shadowOf(page).getLastLoadedUrl()));
		inApp.pause();
		_controller.resume();
		inApp.stop().destroy();
		ComponentName browserApp = new ComponentName("org.example.browser", "org.example.browser.Browser");
		// An external activity with an http VIEW filter is registered so the package manager can
		// resolve the intent that handleUri sends out.
		shadowOf(_reader.getPackageManager()).addActivityIfNotPresent(browserApp);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(_reader.getPackageManager()).addIntentFilterForActivity(browserApp, web);
		navigation.handleUri(Uri.parse("http://127.0.0.1/page"), false);
		Intent other = shadowOf(_reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, other.getAction());
		assertEquals("http://127.0.0.1/page", other.getDataString());

		// the sample was opened from a folder, so the library does not hold it
		navigation.handleGoToUri(Uri.parse("goto://elsewhere/article2"));
		// The reader hands off to the library and finishes.
		assertEquals(LibraryActivity.class.getName(), shadowOf(_reader).getNextStartedActivity().getComponent().getClassName());
		assertTrue(_reader.isFinishing());
	}

	@Test
	public void aFolderWithoutAReadableFolioClosesTheReader() throws Exception {
		File empty = _temp.newFolder("empty");
		// A folder with no manifest makes the reader finish during create.
		assertTrue(Robolectric.buildActivity(FolioActivity.class, folderIntent(empty)).create().get().isFinishing());

		File broken = _temp.newFolder("broken");
		Files.write(new File(broken, "Folio.xml").toPath(), "<folio id=\"broken\"><article id=\"a\"/></folio>".getBytes("UTF-8"));
		new File(broken, "a").mkdir();
		// The article manifest is cut off, so the reader finds the failure only after it starts
		// parsing; it then finishes and shows the no_folio toast.
		Files.write(new File(broken, "a/Folio.xml").toPath(), "<contentStack id=\"a\"><portraitAssets>".getBytes("UTF-8"));
		FolioActivity reader = Robolectric.buildActivity(FolioActivity.class, folderIntent(broken)).setup().get();
		AppTestSupport.waitFor("the reader closed", reader::isFinishing);
		assertEquals(reader.getString(R.string.no_folio), ShadowToast.getTextOfLatestToast());
	}

	// ---- helpers

	private static boolean shown(Activity activity, int id) {
		// Checks only the view's own visibility, not its parents'; null when the layout does not
		// hold the id.
		View view = activity.findViewById(id);
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	private void openTheSampleFromAFolder() throws Exception {
		// Copies the sample into folios/sample under external storage, where the folder list looks
		// for it.
		AppTestSupport.copyFolder(new File(AppTestSupport.FOLIOS, "sample").toPath(),
				new File(Environment.getExternalStorageDirectory(), "folios/sample").toPath());

		SdcardBrowserActivity browser = Robolectric.buildActivity(SdcardBrowserActivity.class).setup().get();
		find(browser.getWindow().getDecorView(), EditText.class).setText("/folios");
		ListView list = find(browser.getWindow().getDecorView(), ListView.class);
		// The first row is built straight from the adapter, checked to name sample, and clicked at
		// position 0.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("sample\n", AppTestSupport.textOf(row));
		list.performItemClick(row, 0, 0);
		Intent intent = shadowOf(browser).getNextStartedActivity();
		assertEquals(FolioActivity.class.getName(), intent.getComponent().getClassName());

		show(intent);
	}

	/** Starts the reader as the intent asks and waits for its articles and the first page's link. */
	private void show(Intent intent) throws Exception {
		_controller = Robolectric.buildActivity(FolioActivity.class, intent).setup();
		_reader = _controller.get();
		// _folio is read only after setup, once the view model holds the folio that the intent
		// opened.
		_folio = MainApplication.getApplication().getApplicationGraph().get(FolioViewModel.class).getCurrentFolio();
		AppTestSupport.waitFor("both articles read", () -> _folio.getArticles().get(0).isArticleManifestLoaded()
				&& _folio.getArticles().get(1).isArticleManifestLoaded());
		waitForFrames("the link on the first page", () -> linkView() != null && linkView().isShown());
	}

	private static Intent folderIntent(File folder) {
		// Here folio_dir is given as a file Uri.
		return new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class).putExtra("folio_dir", Uri.fromFile(folder));
	}

	private int focus() {
		return _folio.getScrollPosition().getFocusIndex();
	}

	private View linkView() {
		// toArticle2 is the id of the sample's link overlay on the first page.
		return findOverlay(_reader.getWindow().getDecorView(), "toArticle2");
	}

	/**
	 * Depth-first search that returns the first overlay with the id, in child order.
	 */
	private static View findOverlay(View view, String id) {
		if (view instanceof IOverlayView && id.equals(((IOverlayView) view).getData().id)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findOverlay(((ViewGroup) view).getChildAt(i), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The page drawn at the point on the screen. */
	private AssetView pageAt(float x, float y) {
		// The screen point is rounded to whole pixels for the hit test.
		return pageAt(_reader.getWindow().getDecorView(), Math.round(x), Math.round(y));
	}

	/**
	 * Returns the first AssetView found depth-first that is shown and whose visible rectangle on
	 * screen contains the point; getGlobalVisibleRect is false for a view that is clipped away
	 * entirely.
	 */
	private static AssetView pageAt(View view, int x, int y) {
		Rect shown = new Rect();
		if (view instanceof AssetView && view.isShown() && view.getGlobalVisibleRect(shown) && shown.contains(x, y)) {
			return (AssetView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			AssetView found = pageAt(((ViewGroup) view).getChildAt(i), x, y);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Runs the screen a frame at a time, as the device does: the clock goes on and the window is drawn. */
	private Bitmap showFrames(int frames) {
		// Each frame moves the looper 16 ms, about 60 frames a second, and redraws the whole
		// window into the same bitmap, so the bitmap returned holds the last frame.
		View screen = _reader.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < frames; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			screen.draw(new Canvas(bitmap));
		}
		return bitmap;
	}

	private void waitForFrames(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// Three frames run before each check, so animations move on while the condition is polled.
		AppTestSupport.waitFor(what, () -> {
			showFrames(3);
			return condition.call();
		});
	}

	private void tap(float x, float y) {
		long now = SystemClock.uptimeMillis();
		touch(now, MotionEvent.ACTION_DOWN, x, y);
		// Down and up share one down time; 25 frames then give 400 ms of clock, more than the
		// platform's 300 ms double-tap timeout, so a single tap is confirmed.
		touch(now, MotionEvent.ACTION_UP, x, y);
		showFrames(25);
	}

	private void drag(float x, float y, float dx) {
		drag(x, y, dx, 0);
	}

	private void dragUp(float x, float y, float dy) {
		// dy is negated, so the finger moves up the screen by dy.
		drag(x, y, 0, -dy);
	}

	private void drag(float x, float y, float dx, float dy) {
		long start = SystemClock.uptimeMillis();
		touch(start, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 10; i++) {
			// One frame runs before each of the ten moves, so each move is a tenth of the distance
			// and arrives 16 ms after the one before.
			showFrames(1);
			touch(start, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
		}
		// No frames run after the release; callers wait with waitForFrames, which lets the fling
		// or settle run.
		touch(start, MotionEvent.ACTION_UP, x + dx, y + dy);
	}

	/** Two fingers spread apart around x, y. */
	private void pinch(float x, float y) {
		long start = SystemClock.uptimeMillis();
		// The first finger goes down at x - 60, where the two-finger events then put pointer 0 at
		// a spread of 60.
		touch(start, MotionEvent.ACTION_DOWN, x - 60, y);
		for (int i = 0; i <= 10; i++) {
			int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			// The spread grows by 8 pixels per step, from 60 to 140, so the distance between the
			// fingers goes from 120 to 280.
			twoFingers(start, action, x, y, 60 + 8 * i);
			showFrames(1);
		}
		twoFingers(start, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 140);
		// The remaining finger lifts at x - 140, where pointer 0 ended.
		touch(start, MotionEvent.ACTION_UP, x - 140, y);
	}

	/**
	 * Builds one event with two finger pointers, ids 0 and 1, on the same horizontal line, each
	 * spread pixels to one side of x.
	 */
	private void twoFingers(long downTime, int action, float x, float y, float spread) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = x + (i == 0 ? -spread : spread);
			coords[i].y = y;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		_reader.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private void touch(long downTime, int action, float x, float y) {
		// The event time is always the current uptime; the caller's down time ties the events of
		// one gesture together.
		_reader.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
	}
}
