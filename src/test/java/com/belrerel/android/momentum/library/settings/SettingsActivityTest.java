/*
 * Drives the library's settings to move storage to a storage card, then checks that the next
 * download lands there. Before any activity starts, the test points StorageUtils' device lookup at
 * a SECONDARY_STORAGE value naming a temporary card folder, and mounts both that card and the
 * app's external files folder with room in Robolectric's shadows. It then opens settings from the
 * library menu, picks the location that is not internal in the storage selector, and finishes
 * settings. Finally it taps the sample's download button and waits for the install.
 */
package com.belrerel.android.momentum.library.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belrerel.android.momentum.AppTestSupport;
import com.belrerel.android.momentum.LibraryActivity;
import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.library.model.LibraryModel;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.utils.DeviceUtils;
import com.belrerel.android.momentum.utils.StorageLocation;
import com.belrerel.android.momentum.utils.StorageUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	@Rule public TemporaryFolder _temp = new TemporaryFolder();
	private LocalServer _server;

	@After
	public void stopServer() {
		if (_server != null) {
			_server.stop();
		}
	}

	/** A device's storage: mounted and with room. */
	private static void mount(File dir) {
		// The folder is made first so the shadows register a path that exists.
		dir.mkdirs();
		ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
		// Equal total, free and available block counts, so the whole folder reads as free space.
		ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
	}

	/** Clicks the row of the list that shows item, as a tap does. */
	private static void clickRow(ListView list, Object item) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Matches by identity, so item must be the adapter's own object, as findPreference and
			// getItem return.
			if (adapter.getItem(i) == item) {
				// performItemClick passes this row, position and id to the list's item click
				// listener, as a tap would.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				return;
			}
		}
		// Fails the test when the item is not listed.
		throw new AssertionError("no row for " + item);
	}

	/**
	 * Depth-first search of the view tree; the first ListView in child order is returned, or null
	 * when there is none.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * From the library's menu, the settings screen moves the storage to a storage card, where the
	 * next download then goes.
	 */
	@Test
	public void theStorageChosenInTheSettingsIsWhereADownloadGoes() throws Exception {
		// A storage card, as the device names it in SECONDARY_STORAGE.
		final File card = _temp.newFolder("card");
		// A SettingsFragment made only to reach its StorageUtils; the fake below takes effect only
		// if this is the instance the settings screen uses later.
		StorageUtils storageUtils = new SettingsFragment()._storageUtils;
		// The private _deviceUtils field is replaced by reflection with a DeviceUtils that answers
		// only SECONDARY_STORAGE.
		Field deviceUtils = StorageUtils.class.getDeclaredField("_deviceUtils");
		deviceUtils.setAccessible(true);
		deviceUtils.set(storageUtils, new DeviceUtils() {
			@Override
			public String getEnv(String name) {
				// Every other variable reads as unset.
				return name.equals("SECONDARY_STORAGE") ? card.getPath() : null;
			}
		});
		// The app's files folder on the card, under Android/data/<package>/files; the download
		// root is expected to begin with this path.
		File cardFiles = new File(card, "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files");
		mount(cardFiles);
		// The built-in external storage is mounted too, so the selector lists two locations.
		mount(RuntimeEnvironment.getApplication().getExternalFilesDir(null));
		_server = AppTestSupport.startServer();

		LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		final View screen = library.getWindow().getDecorView();
		// A visible download button means the sample is listed and not yet downloaded.
		AppTestSupport.waitFor("the sample's cover", () -> screen.findViewById(R.id.cover_download) != null
				&& screen.findViewById(R.id.cover_download).getVisibility() == View.VISIBLE);

		shadowOf(library).clickMenuItem(R.id.settings);
		// Robolectric only records the started activity, so its Intent is taken and used to build
		// the SettingsActivity.
		Intent intent = shadowOf(library).getNextStartedActivityForResult().intent;
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// The fragment sits in android.R.id.content, and its preferences show in the first
		// ListView of its view.
		SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		ListView preferences = findList(fragment.getView());

		clickRow(preferences, fragment.findPreference(settings.getString(R.string.pref_storageLocation)));
		// The storage selector is found by the tag it is shown under.
		final DialogFragment selector = (DialogFragment) settings.getFragmentManager().findFragmentByTag("storageSelectorFragmentTag");
		final ListView locations = findList(selector.getDialog().getWindow().getDecorView());
		// The locations may fill in after the dialog shows, so the count is polled.
		AppTestSupport.waitFor("the internal storage and the card", () -> locations.getAdapter().getCount() == 2);
		StorageLocation cardLocation = null;
		// Of the two locations, the one that is not internal is the card.
		for (int i = 0; i < 2; i++) {
			StorageLocation location = (StorageLocation) locations.getAdapter().getItem(i);
			if (!location.isInternal()) {
				cardLocation = location;
			}
		}
		clickRow(locations, cardLocation);
		// The summary naming the storage card confirms that the choice took effect before settings
		// is finished.
		AppTestSupport.waitFor("the card as the storage", () -> AppTestSupport.textOf(fragment.getView()).contains("Storage card ("));
		settings.finish();

		// the sample is downloaded to the card
		screen.findViewById(R.id.cover_download).performClick();
		final Folio sample = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class).getFolios().values().iterator().next();
		// Read shows once the first article is in; the whole folio is in when it is installed.
		AppTestSupport.waitFor("the downloaded sample", () -> sample.isInstalled() && !sample.isDownloading());
		// The path is the failure message; the root must lie under the card's files folder.
		assertTrue(sample.getRoot().getPath(), sample.getRoot().getPath().startsWith(cardFiles.getPath()));
		try (Stream<Path> files = Files.walk(sample.getRoot().toPath())) {
			// At least one page.pdf under the root shows that the folio's content was written
			// there.
			assertTrue(files.anyMatch(file -> file.endsWith("page.pdf")));
		}
	}
}
