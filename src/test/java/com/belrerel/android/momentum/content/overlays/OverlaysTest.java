/*
 * Drives the reader, opened on the overlays test folio under Robolectric with native graphics,
 * through overlays of each kind and checks the state each one ends in. Every test starts from
 * openTheArticle, which mounts storage, primes bitmap decoding, gives every media source a fixed
 * length and waits until the page's overlays are laid out. Gestures are built as MotionEvents and
 * sent to the activity's dispatchTouchEvent. The main looper's clock is moved on by hand between
 * events and inside waitFor, which polls a condition while both the looper clock and real time
 * pass. Overlays are found by their manifest id through a walk of the reader's view tree.
 */
package com.belrerel.android.momentum.content.overlays;

import static com.belrerel.android.momentum.AppTestSupport.centre;
import static com.belrerel.android.momentum.AppTestSupport.find;
import static com.belrerel.android.momentum.AppTestSupport.screenY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belrerel.android.momentum.InAppBrowserActivity;
import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.content.AssetView;
import com.belrerel.android.momentum.content.delegates.IPlayable;
import com.belrerel.android.momentum.content.overlays.web.WebOverlayView;
import com.belrerel.android.momentum.folioview.FolioActivity;
import com.belrerel.android.momentum.folioview.controller.NavigationController;
import com.belrerel.android.momentum.folioview.view.ScrollView2D;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Each overlay kind at work in the reader, on the test folio folios-overlays/overlays: its article
 * "all" holds one overlay of each kind on a 320x480 page (video, audio, slideshow, web, image pan,
 * image sequence, scrollable frame, hyperlink to article "next", and buttons bound to the others);
 * "next" has four pages, with a button on the first bound to a click of a button on the fourth.
 * Touches go through the reader's own gesture handling.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlaysTest {
	/**
	 * Relative path, so it resolves against the working directory the tests run in; openTheArticle
	 * turns it into an absolute path for the intent.
	 */
	private static final File FOLIO = new File("src/test/resources/folios-overlays/overlays");

	/**
	 * Kept so a test can pause and resume the reader around another activity it starts by hand.
	 */
	private ActivityController<FolioActivity> _controller;
	/**
	 * The running activity; every synthetic touch is dispatched to it, so it passes the reader's
	 * gesture handling as a real one would.
	 */
	private FolioActivity _reader;

	@Before
	public void openTheArticle() throws Exception {
		// The app's storage is mounted, as on a device: the reader closes when its folio's storage goes.
		ShadowEnvironment.setExternalStorageState(RuntimeEnvironment.getApplication().getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
		// Native graphics must first decode on the main thread before the reader decodes on its own
		// threads (decoding needs the JVM option --add-opens java.base/java.io=ALL-UNNAMED).
		android.graphics.BitmapFactory.decodeFile(new File(FOLIO, "all/red.png").getPath());
		// Every data source the shadow player is given reports 10000 ms of length and no
		// preparation delay, so players prepare at once and a started video ends ten seconds of
		// looper time later; aSequenceGoesOnOnceItsVideoHasPlayed relies on that length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// The folio_dir extra is an absolute path string here.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class).putExtra("folio_dir", FOLIO.getAbsolutePath());
		// setup() takes the activity through create, start, postCreate, resume and making it
		// visible, so its window is laid out before the test touches it.
		_controller = Robolectric.buildActivity(FolioActivity.class, intent).setup();
		_reader = _controller.get();
		// openWeb serves as the sign that the page's overlays exist; the null check comes first
		// because overlay() returns null until the view has been added.
		waitFor("the overlays", () -> overlay("openWeb") != null && overlay("openWeb").isShown());
	}

	@Test
	public void videoPlaysPausesAndGoesFullscreenAndBack() throws Exception {
		View video = overlay("video");
		CustomVideoView player = find(video, CustomVideoView.class);
		tap(video);
		// Playback starts after the tap has been handled, so the PLAYING state is polled for
		// rather than asserted.
		waitFor("the video to play", () -> player.getState() == CustomVideoView.State.PLAYING);
		video.findViewById(R.id.video_togglePlayButton).performClick();
		// A pause takes effect inside the click, so READY is asserted at once, without waiting.
		assertEquals(CustomVideoView.State.READY, player.getState());
		video.findViewById(R.id.video_togglePlayButton).performClick();
		waitFor("the video to play again", () -> player.getState() == CustomVideoView.State.PLAYING);

		// The fullscreen button only records an intent under Robolectric; the test builds the
		// fullscreen activity from that intent itself.
		video.findViewById(R.id.video_fullscreenButton).performClick();
		Intent intent = shadowOf(_reader).getNextStartedActivity();
		assertEquals(FullscreenVideoActivity.class.getName(), intent.getComponent().getClassName());
		// The page's player has stopped playing once fullscreen is asked for.
		assertTrue(player.getState() != CustomVideoView.State.PLAYING);
		// The reader is paused before the fullscreen activity is built, in the order a device
		// would use when one activity starts another.
		_controller.pause();
		ActivityController<FullscreenVideoActivity> fullscreen = Robolectric.buildActivity(FullscreenVideoActivity.class, intent).setup();
		CustomVideoView fullscreenPlayer = fullscreen.get().findViewById(R.id.article_video);
		waitFor("the fullscreen video to play", () -> fullscreenPlayer.getState() == CustomVideoView.State.PLAYING);

		// The same button in the fullscreen activity finishes it, which returns to the page.
		fullscreen.get().findViewById(R.id.video_fullscreenButton).performClick();
		assertTrue(fullscreen.get().isFinishing());
		// The fullscreen activity is torn down before the reader resumes; the page's player must
		// then start again by itself.
		fullscreen.pause().stop().destroy();
		_controller.resume();
		waitFor("the video to play in the page again", () -> player.getState() == CustomVideoView.State.PLAYING);
	}

	@Test
	public void aVideoNotPlayedInThePagePlaysFullscreen() throws Exception {
		// This overlay has no player in the page: a tap on it starts FullscreenVideoActivity
		// directly.
		tap(overlay("fullscreenVideo"));
		Intent intent = shadowOf(_reader).getNextStartedActivity();
		assertEquals(FullscreenVideoActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<FullscreenVideoActivity> fullscreen = Robolectric.buildActivity(FullscreenVideoActivity.class, intent).setup();
		CustomVideoView player = fullscreen.get().findViewById(R.id.article_video);
		waitFor("the fullscreen video to play", () -> player.getState() == CustomVideoView.State.PLAYING);
	}

	@Test
	public void aSequenceGoesOnOnceItsVideoHasPlayed() throws Exception {
		CustomVideoView player = find(overlay("video"), CustomVideoView.class);
		MultiStateOverlayView slides = (MultiStateOverlayView) overlay("slides");
		tap(overlay("playVideoThenS2"));
		waitFor("the video to play", () -> player.getState() == CustomVideoView.State.PLAYING);
		// While the video plays, the sequence has not yet reached its slide step.
		assertEquals(0, shownState(slides));
		// Eleven seconds of looper time pass the 10000 ms length that every source was given in
		// openTheArticle, so the video completes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		waitFor("the sequence's next step after the 10 s video", () -> shownState(slides) == 1);
	}

	@Test
	public void audioPlaysAndGoesOnInTheBackgroundWithItsNotification() throws Exception {
		AudioOverlayView audio = (AudioOverlayView) overlay("audio");
		tap(audio);
		waitFor("the audio to play", () -> audio.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING);

		// Stopping the reader moves it to the background; the audio keeps playing and a service is
		// asked to update its notification.
		_controller.pause().stop();
		assertEquals(IPlayable.PlayState.PLAYING, audio.getPlayDelegate().getPlayState());
		// Robolectric only records startService calls, so the recorded intent is taken and the
		// service is built and started from it by hand.
		Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("UPDATE_BACKGROUND_AUDIO_NOTIFICATION", update.getAction());
		BackgroundAudioService service = Robolectric.buildService(BackgroundAudioService.class, update).create().startCommand(0, 1).get();
		// The notification has to use a custom content view.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertNotNull(notification.contentView);
		NotificationManager notifications = service.getSystemService(NotificationManager.class);
		assertNotNull("a channel, which startForeground needs from API 26", notifications.getNotificationChannel(notification.getChannelId()));

		Intent toggle = new Intent("TOGGLE_BACKGROUND_AUDIO").setClass(service, BackgroundAudioService.class);
		// The toggle action is delivered straight to the running service, which pauses the same
		// play delegate as the overlay on the page.
		service.onStartCommand(toggle, 0, 2);
		assertEquals(IPlayable.PlayState.PAUSED, audio.getPlayDelegate().getPlayState());
	}

	@Test
	public void multiStateOverlaysChangeStateOnATapAndASwipe() throws Exception {
		// On a tap, slides moves to its next state, and the second tap brings it back to the
		// first.
		MultiStateOverlayView slides = (MultiStateOverlayView) overlay("slides");
		assertEquals(0, shownState(slides));
		tap(slides);
		waitFor("the second slide", () -> shownState(slides) == 1);
		tap(slides);
		waitFor("the first slide again", () -> shownState(slides) == 0);

		// a tap on a layout button is that button's alone, not also the slideshow's next-slide tap
		MultiStateOverlayView show = (MultiStateOverlayView) overlay("show");
		// show.s1.button1 is a button inside the layout of show's first state; its binding shows
		// state 2.
		tap(overlay("show.s1.button1"));
		waitFor("the button's slide", () -> shownState(show) == 2);
		// Another 500 ms of looper time lets any delayed handling of the same tap run; the show
		// must still be on the button's state.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(2, shownState(show));

		MultiStateOverlayView container = (MultiStateOverlayView) overlay("mso");
		assertEquals(0, shownState(container));
		// A 40-pixel leftward drag from the container's centre changes the container to its next
		// state.
		drag(container, -40, 0);
		waitFor("the container's second state", () -> shownState(container) == 1);
	}

	@Test
	public void buttonsFireTheirBindings() throws Exception {
		CustomVideoView player = find(overlay("video"), CustomVideoView.class);
		// playVideo and pauseVideo are button overlays bound to the video overlay; a pause leaves
		// the player READY.
		tap(overlay("playVideo"));
		waitFor("the video to play", () -> player.getState() == CustomVideoView.State.PLAYING);
		tap(overlay("pauseVideo"));
		waitFor("the video to pause", () -> player.getState() == CustomVideoView.State.READY);

		AudioOverlayView audio = (AudioOverlayView) overlay("audio");
		tap(overlay("startAudio"));
		waitFor("the audio to play", () -> audio.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING);
		// A stop is expected to leave the delegate RESET, not PAUSED.
		tap(overlay("stopAudio"));
		waitFor("the audio to stop", () -> audio.getPlayDelegate().getPlayState() == IPlayable.PlayState.RESET);

		MultiStateOverlayView slides = (MultiStateOverlayView) overlay("slides");
		// toS2 changes the state, while setS1 sets it through a property; each is checked against
		// the state index it should show.
		tap(overlay("toS2"));
		waitFor("the changed state", () -> shownState(slides) == 1);
		tap(overlay("setS1"));
		waitFor("the state set as a property", () -> shownState(slides) == 0);
		tap(overlay("playShow"));
		// The two waits run in order, so the show has to pass through state 1 before it comes back
		// to state 0.
		waitFor("the slideshow's next slide", () -> shownState(slides) == 1);
		waitFor("the slideshow's end on the first slide", () -> shownState(slides) == 0);

		// Clearing the list means the peek below only sees what the openWeb tap starts.
		shadowOf(_reader).clearNextStartedActivities();
		tap(overlay("openWeb"));
		// The browser is started after the tap returns, so the test peeks until the intent is
		// there, without taking it, and then takes it.
		waitFor("the in-app browser", () -> shadowOf(_reader).peekNextStartedActivity() != null);
		Intent browser = shadowOf(_reader).getNextStartedActivity();
		assertEquals(InAppBrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals("http://127.0.0.1/page.html", browser.getStringExtra("url"));
	}

	@Test
	public void aParallelGroupRepeatsItsRoundOnlyAfterTheRoundBeforeEnds() throws Exception {
		// two rounds of (sleep 1 s, next slide together): one slide on at once, the second a second later
		MultiStateOverlayView show = (MultiStateOverlayView) overlay("show");
		tap(overlay("stepShowTwice"));
		// The first round's step comes as soon as the tap has been handled.
		waitFor("the slideshow to move on", () -> shownState(show) != 0);
		// Real time and looper time both move 300 ms, well short of the second round's one-second
		// sleep; a round that did not wait for the one before would already show state 2 here.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("the first round's slide alone", 1, shownState(show));
		waitFor("the second round's slide", () -> shownState(show) == 2);
	}

	@Test
	public void aButtonFarOutOfViewNoLongerActsOnTheClicksItWatched() throws Exception {
		// Pages are chosen by the navto fragment; #3 is the fourth page, so indexes count from 0.
		NavigationController navigation = MainApplication.getApplication().getApplicationGraph().get(NavigationController.class);
		navigation.handleNavToUri(Uri.parse("navto://next#1"));
		// From the second page, the trigger on the fourth page has already been built, so the
		// watcher on the first page and the trigger exist at once and the watch is set up.
		waitFor("the watched button, two pages on", () -> overlay("trigger") != null);
		navigation.handleNavToUri(Uri.parse("navto://next#3"));
		// Both the trigger and steps are on the fourth page.
		waitFor("the fourth page", () -> overlay("trigger").isShown() && overlay("steps").isShown());
		MultiStateOverlayView steps = (MultiStateOverlayView) overlay("steps");
		tap(overlay("trigger"));
		// Real time and looper time both move on before the check, so a step posted by the tap
		// would have run.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("no step by the watcher three pages back", 0, shownState(steps));
	}

	@Test
	public void theWebOverlayLoadsItsPage() throws Exception {
		WebOverlayView web = (WebOverlayView) overlay("web");
		// The shadow WebView records the last URL it was asked to load; String.valueOf turns a
		// null before any load into "null", which fails the check rather than throwing.
		waitFor("the web page", () -> String.valueOf(shadowOf(web).getLastLoadedUrl()).endsWith("all/web.html"));
		waitFor("the web overlay shown", web::isShown);
	}

	@Test
	public void theImagePanPansAndZooms() throws Exception {
		// The image pan is found by position, not id: page point (240, 135) is mapped to the
		// screen and the innermost ScrollView2D there is taken.
		ScrollView2D pan = (ScrollView2D) viewAt(_reader.getWindow().getDecorView(), ScrollView2D.class, pagePoint(240, 135));
		View image = find(pan, AssetView.class);
		// The image is first shown after a tap on the pan.
		tap(pan);
		waitFor("the image shown", image::isShown);
		// The width before the pinch is the baseline for telling that a zoom took place.
		int width = image.getWidth();
		pinch(pan);
		waitFor("the image zoomed", () -> image.getWidth() > width);
		int x = pan.getScrollX();
		int y = pan.getScrollY();
		// The finger moves left and up, so the content scrolls right and down and both scroll
		// offsets have to grow.
		drag(pan, -30, -20);
		assertTrue("scrolled from " + x + "," + y + " to " + pan.getScrollX() + "," + pan.getScrollY(), pan.getScrollX() > x && pan.getScrollY() > y);
	}

	@Test
	public void theImageSequenceStepsThroughItsImages() throws Exception {
		View sequence = overlay("seq");
		// The sequence is checked by rendering the view and sampling its centre pixel, whose
		// colour changes with each image.
		waitFor("the first image", () -> centreColour(sequence) == Color.rgb(0xCC, 0, 0));
		// A single tap starts the sequence, which then moves through the second and third images
		// with no further touch.
		tap(sequence);
		waitFor("the second image", () -> centreColour(sequence) == Color.rgb(0, 0, 0xCC));
		waitFor("the third image", () -> centreColour(sequence) == Color.rgb(0, 0xAA, 0));
	}

	@Test
	public void theScrollableFrameScrollsItsChildren() throws Exception {
		View bottom = overlay("bottom");
		// The overlay's grandparent is taken as the scrollable frame that holds it.
		ScrollView2D frame = (ScrollView2D) ((View) bottom.getParent()).getParent();
		int top = screenY(bottom);
		// A 40-pixel upward drag; the lower child has to rise by more than 20 of those pixels.
		drag(frame, 0, -40);
		assertTrue("the lower child moved from " + top + " to " + screenY(bottom), screenY(bottom) < top - 20);
	}

	// ---- helpers

	/** The view of the overlay with the id given, in the reader's view tree. */
	private View overlay(String id) {
		// Returns null while no overlay with that id is in the tree.
		return findOverlay(_reader.getWindow().getDecorView(), id);
	}

	/**
	 * Depth-first search in child order that returns the first match; the children of an overlay
	 * that does not match are still searched, because overlays nest, such as show.s1.button1
	 * inside show.
	 */
	private static View findOverlay(View view, String id) {
		if (view instanceof IOverlayView && id.equals(((IOverlayView) view).getData().id)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findOverlay(((ViewGroup) view).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Where a point of the 320x480 page is on the screen. */
	private float[] pagePoint(float x, float y) {
		// The first AssetView in the tree is taken as the page, and one scale from its width
		// serves both axes; for example, a 640-pixel-wide page gives a scale of 2, so (240, 135)
		// maps to the page's screen origin plus (480, 270).
		View page = find(_reader.getWindow().getDecorView(), AssetView.class);
		int[] location = new int[2];
		page.getLocationOnScreen(location);
		float scale = page.getWidth() / 320f;
		return new float[] { location[0] + x * scale, location[1] + y * scale };
	}

	/** The innermost view of the type given that holds the screen point. */
	private static View viewAt(View view, Class<?> type, float[] at) {
		// The hit test uses half-open bounds: a point on the right or bottom edge is outside the
		// view.
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		if (at[0] < location[0] || at[1] < location[1] || at[0] >= location[0] + view.getWidth() || at[1] >= location[1] + view.getHeight()) {
			return null;
		}
		if (view instanceof ViewGroup) {
			// Children are tried from last to first, so the child drawn on top wins where siblings
			// overlap.
			for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
				View found = viewAt(((ViewGroup) view).getChildAt(i), type, at);
				if (found != null) {
					return found;
				}
			}
		}
		// A view whose children give no match of the type is returned itself only if it is of the
		// type.
		return type.isInstance(view) ? view : null;
	}

	/** The index of the state shown: the one state view not hidden. */
	private static int shownState(MultiStateOverlayView view) {
		// Returns -1 when no state view is visible, and fails the test if more than one is.
		int shown = -1;
		for (int i = 0; i < view.getChildCount(); i++) {
			if (view.getChildAt(i).getVisibility() == View.VISIBLE) {
				assertEquals("one state shown", -1, shown);
				shown = i;
			}
		}
		return shown;
	}

	/**
	 * Draws the view alone into a bitmap the size of the view, so the view must already have a
	 * non-zero size; createBitmap rejects a width or height of 0.
	 */
	private static int centreColour(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The pixel is full ARGB, so it equals a Color.rgb value only if it is drawn fully opaque.
		return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
	}

	/** A tap at the view's centre, then time for the tap to be confirmed as single. */
	private void tap(View view) {
		float[] at = centre(view);
		long now = SystemClock.uptimeMillis();
		touch(now, MotionEvent.ACTION_DOWN, at[0], at[1]);
		touch(now + 50, MotionEvent.ACTION_UP, at[0], at[1]);
		// 400 ms of looper time is more than the platform's 300 ms double-tap timeout, so a
		// gesture detector waiting for a second tap confirms a single one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** One finger moved from the view's centre by dx, dy in ten steps. */
	private void drag(View view, float dx, float dy) {
		// Each move covers one tenth of the distance; for example, dx -40 gives x offsets of -4,
		// -8 and so on to -40, with 20 ms of looper time before each move.
		float[] at = centre(view);
		long start = SystemClock.uptimeMillis();
		touch(start, MotionEvent.ACTION_DOWN, at[0], at[1]);
		for (int i = 1; i <= 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			touch(start, MotionEvent.ACTION_MOVE, at[0] + dx * i / 10, at[1] + dy * i / 10);
		}
		// The UP event lands where the last move ended, so no extra motion is added at release.
		touch(start, MotionEvent.ACTION_UP, at[0] + dx, at[1] + dy);
		// Leaves time for a fling or settle animation that starts on release to finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** Two fingers about the view's centre spread apart, wider than the smallest span a pinch needs. */
	private void pinch(View view) {
		float[] at = centre(view);
		long start = SystemClock.uptimeMillis();
		// The first finger goes down alone; the two-finger events then add pointer index 1 with
		// ACTION_POINTER_DOWN, its index shifted into the action bits.
		touch(start, MotionEvent.ACTION_DOWN, at[0], at[1]);
		for (int i = 0; i <= 10; i++) {
			int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			// The fingers are placed at the centre plus and minus the spread, which grows by 6
			// pixels per step from 90 to 150, so the distance between them goes from 180 to 300.
			twoFingers(start, action, at, 90 + 6 * i);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		// Pointer 1 lifts at the last spread, and the remaining finger then lifts at centre minus
		// 150, where finger 0 last was.
		twoFingers(start, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), at, 150);
		touch(start, MotionEvent.ACTION_UP, at[0] - 150, at[1]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/**
	 * Builds one event with two finger pointers, ids 0 and 1, on the same horizontal line, placed
	 * symmetrically about the point; the remaining obtain arguments set meta state, buttons,
	 * device, edge flags, source and flags to 0 and both precisions to 1.
	 */
	private void twoFingers(long downTime, int action, float[] at, float spread) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = at[0] + (i == 0 ? -spread : spread);
			coords[i].y = at[1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		_reader.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private void touch(long downTime, int action, float x, float y) {
		// The event time is always the current uptime; only the down time comes from the caller,
		// which links the events of one gesture.
		_reader.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** Runs the main looper, its clock going on, until the condition holds; fails after ten seconds. */
	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Up to 200 rounds of 50 ms of looper time followed by 50 ms of real sleep, which gives
		// about ten seconds of each; the real sleep lets work on the reader's own threads, such as
		// decoding, move on between checks.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// The condition is checked after the looper has run, so even a condition that is
			// already true costs one 50 ms step.
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("Timed out waiting for " + what);
	}
}
