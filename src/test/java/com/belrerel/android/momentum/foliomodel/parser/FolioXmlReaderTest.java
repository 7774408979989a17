/*
 * Checks FolioXmlReader, taken from the application graph, against the sample folio on disk and
 * against malformed manifests held in strings. The first test reads the top-level manifest, parses
 * each article through ArticleParse and checks the tiles and overlays that result, while the
 * second expects FolioReaderException for each broken input.
 */
package com.belrerel.android.momentum.foliomodel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Rect;
import android.net.Uri;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.foliomodel.HyperlinkOverlay;
import com.belrerel.android.momentum.foliomodel.LayoutType;
import com.belrerel.android.momentum.foliomodel.PdfAsset;
import com.belrerel.android.momentum.foliomodel.RasterAsset;
import com.belrerel.android.momentum.foliomodel.Tile;
import com.belrerel.android.momentum.library.operation.ArticleParse;
import com.belrerel.android.momentum.library.operation.OperationFactory;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.Folio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sample folio's manifests read as the reader reads them: the top-level one into a folio with
 * its articles, each article's one (through ArticleParse) into tiles with overlays.
 */
@RunWith(RobolectricTestRunner.class)
public class FolioXmlReaderTest {
	/**
	 * Absolute, so the file URIs built here match the ones the reader resolves its asset sources
	 * to.
	 */
	private static final File SAMPLE = new File("src/test/resources/folios/sample").getAbsoluteFile();

	@Test
	public void readsTheSampleFolioIntoArticlesTilesAndOverlays() throws Exception {
		// The folio folder's URI is the base that the manifest's relative sources are resolved
		// against, as the URI checks below show.
		Folio folio = reader().readTopLevelFolioXml(new FileInputStream(new File(SAMPLE, "Folio.xml")), Uri.fromFile(SAMPLE));
		assertEquals("Sample Magazine", folio.getMagazineTitle());
		List<Article> articles = folio.getArticles();
		assertEquals(2, articles.size());
		assertEquals("article1", articles.get(0).getId());
		assertEquals("PDF page", articles.get(1).getTitle());
		assertEquals(Uri.fromFile(new File(SAMPLE, "article1/toc.png")), articles.get(0).getTocThumbnail());

		for (Article article : articles) {
			// Each article gets its own parse from the OperationFactory, with the folio's binding
			// side passed in.
			ArticleParse parse = MainApplication.getApplication().getApplicationGraph().get(OperationFactory.class)
					.createArticleParse(article, folio.isRightBinding());
			// run() is called directly on the test thread; a failure is recorded in getThrowable
			// rather than thrown, so it is checked as null.
			parse.run();
			assertNull(parse.getThrowable());
			assertTrue(article.isArticleManifestLoaded());
			assertEquals(LayoutType.VERTICAL, article.getPortraitLayoutPolicy());
			assertEquals(1, article.getPortraitPages());
			assertEquals(1, article.getPortraitTiles().size());
		}

		Tile raster = articles.get(0).getPortraitTiles().get(0);
		assertTrue(raster.content instanceof RasterAsset);
		assertEquals(Uri.fromFile(new File(SAMPLE, "article1/page.png")), raster.content.uri);
		assertEquals(1, raster.overlays.size());
		HyperlinkOverlay link = (HyperlinkOverlay) raster.overlays.get(0);
		assertEquals(Uri.parse("navto://article2"), link.uri);
		// Rect takes left, top, right, bottom, so the link is 320 by 96 pixels with its corner at
		// (224, 464).
		assertEquals(new Rect(224, 464, 544, 560), link.portraitBounds);
		assertEquals(Uri.fromFile(new File(SAMPLE, "article1/link.png")), link.upStateAssetUri);

		Tile pdf = articles.get(1).getPortraitTiles().get(0);
		assertTrue(pdf.content instanceof PdfAsset);
		// The PDF tile shows the first page, index 0, of its document.
		assertEquals(0, ((PdfAsset) pdf.content).pageIndex);
		assertEquals(Uri.fromFile(new File(SAMPLE, "article2/page_thumb.png")), pdf.browseThumbnail.uri);
		assertTrue(pdf.overlays.isEmpty());
	}

	@Test
	public void aBrokenManifestGivesFolioReaderException() throws Exception {
		// Each string is broken in one way: an unclosed document, an asset with only a thumbnail
		// and no content, a content width that is not a number, and a root element that is not
		// contentStack.
		String[] brokenArticles = {
				"<contentStack id='a'><portraitAssets><asset>",
				"<contentStack id='a'><portraitAssets><asset><thumbnail source='t.png'/></asset></portraitAssets></contentStack>",
				"<contentStack id='a'><portraitAssets><asset><content source='p.png' width='wide' height='9'/></asset></portraitAssets></contentStack>",
				"<folio id='not an article'/>",
		};
		for (String xml : brokenArticles) {
			try {
				// Each article manifest is read against the sample's article1 folder.
				reader().readArticleFolioXml(stream(xml), new File(SAMPLE, "article1"), false);
				fail("read " + xml);
			} catch (FolioReaderException expected) {
			}
		}
		try {
			// The top-level manifest is broken in a different way: an article element with a title
			// but no id.
			reader().readTopLevelFolioXml(stream("<folio id='f'><article title='no id'/></folio>"), Uri.fromFile(SAMPLE));
			fail("read an article without id");
		} catch (FolioReaderException expected) {
		}
	}

	private static FolioXmlReader reader() {
		return MainApplication.getApplication().getApplicationGraph().get(FolioXmlReader.class);
	}

	private static ByteArrayInputStream stream(String xml) {
		// The test strings are plain ASCII, so the platform's default charset gives the same bytes
		// as any other.
		return new ByteArrayInputStream(xml.getBytes());
	}
}
