/*
 * Runs the library against a local server that serves one folio, with the sample's Folio.xml and
 * the sample's page image as its portrait preview. It waits for the cover to appear on screen,
 * then checks that the disk preview cache recorded it in the database. A second disk cache made by
 * the factory, as on a new start, must report each recorded preview as cached and decode a bitmap
 * of the recorded width and height.
 */
package com.belrerel.android.momentum.library.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.belrerel.android.momentum.AppTestSupport;
import com.belrerel.android.momentum.LibraryActivity;
import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.image.RefCountedBitmap;
import com.belrerel.android.momentum.library.model.LibraryModel;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.persistence.ApplicationOpenHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Real decoding, so that a decoded cover can be drawn into a pooled bitmap. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiskPreviewCacheTest {
	@Rule public TemporaryFolder _temp = new TemporaryFolder();
	private LocalServer _server;

	@After
	public void stopServer() {
		// Null when the test failed before starting the server, so there is nothing to stop.
		if (_server != null) {
			_server.stop();
		}
	}

	/**
	 * The library shows the server's cover, and the disk cache it went through still has it
	 * when the cache is made anew, as on the next start.
	 */
	@Test
	public void theCoverShownIsKeptAcrossARestartOfTheCache() throws Exception {
		File folio = new File(_temp.newFolder("folios"), "covered");
		folio.mkdirs();
		Files.copy(new File(AppTestSupport.FOLIOS, "sample/Folio.xml").toPath(), new File(folio, "Folio.xml").toPath());
		// The sample's page image is served as this folio's portrait preview.
		Files.copy(new File(AppTestSupport.FOLIOS, "sample/article1/page.png").toPath(), new File(folio, "preview_portrait.png").toPath());
		AppTestSupport.useWifi();
		// The server serves the folder that holds only covered, so the library lists a single
		// folio.
		_server = LocalServer.start(folio.getParentFile(), AppTestSupport.USER, AppTestSupport.PASSWORD, LocalServer.DEFAULT_PORT);

		LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		final View screen = activity.getWindow().getDecorView();
		// Waits until the cover view holds a BitmapDrawable, which shows that the cover was
		// fetched and decoded.
		AppTestSupport.waitFor("the cover image", () -> {
			ImageView image = (ImageView) screen.findViewById(R.id.cover_image);
			return image != null && image.getDrawable() instanceof BitmapDrawable;
		});

		MainApplication app = MainApplication.getApplication();
		// A RecordManager of the test's own, over the app's database, reads what the running cache
		// wrote.
		DiskPreviewCache.RecordManager recordManager = new DiskPreviewCache.RecordManager(app.getApplicationGraph().get(ApplicationOpenHelper.class));
		// The record may be written after the cover is shown, hence a second wait.
		AppTestSupport.waitFor("the cover on disk", () -> !recordManager.getRecords().isEmpty());
		List<FolioPreviewRecord> records = recordManager.getRecords();
		// The library has one folio, so the first value is the one served.
		Folio sample = app.getApplicationGraph().get(LibraryModel.class).getFolios().values().iterator().next();
		// A new disk cache rather than the one the library used, so only what reached disk and the
		// database can satisfy it.
		PreviewCache restarted = app.getApplicationGraph().get(FolioPreviewProviderDependencyFactory.class).createDiskCache();
		for (FolioPreviewRecord record : records) {
			PreviewDescriptor descriptor = new PreviewDescriptor(sample, record.orientation, record.width);
			assertTrue(restarted.isCached(descriptor));
			RefCountedBitmap preview = restarted.getPreview(descriptor);
			assertEquals(record.width, preview.getBitmap().getWidth());
			assertEquals(record.height, preview.getBitmap().getHeight());
			// Releases the reference that this getPreview call took.
			preview.release();
		}
	}
}
