/*
 * Checks which texts and buttons a library cover shows as a folio's state changes. Setup serves
 * the sample and a hand-written paid folio from a local server, then opens the library and waits
 * for both covers. shows() turns a cover into one string of its texts and visible button names,
 * which the tests compare through a failed and resumed download, an archive and purchases with and
 * without payment. The static InAppBillingService.paid switch decides the purchase outcome and is
 * reset after each test.
 */
package com.belrerel.android.momentum.library;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.InAppBillingService;
import com.belrerel.android.momentum.AppTestSupport;
import com.belrerel.android.momentum.LibraryActivity;
import com.belrerel.android.momentum.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CoverViewTest {
	@Rule public TemporaryFolder _temp = new TemporaryFolder();
	private File _folios;
	private LocalServer _server;
	private LibraryActivity _library;
	private View _screen;

	/** The server's folios are the free sample and a paid folio; the library shows both. */
	@Before
	public void startLibrary() throws Exception {
		_folios = _temp.newFolder("folios");
		AppTestSupport.copyFolder(new File(AppTestSupport.FOLIOS, "sample").toPath(), new File(_folios, "sample").toPath());
		File paid = new File(_folios, "paid");
		paid.mkdirs();
		// A bare folio element marked not free, so its cover offers Buy with the store's price.
		Files.write(new File(paid, "Folio.xml").toPath(), "<folio id=\"paid\" magazineTitle=\"Paid Magazine\" isFree=\"false\"/>"
				.getBytes(StandardCharsets.UTF_8));
		ShadowLog.stream = System.out;
		// Network and storage are set up before the server and activity start, so the library's
		// first load finds both.
		AppTestSupport.useWifi();
		AppTestSupport.mountAppStorage();
		_server = LocalServer.start(_folios, AppTestSupport.USER, AppTestSupport.PASSWORD, LocalServer.DEFAULT_PORT);
		_library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		_screen = _library.getWindow().getDecorView();
		// Covers appear asynchronously once the library has loaded from the server.
		AppTestSupport.waitFor("both covers", () -> findCover("Paid Magazine") != null && findCover("Sample Magazine") != null);
	}

	@After
	public void stopServer() {
		// paid is static and outlives the test, so it is reset to keep the next test unpaid.
		InAppBillingService.paid = false;
		_server.stop();
	}

	private CoverView findCover(String title) {
		return findCover(_screen, title);
	}

	/**
	 * Depth-first search. Requiring the title plus a newline at the start of the cover's text
	 * keeps "Sample Magazine" from matching a cover titled, say, "Sample Magazine 2".
	 */
	private static CoverView findCover(View view, String title) {
		if (view instanceof CoverView && AppTestSupport.textOf(view).startsWith(title + "\n")) {
			return (CoverView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				CoverView found = findCover(((ViewGroup) view).getChildAt(i), title);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void click(String title, int button) {
		findCover(title).findViewById(button).performClick();
	}

	/** What the cover shows: its texts, then the names of the buttons shown. */
	private String shows(String title) {
		CoverView cover = findCover(title);
		// Newlines become spaces and '|' separates the texts from the button names, e.g. "Sample
		// Magazine Free Download | cover_download".
		StringBuilder out = new StringBuilder(AppTestSupport.textOf(cover).replace('\n', ' '));
		out.append('|');
		// The array fixes the order of the names: read, download, buy, cancel, update, archive.
		for (int id : new int[] { R.id.cover_read, R.id.cover_download, R.id.cover_buy, R.id.cover_cancel, R.id.cover_update, R.id.cover_archive }) {
			if (cover.findViewById(id).getVisibility() == View.VISIBLE) {
				out.append(' ').append(cover.getResources().getResourceEntryName(id));
			}
		}
		return out.toString();
	}

	@Test
	public void theButtonsFollowTheFolioState() throws Exception {
		String price = InAppBillingService.PRICE;
		// The price appears twice among the paid cover's texts.
		assertEquals("Paid Magazine " + price + " " + price + " | cover_buy", shows("Paid Magazine"));
		assertEquals("Sample Magazine Free Download | cover_download", shows("Sample Magazine"));

		// a download that fails offers to resume or cancel it
		_server.stop();
		click("Sample Magazine", R.id.cover_download);
		AppTestSupport.waitFor("the failed download", () -> shows("Sample Magazine").endsWith("| cover_download cover_cancel"));
		assertEquals("Sample Magazine The download failed. Please try again. Download Cancel | cover_download cover_cancel", shows("Sample Magazine"));

		// Restarted on the same port, so the app's requests reach the new server.
		_server = LocalServer.start(_folios, AppTestSupport.USER, AppTestSupport.PASSWORD, LocalServer.DEFAULT_PORT);
		click("Sample Magazine", R.id.cover_download);
		AppTestSupport.waitFor("the installed folio", () -> shows("Sample Magazine").equals("Sample Magazine Read Archive | cover_read cover_archive"));

		click("Sample Magazine", R.id.cover_archive);
		AppTestSupport.waitFor("the archived folio", () -> shows("Sample Magazine").equals("Sample Magazine Free Download | cover_download"));
	}

	@Test
	public void aBuyEndsUnpaidWithTheStoresAlert() throws Exception {
		click("Paid Magazine", R.id.cover_buy);
		// Unpaid, the store answers with its billing-unavailable alert, and the cover returns to
		// Buy.
		AppTestSupport.waitFor("the store's alert", () -> AppTestSupport.latestDialogText().contains(_library.getString(R.string.purchase_billing_unavailable)));
		AppTestSupport.waitFor("the folio for sale again", () -> shows("Paid Magazine").endsWith("| cover_buy"));
	}

	/** Had the user paid, the store's receipt would entitle the folio, which could then be downloaded. */
	@Test
	public void aPaidBuyEntitlesTheFolio() throws Exception {
		// Set before the click so the store reports the purchase as paid.
		InAppBillingService.paid = true;
		click("Paid Magazine", R.id.cover_buy);
		AppTestSupport.waitFor("the bought folio", () -> shows("Paid Magazine").endsWith("| cover_download"));
	}
}
