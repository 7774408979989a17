package com.belrerel.android.momentum;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.belrerel.android.momentum.jsapi.JsApiMediator;
import com.belrerel.android.momentum.library.model.LibraryModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import localserver.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The README's start command, not a test (surefire's default includes leave it out):
 *
 * <pre>mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.folios=DIR] [-Dextra.assets=example/assets]</pre>
 *
 * It serves the folios in DIR (default example/folios) with the replacement server on the
 * settings' port, starts the app's launcher activity, waits for the library, prints the text the
 * screen shows and saves the screen as target/start-screen.png. With -Dextra.assets=example/assets
 * the app shows the example HTML library; Robolectric's WebView runs no JavaScript, so this runner
 * sends the bridge what that page sends and prints the folios the app gives the page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HtmlLibraryTest.Page.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		File folios = new File(System.getProperty("start.folios", "example/folios"));
		Context app = RuntimeEnvironment.getApplication();
		// the settings' port: the one in their fulfillment endpoint
		String settings = new String(app.getResources().openRawResource(R.raw.application_settings).readAllBytes(), StandardCharsets.UTF_8);
		Matcher origin = Pattern.compile("<FulfillmentOrigin>([^<]*)</FulfillmentOrigin>").matcher(settings);
		origin.find();
		ShadowLog.stream = System.out;
		AppTestSupport.useWifi();
		File storage = app.getExternalFilesDir(null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(storage, 1000000, 1000000, 1000000);
		// native graphics decode first on the main thread, before the app decodes on its own
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());

		LocalServer server = LocalServer.start(folios, AppTestSupport.USER, AppTestSupport.PASSWORD, new URL(origin.group(1)).getPort());
		try {
			System.out.println("START: serving " + folios.getAbsolutePath() + " at " + server.getBaseUrl()
					+ " (sign in as " + AppTestSupport.USER + " / " + AppTestSupport.PASSWORD + ")");
			Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class),
					launcher).setup().get();
			View screen = activity.getWindow().getDecorView();
			Fragment library = activity.getFragmentManager().findFragmentByTag("libraryFragmentTag");
			if (library instanceof HtmlLibraryFragment) {
				System.out.println("START: HTML library " + HtmlLibraryTest.Page.LOADED.get(0));
				JsApiMediator bridge = HtmlLibraryTest.openBridge((WebView) library.getView());
				HtmlLibraryTest.run(bridge, "lib-1", "{\"type\":\"LibraryUpdateTransaction\"}");
				for (String update : HtmlLibraryTest.updates("libraryService.folioMap")) {
					JSONArray added = new JSONObject(update).optJSONArray("add");
					for (int i = 0; added != null && i < added.length(); i++) {
						System.out.println("START: the page lists " + added.getJSONObject(i).getString("title")
								+ " (" + added.getJSONObject(i).getString("price") + ")");
					}
				}
			} else {
				LibraryModel model = graph().get(LibraryModel.class);
				AppTestSupport.waitFor("the library", () -> model.getCurrentStateChangingOperation() == null && !model.getFolios().isEmpty());
				try {
					AppTestSupport.waitFor("the covers", () -> coversShown(screen));
				} catch (AssertionError noCovers) {
					System.out.println("START: some covers did not load");
				}
			}
			System.out.println("SCREEN:\n" + AppTestSupport.textOf(screen) + "DIALOG:\n" + AppTestSupport.latestDialogText());

			Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(shot));
			File out = new File("target/start-screen.png");
			out.getParentFile().mkdirs();
			try (OutputStream file = new FileOutputStream(out)) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, file);
			}
			System.out.println("START: screenshot " + out.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	private static dagger.ObjectGraph graph() {
		return MainApplication.getApplication().getApplicationGraph();
	}

	/** True when the screen shows covers and every one has its image (an empty cell's is 0 high). */
	private static boolean coversShown(View screen) {
		List<ImageView> covers = new ArrayList<>();
		findCovers(screen, covers);
		for (ImageView cover : covers) {
			if (cover.getDrawable() == null) {
				return false;
			}
		}
		return !covers.isEmpty();
	}

	private static void findCovers(View view, List<ImageView> covers) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view.getId() == R.id.cover_image && view.getHeight() > 0) {
			covers.add((ImageView) view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			findCovers(((ViewGroup) view).getChildAt(i), covers);
		}
	}
}
