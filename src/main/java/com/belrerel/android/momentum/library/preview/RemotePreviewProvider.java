/*
 * Downloads one folio's library preview for the descriptor's orientation from the distribution
 * service and scales it to the descriptor's width and height. A null download is logged and passed
 * on as null, so callers such as the prefetcher treat it as a miss.
 */
package com.belrerel.android.momentum.library.preview;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.distribution.DistributionService;
import com.belrerel.android.momentum.image.BitmapFactory;
import com.belrerel.android.momentum.image.RefCountedBitmap;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.Orientation;

class RemotePreviewProvider implements PreviewProvider {

    private final DistributionService _distributionService;
    private final BitmapFactory _bitmapFactory;
    
    public RemotePreviewProvider(DistributionService distributionService, BitmapFactory bitmapFactory) {
        _distributionService = distributionService;
        _bitmapFactory = bitmapFactory;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException {
        Folio folio = descriptor.folio;
        Orientation orientation = descriptor.orientation;
        // Height was derived by PreviewDescriptor from the folio's target dimensions: narrow 768,
        // wide 1024 and width 192 give ratio 4.0 and height 256.
        int width = descriptor.dimensions.width;
        int height = descriptor.dimensions.height;
        
        DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Starting download.",
                android.os.Process.myTid(), descriptor);
        
        RefCountedBitmap bitmap = _distributionService.getLibraryPreview(folio, orientation);
        
        // Scale the bitmap to the requested width and height
        if (bitmap != null) {
            RefCountedBitmap scaleBitmap = _bitmapFactory.createScaledBitmap(bitmap, width, height);
 
            // If a new bitmap was created, release the original one.
            if (scaleBitmap != bitmap) {
                bitmap.release();
            }
            
            bitmap = scaleBitmap;
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES,
                    "[%s] [Remote Preview Provider] [%s] Successfully downloaded.",
                    android.os.Process.myTid(), descriptor);
        } else {
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Download failed.",
                    android.os.Process.myTid(), descriptor);
        }

        return bitmap;
    }
}
