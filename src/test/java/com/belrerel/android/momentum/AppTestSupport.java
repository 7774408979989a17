package com.belrerel.android.momentum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import localserver.LocalServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * What the app's tests share: the replacement server on the port the settings name, a Wi-Fi
 * network, and waiting for the app's background work to reach the screen.
 */
public final class AppTestSupport {
	public static final String USER = "reader@example.com";
	public static final String PASSWORD = "secret";
	public static final File FOLIOS = new File("src/test/resources/folios");

	private AppTestSupport() {
	}

	public static LocalServer startServer() throws Exception {
		ShadowLog.stream = System.out;
		useWifi();
		return LocalServer.start(FOLIOS, USER, PASSWORD, LocalServer.DEFAULT_PORT);
	}

	public static void useWifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Runs the main looper until the condition holds, or fails after thirty seconds (a slow machine). */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("Timed out waiting for " + what);
	}

	/** The text that a view and its visible children show. */
	public static String textOf(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	public static String latestDialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? "" : textOf(dialog.getWindow().getDecorView());
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/**
	 * The entities keep their DAO in a static field, which outlives a test's application and
	 * would reach the database and the object graph of an earlier test in the same JVM.
	 * TestMainApplication calls this before each test's app starts.
	 */
	public static void forgetStaticDaos() throws Exception {
		for (String name : new String[] {"model.Folio", "model.Article", "model.Section", "model.OtherFolioPart",
				"model.Subscription", "library.operation.FolioDownload", "library.operation.FolioUpdate",
				"library.operation.FolioArchive", "library.operation.SectionDownload", "library.operation.SectionUpdate"}) {
			java.lang.reflect.Field dao = Class.forName("com.belrerel.android.momentum." + name).getDeclaredField("_dao");
			dao.setAccessible(true);
			dao.set(null, null);
		}
	}

	/** Copies a folder and everything below it; a file already at the target is replaced. */
	public static void copyFolder(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** A device's app storage: mounted and with room. The host's is neither unless a test says so. */
	public static void mountAppStorage() {
		File storage = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(storage, 100000, 100000, 100000);
	}

	/** The view, or the first of its children (depth first), of the type. */
	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public static int screenY(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return location[1];
	}

	/** The view's centre on the screen, x and y. */
	public static float[] centre(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return new float[] { location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f };
	}
}
