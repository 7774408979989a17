package com.belrerel.android.momentum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import localserver.LocalServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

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

	/** Runs the main looper until the condition holds, or fails after ten seconds. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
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
}
