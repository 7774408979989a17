package com.belrerel.android.momentum.library.preview;

import com.belrerel.android.momentum.image.RefCountedBitmap;
import com.belrerel.android.momentum.model.Folio;

import java.util.Collection;

/**
 * A cache for preview images.
 */
public interface PreviewCache extends PreviewProvider {

    /**
     * Saves a bitmap to the cache. 
     * 
     * @param bitmap
     *          the bitmap
     * @param descriptor
     *          describes the preview to cache.
     */
    public boolean cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor);

    /**
     * Determines if the bitmap is in the cache.
     * 
     * @param descriptor
     *          describes the preview we care about.
     *          
     * @return
     *        true if the specified preview image is cached.
     */
    public boolean isCached(PreviewDescriptor descriptor);

    /**
     * Removes previews which are not associated with the specified folios.
     * 
     * @param folios
     *            the folios whose previews you want to keep in the cache. All
     *            other previews should be removed from the cache.
     * @throws InterruptedException
     */
    public void trimCache(Collection<Folio> folios) throws InterruptedException;
    
}
