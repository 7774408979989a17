/*
 * Runs one-time upgrade work when the app version or the SQLite schema version changes.
 * upgradeViewer compares the viewer version stored in UpgradePrefs with the running one, schedules
 * file cleanups on the background executor, queues entitlement calls for older versions and then
 * records the running version. upgradeDatabase applies schema steps in ascending order, keyed on
 * the old database version. Each cleanup runnable writes its own done flag to UpgradePrefs, and
 * the matching IfNeeded method reads that flag to decide whether to schedule it. The injected
 * fields must be set before any method runs.
 */
package com.belrerel.android.momentum.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.entitlement.EntitlementService;
import com.belrerel.android.momentum.utils.FileUtils;
import com.belrerel.android.momentum.utils.SharedPreferencesFactory;
import com.belrerel.android.momentum.utils.Version;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UpgradeHelper {

	@Inject SharedPreferencesFactory _sharedPreferencesFactory;
	@Inject EntitlementService _entitlementService;
	@Inject FileUtils _fileUtils;
	@Inject BackgroundExecutor _backgroundExecutor;

	/**
	 * Deletes the .library, .previews and .temp directories under the external files directory and
	 * skips any that are missing or are not directories. The done flag is written only after the
	 * loop, so a run that stops midway is scheduled again on the next upgradeViewer call.
	 */
	protected Runnable _cleanUpLegacyFolios = new Runnable() {
		@Override
		public void run() {
			final SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);

			final File root = MainApplication.getAppContext().getExternalFilesDir(null);

			final String[] foldersToDelete = { ".library", ".previews", ".temp" };
			for (int i = 0; i < foldersToDelete.length; i++) {
				final File folder = _fileUtils.createFile(root, foldersToDelete[i]);
				if (folder.exists() && folder.isDirectory()) {
					_fileUtils.recursiveDelete(folder, null);
				}
			}

			final SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("cleanUpLegacyFoliosDone", true);
			editor.apply();
		}
	};

	/**
	 * Empties the whole external files directory and the cache directory rather than selected
	 * folders, then sets its own done flag in the same preferences file.
	 */
	protected Runnable _cleanUpAbrilFolios = new Runnable() {
		@Override
		public void run() {
			final SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);

			final File filesDir = MainApplication.getAppContext().getExternalFilesDir(null);
			final File cacheDir = MainApplication.getAppContext().getCacheDir();

			_fileUtils.recursiveDelete(filesDir, null);
			_fileUtils.recursiveDelete(cacheDir, null);

			final SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("cleanUpAbrilFoliosDone", true);
			editor.apply();
		}
	};

	/***
	 * Hook to perform any needed cleanup or upgrade handling for old viewer
	 * versions.  This should only happen once for each new version
	 */
	public void upgradeViewer() {
		final Version viewerVersion = MainApplication.VIEWER_VERSION;
		// Falls back to 0.0.0 when no version was stored; the fresh-install check below relies on
		// that value.
		final Version oldVersion = getOldVersion();

		// Scheduled on every call until its flag is set, whether or not the version changed.
		cleanUpLegacyViewerFoliosIfNeeded();

		boolean performCleanup = false;
		try {
			// The full data cleanup is opt-in: it runs only when the packaged assets contain a
			// library/cleanDataOnFirstUpgrade entry. If listing the assets throws, the exception
			// is swallowed and performCleanup stays false.
			final String[] assets = MainApplication.getAppContext().getAssets().list("library");
			performCleanup = Arrays.asList(assets).contains("cleanDataOnFirstUpgrade");
		} catch (IOException e) {
		}

		if (performCleanup) {
			cleanUpAbrilFoliosIfNeeded();
		}

		// don't do anything if versions are the same
		if (oldVersion.equals(viewerVersion))
			return;

		// if there's no saved version and no saved entitlement ticket exists,
		// just set current version as old version
		if (oldVersion.equals(new Version(0, 0, 0)) && !oldPreferencesFound()) {
			// A missing version with no saved entitlement ticket is treated as a fresh install:
			// the version is recorded and no entitlement work is queued.
			setCurrentVersion();
			return;
		}

		// re-register device for versions < 31.3
		if (oldVersion.compareTo(new Version(31, 3)) < 0)
			_entitlementService.queueReregisterDevice();

		// re-authenticate for versions < 31.4
		if (oldVersion.compareTo(new Version(31, 4)) < 0)
			_entitlementService.queueAuthenticate();

		// Recording the running version makes the next launch return at the equality check, so the
		// queued entitlement calls happen once per upgrade. For example, a stored 31.2 queues both
		// re-registration and authentication, a stored 31.3 queues only authentication, and either
		// way oldViewerVersion is then overwritten.
		setCurrentVersion();
	}

	/***
	 * Hook to perform any needed cleanup or upgrade handling when a database version change is detected.
	 */
	public void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The steps are cumulative and ordered. A database at version 2 skips this block but runs
		// every block from oldVersion < 3 onward. Each block checks tableExists because the table
		// may never have been created, and ALTER on a missing table throws.
		if (oldVersion < 2) {
			if (tableExists(db, "article")) {
				// SQLite's ALTER TABLE cannot redefine existing columns or keys, so the table is
				// rebuilt: create the new layout, copy the rows, drop the old table and rename the
				// copy. SELECT * depends on the old table having the same number of columns in the
				// same order.
				db.execSQL("CREATE TABLE `article_temp` (`articleScrollPosition` BLOB , `orientations` VARCHAR , `title` VARCHAR , `description` TEXT , `author` VARCHAR , `kicker` VARCHAR , `hasPhoto` SMALLINT , `hasVideo` SMALLINT , `hasAudio` SMALLINT , `hasSlideshow` SMALLINT , `isAdvertisement` SMALLINT , `hideFromToc` SMALLINT , `portraitPages` INTEGER , `landscapePages` INTEGER , `portraitSmoothScrolling` SMALLINT , `landscapeSmoothScrolling` SMALLINT , `targetDimensions` BLOB , `formatVersion` BLOB , `targetViewerVersion` BLOB , `portraitThumbnail` VARCHAR , `landscapeThumbnail` VARCHAR , `tocThumbnail` VARCHAR , `lastUpdated` VARCHAR , `alwaysDisplayOverlays` SMALLINT , `enableZooming` SMALLINT , `collectionData` TEXT , `index` INTEGER , `id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
				db.execSQL("INSERT INTO `article_temp` SELECT * FROM `article`;");
				db.execSQL("DROP TABLE `article`;");
				db.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;");
			}

			if (tableExists(db, "otherfoliopart")) {
				// The same rebuild for otherfoliopart; its column list matches the last fourteen
				// columns of the article layout above.
				db.execSQL("CREATE TABLE `otherfoliopart_temp` (`id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
				db.execSQL("INSERT INTO `otherfoliopart_temp` SELECT * FROM `otherfoliopart`;");
				db.execSQL("DROP TABLE `otherfoliopart`;");
				db.execSQL("ALTER TABLE `otherfoliopart_temp` RENAME TO `otherfoliopart`;");
			}

			// IF EXISTS lets this statement run whether or not partdownload was ever created.
			db.execSQL("DROP TABLE IF EXISTS `partdownload`;");
		}

		if (oldVersion < 3 && tableExists(db, "folio")) {
			db.execSQL("ALTER TABLE `folio` ADD COLUMN `isInstantViewable` SMALLINT;");
			db.execSQL("ALTER TABLE `folio` ADD COLUMN `storeDescription` TEXT;");
		}

		if (oldVersion < 4) {
			if (tableExists(db, "article")) {
				db.execSQL("ALTER TABLE `article` ADD COLUMN `isTrustedContent` SMALLINT;");
			}

			if (tableExists(db, "folio")) {
				db.execSQL("ALTER TABLE `folio` ADD `downloadEntitlementType` VARCHAR;");
				// Fills the new column for installed rows only. isFree 1 gives 'free' and isFree 0
				// copies entitlementType; any other value, including NULL, leaves it NULL because
				// the CASE has no ELSE.
				db.execSQL("UPDATE `folio` SET `downloadEntitlementType` = CASE `isFree` WHEN 1 THEN 'free' WHEN 0 THEN `entitlementType` END WHERE `installedVersion` > -1;");
			}
		}

		if (oldVersion < 5) {
			if (tableExists(db, "folio")) {
				db.execSQL("ALTER TABLE `folio` ADD `priceAmountMicros` VARCHAR;");
				db.execSQL("ALTER TABLE `folio` ADD `priceCurrencyCode` VARCHAR;");
			}
		}

		if (oldVersion < 6) {
			if (tableExists(db, "folio")) {
				db.execSQL("ALTER TABLE `folio` ADD `shouldPersist` SMALLINT;");
				// A newly added column is NULL in existing rows, so every row is set to 1
				// explicitly.
				db.execSQL("UPDATE `folio` SET `shouldPersist` = 1;");

				db.execSQL("ALTER TABLE `folio` ADD `volumeId` VARCHAR;");
				// Rows with installedVersion -1 lose their localRoot, and installed rows get the
				// 'internal' volume. The other tables receive volumeId but leave it NULL.
				db.execSQL("UPDATE `folio` SET `localRoot` = NULL WHERE `installedVersion` == -1;");
				db.execSQL("UPDATE `folio` SET `volumeId` = 'internal' WHERE `installedVersion` > -1;");
			}

			if (tableExists(db, "article")) {
				db.execSQL("ALTER TABLE `article` ADD `shouldPersist` SMALLINT;");
				db.execSQL("UPDATE `article` SET `shouldPersist` = 1;");
				db.execSQL("ALTER TABLE `article` ADD `volumeId` VARCHAR;");
			}

			if (tableExists(db, "section")) {
				db.execSQL("ALTER TABLE `section` ADD `shouldPersist` SMALLINT;");
				db.execSQL("UPDATE `section` SET `shouldPersist` = 1;");
				db.execSQL("ALTER TABLE `section` ADD `volumeId` VARCHAR;");
			}

			if (tableExists(db, "otherfoliopart")) {
				db.execSQL("ALTER TABLE `otherfoliopart` ADD `shouldPersist` SMALLINT;");
				db.execSQL("UPDATE `otherfoliopart` SET `shouldPersist` = 1;");
				db.execSQL("ALTER TABLE `otherfoliopart` ADD `volumeId` VARCHAR;");
			}
		}

		if (oldVersion < 7 && tableExists(db, "article")) {
			db.execSQL("ALTER TABLE `article` ADD `pagesViewed` BLOB;");
		}

		// The same asset check as in upgradeViewer, repeated so the database path decides on its
		// own.
		boolean performCleanup = false;
		try {
			final String[] assets = MainApplication.getAppContext().getAssets().list("library");
			performCleanup = Arrays.asList(assets).contains("cleanDataOnFirstUpgrade");
		} catch (IOException e) {
		}

		// Runs after the migrations above, so on a database below version 7 with the marker asset,
		// the tables just altered are dropped as well.
		if (oldVersion < 7 && performCleanup) {
			// delete all foliodata tables and entitlementdata tables
			// - "folio", "article", "otherfoliopart", "section", "foliodownload", "sectiondownload", "folioupdate", "folioarchive", "sectionupdate", "subscription", "foliopreviewrecord"
			db.execSQL("DROP TABLE IF EXISTS `folio`;");
			db.execSQL("DROP TABLE IF EXISTS `article`;");
			db.execSQL("DROP TABLE IF EXISTS `otherfoliopart`;");
			db.execSQL("DROP TABLE IF EXISTS `section`;");
			db.execSQL("DROP TABLE IF EXISTS `foliodownload`;");
			db.execSQL("DROP TABLE IF EXISTS `sectiondownload`;");
			db.execSQL("DROP TABLE IF EXISTS `folioupdate`;");
			db.execSQL("DROP TABLE IF EXISTS `folioarchive`;");
			db.execSQL("DROP TABLE IF EXISTS `sectionupdate`;");
			db.execSQL("DROP TABLE IF EXISTS `subscription`;");
			db.execSQL("DROP TABLE IF EXISTS `foliopreviewrecord`;");
		}
	}

	/***
	 * Checks SharedPreferences for a saved ticket.  If the SharedPreferences key or value doesn't exist, OldPreferencesFound will return false
	 * @return Returns whether or not an old entitlement credential (ticket) exists in SharedPreferences
	 */
	private boolean oldPreferencesFound() {
		// A stored ticket counts as evidence of an earlier install even when no viewer version was
		// recorded; only a missing key gives false.
		final SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
		final String ticket = sharedPreferences.getString("entitlementTicket", null);
		return (ticket != null);
	}

	/***
	 * Parses SharedPreferences to determine the previous Viewer version
	 * @return Previous viewer's version number as a parsed Version entity.  If Version doesn't exist, default is 0.0.0
	 */
	private Version getOldVersion() {
		final SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
		// fromString receives "0.0.0" when the key is absent, which upgradeViewer treats as having
		// no previous version.
		return Version.fromString(sharedPreferences.getString("oldViewerVersion", "0.0.0"));
	}

	/***
	 * Assigns current version as the Old Viewer version in SharedPreferences
	 */
	private void setCurrentVersion() {
		final SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		// apply writes to disk asynchronously, but the in-memory preferences change immediately,
		// so a later getOldVersion in the same process sees the new value.
		editor.putString("oldViewerVersion", MainApplication.VIEWER_VERSION.toString());
		editor.apply();
	}

	private boolean tableExists(SQLiteDatabase db, String tableName) {
		boolean result = false;

		Cursor cursor = null;
		try {
			final SQLiteDatabase readableDatabase = db;
			// sqlite_master lists schema objects by name, so a count above zero means an object
			// named tableName exists. The name is bound as a query argument.
			cursor = readableDatabase.rawQuery("SELECT `name` FROM `sqlite_master` WHERE `name` = ?;", new String[] { tableName });
			if (cursor != null) {
				result = (cursor.getCount() > 0);
			}
		} finally {
			// Closing in finally releases the cursor even when getCount throws.
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	protected void cleanUpLegacyViewerFoliosIfNeeded() {
		final SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
		boolean done = sharedPreferences.getBoolean("cleanUpLegacyFoliosDone", false);

		if (!done) {
			_backgroundExecutor.execute(_cleanUpLegacyFolios);
		}
	}

	protected void cleanUpAbrilFoliosIfNeeded() {
		final SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
		boolean done = sharedPreferences.getBoolean("cleanUpAbrilFoliosDone", false);

		if (!done) {
			// As with the legacy cleanup, only the runnable sets the flag, so scheduling repeats
			// on each call until one run finishes.
			_backgroundExecutor.execute(_cleanUpAbrilFolios);
		}
	}
}
