/*
 * Renders a raster image asset by decoding the file at the asset URI's path into a
 * reference-counted bitmap through the injected BitmapFactory. It keeps nothing between renders
 * beyond the asset and the factory, so each render decodes the file again.
 */
package com.belrerel.android.momentum.content;

import com.belrerel.android.momentum.foliomodel.RasterAsset;
import com.belrerel.android.momentum.image.BitmapFactory;
import com.belrerel.android.momentum.image.RefCountedBitmap;
import com.belrerel.android.momentum.utils.concurrent.PrioritizedTaskScheduler;

public class RasterAssetRenderer extends AbstractRenderer {

    final private RasterAsset _asset;
    final private BitmapFactory _bitmapFactory;

    public RasterAssetRenderer(final RasterAsset asset,
                               final PrioritizedTaskScheduler<LoadPriority> scheduler,
                               final BitmapFactory bitmapFactory) {
        super(scheduler);
        _asset = asset;
        _bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap render() {
        return _bitmapFactory.decodeFile(_asset.uri.getPath());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }
}
