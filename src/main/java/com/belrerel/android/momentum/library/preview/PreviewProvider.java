package com.belrerel.android.momentum.library.preview;

import com.belrerel.android.momentum.image.RefCountedBitmap;

/**
 * Implementations return null when no preview is available and may block, hence
 * InterruptedException.
 */
interface PreviewProvider {

    /**
     * Gets a preview.
     * 
     * @param descriptor
     *            describes the preview that should be retrieved.
     * @return the bitmap for the given preview, or null if it is not available.
     */
    public abstract RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException;

}
