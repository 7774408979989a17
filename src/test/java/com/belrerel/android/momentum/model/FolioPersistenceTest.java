/*
 * Round-trips a folio built by FolioFactory from a FolioDescriptor through the ORMLite DAOs,
 * checks that a right-binding update reverses the article order, and checks that an article table
 * left at database version 1 still takes and returns an article. Each test gets the factory from
 * the application's Dagger graph through graph(). Each test builds a fresh copy of the same server
 * description from descriptor() and part(). The first and third tests empty the DAO object cache
 * after persisting, so their queries must build new objects from the stored rows.
 */
package com.belrerel.android.momentum.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.TestMainApplication;
import com.belrerel.android.momentum.foliomodel.SupportedOrientations;
import com.belrerel.android.momentum.foliomodel.TargetDimension;
import com.belrerel.android.momentum.model.vo.ArticleDescriptor;
import com.belrerel.android.momentum.model.vo.FolioDescriptor;
import com.belrerel.android.momentum.model.vo.SectionDescriptor;
import com.belrerel.android.momentum.utils.Version;

import dagger.ObjectGraph;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A folio made from a server descriptor is stored through ORMLite and comes back, after the
 * object cache is emptied as by a restart, with its sections and parts.
 */
@RunWith(RobolectricTestRunner.class)
public class FolioPersistenceTest {

	@Test
	public void aFolioFromADescriptorIsStoredAndComesBackWithItsSectionsAndParts() throws Exception {
		Folio folio = graph().get(FolioFactory.class).createFolio(descriptor());
		folio.persist();
		// Without this the query could hand back the cached instance, and the assertNotSame below
		// would fail.
		Folio.getDao().getObjectCache().clearAll();

		List<Folio> stored = Folio.getDao().queryForEq("productId", "com.example.issue1");
		assertEquals(1, stored.size());
		Folio back = stored.get(0);
		assertNotSame(folio, back);
		assertEquals("issue-1", back.getId());
		assertEquals("Stored Magazine", back.getMagazineTitle());
		// The descriptor's serverVersion of 4 is the value expected back as the current server
		// version.
		assertEquals(4, back.getCurrentServerVersion());
		assertEquals(new Version(2, 0, 0), back.getFormatVersion());
		assertEquals(new TargetDimension(1024, 768), back.getTargetDimensions());
		assertEquals(SupportedOrientations.BOTH, back.getSupportedOrientations());
		assertTrue(back.isFree());
		assertTrue(back.canDownload());

		// "front" comes from the section descriptor; the default section exists because article
		// "b" names no section and lands there.
		assertEquals(new HashSet<String>(Arrays.asList("front", Folio.DEFAULT_SECTION_NAME)), back.getSections().keySet());
		assertEquals(2, back.getSections().get("front").getCurrentServerVersion());
		// The default section has no descriptor of its own and carries the folio's server version
		// 4, while "front" keeps its own 2.
		assertEquals(4, back.getSections().get(Folio.DEFAULT_SECTION_NAME).getCurrentServerVersion());
		// All three ids appear as parts, including "shared", which has neither index nor title.
		assertEquals(new HashSet<String>(Arrays.asList("a", "b", "shared")), back.getPartsMap().keySet());
		// The part without an index is expected back as an OtherFolioPart rather than an Article.
		assertTrue(back.getPartsMap().get("shared") instanceof OtherFolioPart);

		// Only the two indexed parts are articles, ordered by index: "a" (0, "First") before "b"
		// (1, "Second"), though the descriptor lists "b" first.
		List<Article> articles = back.getArticles();
		assertEquals(2, articles.size());
		assertEquals("First", articles.get(0).getTitle());
		assertEquals("Second", articles.get(1).getTitle());
		// assertSame proves that the back-references resolve to the reloaded folio and sections,
		// not to separate copies.
		assertSame(back, articles.get(0).getFolio());
		assertSame(back.getSections().get("front"), articles.get(0).getSection());
		assertSame(back.getSections().get(Folio.DEFAULT_SECTION_NAME), articles.get(1).getSection());
		// "b" is absent because it has no section; "shared" belongs to "front" as well.
		assertEquals(new HashSet<String>(Arrays.asList("a", "shared")), back.getSections().get("front").getPartsMap().keySet());
	}

	@Test
	public void aFolioThatTurnsRightBoundReordersItsArticles() throws Exception {
		Folio folio = graph().get(FolioFactory.class).createFolio(descriptor());
		assertEquals("First", folio.getArticles().get(0).getTitle());
		// Apart from isRightBinding, the update descriptor carries only what a new FolioDescriptor
		// starts with.
		FolioDescriptor flip = new FolioDescriptor();
		flip.isRightBinding = true;
		// The folio's own modificationKey is passed. After the update the order by index is
		// reversed, so "Second" comes first.
		folio.updateWith(folio.modificationKey, flip);
		assertEquals("Second", folio.getArticles().get(0).getTitle());
	}

	/** The app as it starts over the version 1 article table that an older viewer left. */
	public static class OlderDatabaseApplication extends TestMainApplication {
		@Override
		public void onCreate() {
			// The database file is written before super.onCreate, so the app opens an existing
			// file instead of creating a new schema.
			File file = getDatabasePath("com.belrerel.android.momentum.db");
			// The databases directory may not exist yet in a fresh test environment, and opening
			// the file needs it.
			file.getParentFile().mkdirs();
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
			db.execSQL("CREATE TABLE `article` (`articleScrollPosition` BLOB , `orientations` VARCHAR , `title` VARCHAR , `description` TEXT , `author` VARCHAR , `kicker` VARCHAR , `hasPhoto` SMALLINT , `hasVideo` SMALLINT , `hasAudio` SMALLINT , `hasSlideshow` SMALLINT , `isAdvertisement` SMALLINT , `hideFromToc` SMALLINT , `portraitPages` INTEGER , `landscapePages` INTEGER , `portraitSmoothScrolling` SMALLINT , `landscapeSmoothScrolling` SMALLINT , `targetDimensions` BLOB , `formatVersion` BLOB , `targetViewerVersion` BLOB , `portraitThumbnail` VARCHAR , `landscapeThumbnail` VARCHAR , `tocThumbnail` VARCHAR , `lastUpdated` VARCHAR , `alwaysDisplayOverlays` SMALLINT , `enableZooming` SMALLINT , `collectionData` TEXT , `index` INTEGER , `id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
			// setVersion stores 1 as the database's user version, the number the app's database
			// opening compares with its own schema version.
			db.setVersion(1);
			// The handle is closed before the app opens its own connection to the same file.
			db.close();
			super.onCreate();
		}
	}

	@Test
	@Config(application = OlderDatabaseApplication.class)
	public void anArticleIsStoredAndReadBackAfterTheAppUpgradesAVersion1Database() throws Exception {
		// Persisting writes through the version-1 table after the app has started over it.
		graph().get(FolioFactory.class).createFolio(descriptor()).persist();
		// Clearing the Article cache makes the query read the row from the table.
		Article.getDao().getObjectCache().clearAll();

		List<Article> stored = Article.getDao().queryForEq("id", "a");
		assertEquals(1, stored.size());
		assertEquals("First", stored.get(0).getTitle());
	}

	/**
	 * Robolectric creates the application for each test, so each call returns that test's graph.
	 */
	private static ObjectGraph graph() {
		return MainApplication.getApplication().getApplicationGraph();
	}

	/** What the server tells of a free folio with a section of its own, two articles and a shared part. */
	private static FolioDescriptor descriptor() {
		FolioDescriptor d = new FolioDescriptor();
		d.id = "issue-1";
		d.productId = "com.example.issue1";
		d.magazineTitle = "Stored Magazine";
		d.serverVersion = 4;
		d.isFree = true;
		d.formatVersion = new Version(2, 0, 0);
		d.targetDimensions = new TargetDimension(1024, 768);
		d.orientation = SupportedOrientations.BOTH;
		SectionDescriptor section = new SectionDescriptor();
		section.name = "front";
		section.serverVersion = 2;
		d.sectionDescriptors.add(section);
		// Listed out of index order so that ordering by index is tested. A null section places "b"
		// in the default section.
		d.articleDescriptors.add(part("b", 1, null, "Second"));
		d.articleDescriptors.add(part("a", 0, "front", "First"));
		// No index and no title: the case that comes back as an OtherFolioPart.
		d.articleDescriptors.add(part("shared", null, "front", null));
		return d;
	}

	/**
	 * Each part is given server version 1. The index and section may be null.
	 */
	private static ArticleDescriptor part(String id, Integer index, String section, String title) {
		ArticleDescriptor a = new ArticleDescriptor();
		a.id = id;
		a.index = index;
		a.section = section;
		a.title = title;
		a.serverVersion = 1;
		return a;
	}
}
