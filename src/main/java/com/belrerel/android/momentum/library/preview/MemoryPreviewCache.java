package com.belrerel.android.momentum.library.preview;

import com.belrerel.android.momentum.image.RefCountedBitmap;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.Orientation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * An in-memory cache which stores previews of multiple folios, keyed by folio
 * id. A cached preview is only returned when its width, height, orientation
 * and preview version all match the requested {@link PreviewDescriptor}.
 */
class MemoryPreviewCache implements PreviewCache {

    // ------READ & WRITE ONLY WHILE LOCKED------//
    /** Maps folio ids to cache entries. */
    private final HashMap<String, List<CacheEntry>> _folioIdToCacheEntries;

    // ------READ & WRITE ONLY WHILE LOCKED------//

    public MemoryPreviewCache() {
        // Each folio id maps to a list with at most one entry per combination of width, height,
        // orientation and version.
        _folioIdToCacheEntries = new HashMap<String, List<CacheEntry>>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized RefCountedBitmap getPreview(PreviewDescriptor descriptor) {
        Folio folio = descriptor.folio;
        Orientation orientation = descriptor.orientation;
        int width = descriptor.dimensions.width;
        int height = descriptor.dimensions.height;
        // Only an entry whose version equals the folio's current preview version for this
        // orientation matches. After the version changes, older entries are no longer returned,
        // but they stay stored until the folio is trimmed.
        int minAge = descriptor.orientation == Orientation.PORTRAIT ? descriptor.folio.getPortraitPreviewVersion()
                : descriptor.folio.getLandscapePreviewVersion();

        List<CacheEntry> entries = _folioIdToCacheEntries.get(folio.getId());
        if (entries != null) {
            for (CacheEntry entry : entries) {
                if (entry.width == width && entry.height == height && entry.orientation == orientation
                        && entry.version == minAge) {
                    // The cache's own reference is returned without a retain, and the cache keeps
                    // ownership of it.
                    return entry.bitmapRefCounter;
                }
            }
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized boolean cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor) {
        Folio folio = descriptor.folio;
        Orientation orientation = descriptor.orientation;
        int width = descriptor.dimensions.width;
        int height = descriptor.dimensions.height;
        int version = descriptor.orientation == Orientation.PORTRAIT ? descriptor.folio.getPortraitPreviewVersion()
                : descriptor.folio.getLandscapePreviewVersion();

        boolean sameCacheEntryExists = false;
        String folioId = folio.getId();
        List<CacheEntry> entries = _folioIdToCacheEntries.get(folioId);
        if (entries != null) {
            for (CacheEntry entry : entries) {
                if (height == entry.height && width == entry.width && orientation == entry.orientation
                        && version == entry.version) {
                    sameCacheEntryExists = true;
                    break; // No dupes
                }
            }
        } else {
            // The new list is put in the map before the add below, so the entry lands in the
            // mapped list.
            entries = new ArrayList<CacheEntry>(2);
            _folioIdToCacheEntries.put(folioId, entries);
        }

        if (!sameCacheEntryExists) {
            // The cache takes its own reference, which uncachePreviewsByFolioId releases. For a
            // duplicate no reference is taken, so the passed bitmap is not kept.
            bitmap.retain();
            entries.add(new CacheEntry(bitmap, orientation, width, height, version));
        }
        // Returns true even when an equal entry already existed.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized boolean isCached(PreviewDescriptor descriptor) {
        // getPreview locks the same monitor, and Java monitors are reentrant.
        return getPreview(descriptor) != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void trimCache(Collection<Folio> folios) {
        // An empty collection removes every cached preview.
        Set<String> bookIds = new HashSet<String>(folios.size());
        for (Folio folio : folios) {
            bookIds.add(folio.getId());
        }
        // Ids are collected first because removing from the map while iterating its keySet would
        // throw ConcurrentModificationException.
        List<String> idsToUncache = new ArrayList<String>();
        for (String folioId : _folioIdToCacheEntries.keySet()) {
            if (!bookIds.contains(folioId)) {
                idsToUncache.add(folioId);
            }
        }
        for (String folioId : idsToUncache) {
            uncachePreviewsByFolioId(folioId);
        }
    }

    /**
     * Uncaches all previews stored with the specified folio ID.
     * 
     * @param folioId
     *            the folio ID whose previews should be purged.
     */
    private synchronized void uncachePreviewsByFolioId(String folioId) {
        // The list leaves the map before its bitmaps are released, so no later lookup can return a
        // released bitmap.
        List<CacheEntry> entries = _folioIdToCacheEntries.remove(folioId);
        if (entries != null) {
            for (CacheEntry entry : entries) {
                entry.bitmapRefCounter.release();
            }
        }
    }

    /**
     * Represents a cache entry.
     */
    private static class CacheEntry {

        /** The raw bitmap. */
        public final RefCountedBitmap bitmapRefCounter;
        /**
         * Together with the folio id key, these four fields identify an entry, and both getPreview
         * and cachePreview compare all of them.
         */
        public final Orientation orientation;
        public final int width;
        public final int height;
        public final int version;

        /**
         * Creates a new cache entry.
         * 
         * @param bmpRefCounter
         *            the bitmap to cache
         * @param orientation
         *            the orientation of the image
         * @param width
         *            the width of the bitmap
         * @param height
         *            the height of the bitmap
         * @param version
         *            the preview version of the bitmap
         */
        CacheEntry(RefCountedBitmap bmpRefCounter, Orientation orientation, int width, int height, int version) {
            bitmapRefCounter = bmpRefCounter;
            this.orientation = orientation;
            this.width = width;
            this.height = height;
            this.version = version;
        }
    }

}
