/*
 * Drives the library screen's options menu against the local replacement server: signing in
 * through the dialog and out again, a subscription the store refuses, and the privacy and about
 * entries. Before each test the server starts and a LibraryActivity is set up, and the test waits
 * until the sample folio's title shows, so the menu acts on a loaded library. The server is
 * stopped after each test.
 */
package com.belrerel.android.momentum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;

import com.belrerel.android.momentum.library.model.LibraryModel;
import com.belrerel.android.momentum.library.operation.Operation;
import com.belrerel.android.momentum.library.operation.OperationState;
import com.belrerel.android.momentum.library.operation.Subscribe;
import com.belrerel.android.momentum.library.operation.exceptions.PurchasingException;

import java.util.concurrent.atomic.AtomicReference;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The library screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class NativeLibraryFragmentTest {
	private LocalServer _server;
	private LibraryActivity _library;
	private View _screen;

	@Before
	public void startLibrary() throws Exception {
		_server = AppTestSupport.startServer();
		_library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		_screen = _library.getWindow().getDecorView();
		AppTestSupport.waitFor("the sample's cover", () -> AppTestSupport.textOf(_screen).contains("Sample Magazine"));
	}

	@After
	public void stopServer() {
		_server.stop();
	}

	@Test
	public void signsInThroughTheDialogAndOut() throws Exception {
		shadowOf(_library).clickMenuItem(R.id.sign_in);
		// The dialog is looked up right after the click with no wait, so its fragment must already
		// be added when the click returns.
		DialogFragment dialog = (DialogFragment) _library.getFragmentManager().findFragmentByTag("authDialog");
		View form = dialog.getDialog().getWindow().getDecorView();
		((EditText) form.findViewById(R.id.AuthenticationUsername)).setText(AppTestSupport.USER);
		((EditText) form.findViewById(R.id.AuthenticationPassword)).setText(AppTestSupport.PASSWORD);
		// These credentials are the ones the server was started with in
		// AppTestSupport.startServer.
		form.findViewById(R.id.AuthenticationButton).performClick();
		AppTestSupport.waitFor("the menu's Sign Out", () -> AppTestSupport.textOf(_screen).contains(_library.getString(R.string.sign_out)));
		// Once signed in, the dialog is either gone or no longer showing.
		assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());

		// While signed in, the same sign_in item signs out, and its text turns back to Sign In.
		shadowOf(_library).clickMenuItem(R.id.sign_in);
		AppTestSupport.waitFor("the menu's Sign In", () -> AppTestSupport.textOf(_screen).contains(_library.getString(R.string.sign_in)));
	}

	/** The store refuses the subscription, which the app takes as no subscription. */
	@Test
	public void subscribingEndsUnpaid() throws Exception {
		LibraryModel model = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);
		// The update the library runs on launch must end first, so that the next state-changing
		// operation seen is the subscription.
		AppTestSupport.waitFor("the library update's end", () -> model.getCurrentStateChangingOperation() == null);
		final AtomicReference<Operation<?>> subscribe = new AtomicReference<Operation<?>>();
		// The Subscribe operation is recorded when it becomes the current one; the polling loop
		// reads the reference, hence the AtomicReference.
		model.getChangedSignal().add(changes -> {
			if (model.getCurrentStateChangingOperation() instanceof Subscribe) {
				subscribe.set(model.getCurrentStateChangingOperation());
			}
		});

		shadowOf(_library).clickMenuItem(R.id.subscription);
		// FAILED is the end state the store's refusal leads to.
		AppTestSupport.waitFor("the subscription's end", () -> subscribe.get() != null && subscribe.get().getState() == OperationState.FAILED);
		assertTrue(subscribe.get().getThrowable() instanceof PurchasingException);
		assertFalse(model.isCurrentlySubscribed());
		// With no subscription, the subscription item stays visible in the menu.
		assertTrue(shadowOf(_library).getOptionsMenu().findItem(R.id.subscription).isVisible());
	}

	@Test
	public void showsThePrivacyPolicyAndAbout() throws Exception {
		// a browser is installed
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		shadowOf(_library.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		// The filter takes http VIEW intents in the default category, the kind of intent the
		// privacy item starts.
		shadowOf(_library.getPackageManager()).addIntentFilterForActivity(browser, web);

		shadowOf(_library).clickMenuItem(R.id.privacy);
		Intent privacy = shadowOf(_library).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		// Only the end of the URL's path is checked, so the server part of the address may change.
		assertTrue(privacy.getDataString(), privacy.getDataString().endsWith("/pages/privacy"));

		shadowOf(_library).clickMenuItem(R.id.help_about);
		// The about entry opens a dialog, read through the visible text of the latest dialog that
		// is showing.
		AppTestSupport.waitFor("the about dialog", () -> AppTestSupport.latestDialogText().contains(_library.getString(R.string.about_message)));
	}
}
