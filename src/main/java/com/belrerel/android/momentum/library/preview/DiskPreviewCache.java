/*
 * Stores preview bitmaps as JPEG files in one directory and tracks each one in a database row
 * keyed by folio id, orientation, width and height, which holds the version and the file.
 * getPreview, cachePreview and isCached all rely on getCurrentRecord, which accepts a row only
 * when its version matches the folio's current preview version for that orientation and its file
 * still exists. cachePreview writes the file first and the row second, and deletes the new file if
 * either step fails. The public methods lock on the instance, except that decoding in getPreview
 * runs outside the lock. RecordManager creates its table on the first DAO access.
 */
package com.belrerel.android.momentum.library.preview;

import android.graphics.Bitmap;
import android.net.Uri;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.image.BitmapFactory;
import com.belrerel.android.momentum.image.RefCountedBitmap;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.Orientation;
import com.belrerel.android.momentum.persistence.ApplicationOpenHelper;
import com.belrerel.android.momentum.utils.FileUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.belrerel.android.momentum.utils.factories.StreamFactory;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A cache which keeps previews as image files in one directory, with one database record per
 * folio, orientation, width and height. A record keeps the preview version it was stored at, so a
 * preview counts as cached only while its folio still has that version. Files that are replaced
 * or trimmed are deleted on the background executor.
 */
class DiskPreviewCache implements PreviewCache {

    private final File _directory;
    private final RecordManager _recordManager;
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final BitmapFactory _bitmapFactory;
    private final BackgroundExecutor _executor;

    public DiskPreviewCache(File directory, RecordManager recordManager, FileUtils fileUtils, StreamFactory streamFactory,
            BitmapFactory bitmapFactory, BackgroundExecutor executor) {
        _directory = directory;
        _recordManager = recordManager;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _bitmapFactory = bitmapFactory;
        _executor = executor;
    }

    /**
     * {@inheritDoc} The caller owns the returned reference.
     */
    @Override
    public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException {
        File file;
        // Only the file reference is taken under the lock, so a slow decode never blocks
        // cachePreview, isCached or trimCache.
        synchronized (this) {
            FolioPreviewRecord record = getCurrentRecord(descriptor);
            if (record == null) {
                return null;
            }
            file = record.cachedImageFile;
        }

        // Decoding happens outside the lock. A file trimmed meanwhile decodes to null, a miss.
        RefCountedBitmap bitmap = _bitmapFactory.decodeFile(file.getAbsolutePath());
        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[Disk Preview Cache] [%s] %s", descriptor,
                bitmap != null ? "Loaded." : "Could not decode " + file);
        return bitmap;
    }

    /**
     * {@inheritDoc} Returns false when the file or its record could not be written.
     */
    @Override
    public synchronized boolean cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor) {
        // The same preview at the same version is not written again.
        if (getCurrentRecord(descriptor) != null) {
            return true;
        }

        // This is the portrait or landscape version of the folio, chosen by the descriptor's
        // orientation.
        int version = getVersion(descriptor);
        // The version is part of the file name, so a newer version gets a new file. For example,
        // moving from version 2 to 3 writes the _v3 file, and the _v2 file is deleted only after
        // the record points at the _v3 one.
        File file = _fileUtils.createFile(_directory, getFileName(descriptor, version));
        OutputStream output = null;
        boolean written = false;
        try {
            // The stream overwrites rather than appends. This matters when a record at the current
            // version lost its file and the same name is written again.
            output = _streamFactory.createFileOutputStream(file, false);
            // compress returns false when the bitmap could not be encoded into the stream.
            written = bitmap.getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, output);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Preview Cache] [%s] Could not write %s", descriptor, file);
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    // A failed close also counts as a failed write, so the file is discarded
                    // below.
                    written = false;
                }
            }
        }
        // The partial file is removed and the record is not touched, so the cache stays as it was
        // before the call.
        if (!written) {
            file.delete();
            return false;
        }

        try {
            // The row is read again without the version check, so an out-of-date row is updated in
            // place and each combination keeps a single row.
            FolioPreviewRecord record = _recordManager.getRecord(descriptor.folio.getId(), descriptor.orientation,
                    descriptor.dimensions.width, descriptor.dimensions.height);
            File oldFile = null;
            if (record == null) {
                record = new FolioPreviewRecord();
                record.folioId = descriptor.folio.getId();
                record.orientation = descriptor.orientation;
                record.width = descriptor.dimensions.width;
                record.height = descriptor.dimensions.height;
            } else {
                oldFile = record.cachedImageFile;
            }
            record.version = version;
            record.cachedImageFile = file;
            _recordManager.saveRecord(record);

            // The old file equals the new one when the record had the current version but its file
            // was missing. Deleting it then would remove the image just written.
            if (oldFile != null && !oldFile.equals(file)) {
                deleteInBackground(oldFile);
            }
        } catch (SQLException e) {
            // The new file is deleted because no row points to it, and the previous row stays
            // unchanged.
            DpsLog.e(DpsLogCategory.DATABASE, e, "[Disk Preview Cache] [%s] Could not record %s", descriptor, file);
            file.delete();
            return false;
        }

        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[Disk Preview Cache] [%s] Cached in %s.", descriptor, file);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized boolean isCached(PreviewDescriptor descriptor) {
        return getCurrentRecord(descriptor) != null;
    }

    /**
     * {@inheritDoc} An empty collection removes every cached preview.
     */
    @Override
    public synchronized void trimCache(Collection<Folio> folios) throws InterruptedException {
        // The ids go into a set so that each record is checked against the folios with one lookup.
        Set<String> folioIds = new HashSet<String>(folios.size());
        for (Folio folio : folios) {
            folioIds.add(folio.getId());
        }

        try {
            for (FolioPreviewRecord record : _recordManager.getRecords()) {
                // The interrupt is checked before each record, so a long trim can stop partway.
                // Records already deleted stay deleted, and Thread.interrupted clears the flag
                // before throwing.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                // For example, with folios {A} and records for A and B, only B's rows are deleted
                // and B's files are queued for deletion.
                if (!folioIds.contains(record.folioId)) {
                    _recordManager.deleteRecord(record);
                    deleteInBackground(record.cachedImageFile);
                }
            }
        } catch (SQLException e) {
            // A database error ends the loop at that record and is only logged; the caller is not
            // told.
            DpsLog.e(DpsLogCategory.DATABASE, e, "[Disk Preview Cache] Could not trim the cache");
        }
    }

    /**
     * The record of this preview when it holds the folio's current preview version and its file
     * exists; null otherwise, also when the database cannot be read.
     */
    private FolioPreviewRecord getCurrentRecord(PreviewDescriptor descriptor) {
        try {
            FolioPreviewRecord record = _recordManager.getRecord(descriptor.folio.getId(), descriptor.orientation,
                    descriptor.dimensions.width, descriptor.dimensions.height);
            // A row at version 2 while the folio is at version 3 is a miss. cachePreview then
            // writes a _v3 file and updates the same row.
            if (record != null && record.version == getVersion(descriptor) && record.cachedImageFile.exists()) {
                return record;
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "[Disk Preview Cache] [%s] Could not read the record", descriptor);
        }
        return null;
    }

    private static int getVersion(PreviewDescriptor descriptor) {
        // Every orientation other than PORTRAIT uses the landscape version.
        return descriptor.orientation == Orientation.PORTRAIT ? descriptor.folio.getPortraitPreviewVersion()
                : descriptor.folio.getLandscapePreviewVersion();
    }

    /**
     * For example "folio-1_PORTRAIT_300x533_v2.jpg". The folio id is encoded, so it cannot leave the
     * directory.
     */
    private static String getFileName(PreviewDescriptor descriptor, int version) {
        return Uri.encode(descriptor.folio.getId()) + "_" + descriptor.orientation + "_" + descriptor.dimensions.width + "x"
                + descriptor.dimensions.height + "_v" + version + ".jpg";
    }

    private void deleteInBackground(final File file) {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                // The exists check means a file that is already gone is skipped without a warning.
                if (file.exists() && !file.delete()) {
                    DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, "[Disk Preview Cache] Could not delete %s", file);
                }
            }
        });
    }

    /**
     * Reads and writes the {@link FolioPreviewRecord} table. The table is created on first use.
     */
    static class RecordManager {
        private final ApplicationOpenHelper _helper;
        private Dao<FolioPreviewRecord, Integer> _dao = null;

        RecordManager(ApplicationOpenHelper helper) {
            _helper = helper;
        }

        /**
         * The method is synchronized, so concurrent first calls create the table and the DAO only
         * once.
         */
        private synchronized Dao<FolioPreviewRecord, Integer> getDao() throws SQLException {
            if (_dao == null) {
                ConnectionSource connectionSource = _helper.getConnectionSource();
                TableUtils.createTableIfNotExists(connectionSource, FolioPreviewRecord.class);
                _dao = DaoManager.createDao(connectionSource, FolioPreviewRecord.class);
            }
            return _dao;
        }

        /**
         * The one record of this combination, or null. The values go to the query as arguments.
         */
        FolioPreviewRecord getRecord(String folioId, Orientation orientation, int width, int height) throws SQLException {
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("folioId", folioId);
            values.put("orientation", orientation);
            values.put("width", width);
            values.put("height", height);
            List<FolioPreviewRecord> records = getDao().queryForFieldValuesArgs(values);
            // If several rows match, the first one returned by the query is used.
            return records.isEmpty() ? null : records.get(0);
        }

        List<FolioPreviewRecord> getRecords() throws SQLException {
            return getDao().queryForAll();
        }

        void saveRecord(FolioPreviewRecord record) throws SQLException {
            // createOrUpdate inserts a record whose id is unset and updates one that was already
            // stored.
            getDao().createOrUpdate(record);
        }

        void deleteRecord(FolioPreviewRecord record) throws SQLException {
            getDao().delete(record);
        }
    }
}
