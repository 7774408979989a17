/*
 * Opens folios in the reader and checks that each page kind gets its view, its renderer and a
 * drawn or loaded page. open() starts FolioActivity on a folio folder; pagesOf and the HTML test's
 * poll run three frames with frames() and then gather the views of a type depth-first with
 * collect(). Every check polls through waitFor because the reader lays out and draws pages only as
 * the main looper's clock advances and the window is drawn.
 */
package com.belrerel.android.momentum.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.belrerel.android.momentum.AppTestSupport;
import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.folioview.FolioActivity;
import com.belrerel.android.momentum.folioview.controller.NavigationController;
import com.belrerel.android.momentum.folioview.model.FolioViewModel;
import com.belrerel.android.momentum.model.Folio;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Each kind of page (raster, PDF, HTML) gets its content view, which shows the page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagesTest {
	/**
	 * Holds the edited folio copies and the generated web folio, deleted after each test.
	 */
	@Rule public TemporaryFolder _temp = new TemporaryFolder();

	@Test
	public void rasterAndPdfPagesAreDrawnFromTheirFiles() throws Exception {
		FolioActivity reader = open(new File(AppTestSupport.FOLIOS, "sample"));
		List<AssetView> pages = new ArrayList<>();
		// pagesOf refills the same list on each poll, so pages holds the latest views when the
		// wait ends.
		AppTestSupport.waitFor("the raster page drawn", () -> pagesOf(reader, pages).size() >= 1 && pages.get(0)._canvasBitmap != null);
		assertTrue(pages.get(0)._renderer instanceof RasterAssetRenderer);
		// The first article's raster page is expected to be drawn 768 pixels wide.
		assertEquals(768, pages.get(0)._canvasBitmap.getBitmap().getWidth());

		// article2: the PDF page over its raster thumbnail, and the PDF again for a zoomed part
		Folio folio = MainApplication.getApplication().getApplicationGraph().get(FolioViewModel.class).getCurrentFolio();
		// Moving to article 2 makes the reader build that article's PDF views.
		MainApplication.getApplication().getApplicationGraph().get(NavigationController.class).setFolioPosition(folio.getArticles().get(1));
		// Four AssetViews are expected: the first article's raster page, then article 2's raster
		// thumbnail and its two PDF views.
		AppTestSupport.waitFor("the PDF page drawn", () -> pagesOf(reader, pages).size() == 4 && pages.get(2)._canvasBitmap != null);
		assertTrue(pages.get(1)._renderer instanceof RasterAssetRenderer);
		assertTrue(pages.get(2)._renderer instanceof PdfAssetRenderer);
		assertTrue(pages.get(3)._renderer instanceof PdfAssetRenderer);
		// the stand-in for the PDF engine draws a white page
		Bitmap pdf = pages.get(2)._canvasBitmap.getBitmap();
		// The centre pixel is compared as an ARGB int, where 0xFFFFFFFF is opaque white.
		assertEquals(0xFFFFFFFF, pdf.getPixel(pdf.getWidth() / 2, pdf.getHeight() / 2));
	}

	@Test
	public void aPdfPageWithoutAThumbnailIsDrawn() throws Exception {
		// the sample folio, its PDF page (article2) without the optional <thumbnail>
		File folio = _temp.newFolder("sample");
		AppTestSupport.copyFolder(new File(AppTestSupport.FOLIOS, "sample").toPath(), folio.toPath());
		File article2 = new File(folio, "article2/Folio.xml");
		// The regex removes every self-closing thumbnail element, so article 2 has no raster
		// thumbnail view.
		write(article2, new String(Files.readAllBytes(article2.toPath()), StandardCharsets.UTF_8).replaceAll("<thumbnail [^>]*/>", ""));

		FolioActivity reader = open(folio);
		Folio opened = MainApplication.getApplication().getApplicationGraph().get(FolioViewModel.class).getCurrentFolio();
		MainApplication.getApplication().getApplicationGraph().get(NavigationController.class).setFolioPosition(opened.getArticles().get(1));
		List<AssetView> pages = new ArrayList<>();
		// Without the thumbnail there are three views, and the PDF page moves to index 1.
		AppTestSupport.waitFor("the PDF page drawn", () -> pagesOf(reader, pages).size() == 3 && pages.get(1)._canvasBitmap != null);
		assertTrue(pages.get(1)._renderer instanceof PdfAssetRenderer);
		assertTrue(pages.get(1).isShown());
	}

	@Test
	public void anHtmlPageIsLoadedInAWebView() throws Exception {
		File folio = _temp.newFolder("web");
		// A minimal folio: one portrait article whose single asset is a web page of type "web".
		write(new File(folio, "Folio.xml"), "<folio id=\"web\" orientation=\"portrait\" targetDimensions=\"1024x768\">"
				+ "<article id=\"page\" title=\"Web page\"/></folio>");
		write(new File(folio, "page/Folio.xml"), "<contentStack id=\"page\" layout=\"vertical\" targetDimensions=\"1024x768\">"
				+ "<portraitAssets><asset><content source=\"page.html\" type=\"web\" width=\"768\" height=\"1024\"/></asset>"
				+ "</portraitAssets></contentStack>");
		write(new File(folio, "page/page.html"), "<html><body>A web page</body></html>");

		FolioActivity reader = open(folio);
		List<HtmlAssetView> pages = new ArrayList<>();
		AppTestSupport.waitFor("the web page", () -> {
			frames(reader);
			pages.clear();
			collect(reader.getWindow().getDecorView(), HtmlAssetView.class, pages);
			// Done only when there is exactly one HtmlAssetView and it has loaded a URL.
			return pages.size() == 1 && shadowOf(pages.get(0)).getLastLoadedUrl() != null;
		});
		// Only the paths are compared, so how the reader writes the scheme of the URL does not
		// matter.
		assertEquals(new File(folio, "page/page.html").toURI().getPath(), android.net.Uri.parse(shadowOf(pages.get(0)).getLastLoadedUrl()).getPath());
		assertTrue(pages.get(0).isShown());
	}

	private static FolioActivity open(File folio) throws Exception {
		ShadowLog.stream = System.out;
		// The reader needs the app's external files directory reported as mounted.
		ShadowEnvironment.setExternalStorageState(RuntimeEnvironment.getApplication().getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
		// Here "folio_dir" is passed as a plain path string.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class).putExtra("folio_dir", folio.getAbsolutePath());
		return Robolectric.buildActivity(FolioActivity.class, intent).setup().get();
	}

	/** The reader's pages after a few frames, in the order of the view tree. */
	private static List<AssetView> pagesOf(FolioActivity reader, List<AssetView> pages) {
		// The frames come first so that views built by the clock's advance are in the tree before
		// it is walked.
		frames(reader);
		pages.clear();
		collect(reader.getWindow().getDecorView(), AssetView.class, pages);
		return pages;
	}

	private static void write(File file, String text) throws Exception {
		// Creates the parent folders, which the article subfolders of a generated folio need.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** The clock goes on a few frames and the window is drawn, as on the device. */
	private static void frames(FolioActivity reader) {
		View screen = reader.getWindow().getDecorView();
		// One bitmap the size of the window is reused for every frame.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// Three frames of 16 ms move the clock 48 ms, each followed by a draw of the whole window.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			screen.draw(new Canvas(bitmap));
		}
	}

	/**
	 * Adds every view of the type, the given view included, in depth-first order, so a parent
	 * comes before its children.
	 */
	private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), type, found);
		}
	}
}
