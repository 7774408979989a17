/*
 * Creates renderers for folio assets and owns the two task schedulers they run on, one for PDF
 * assets and one for raster assets, both backed by the same injected BackgroundExecutor. PDF
 * assets get a PdfAssetRenderer whose content declared size is set from the asset, raster assets
 * get a RasterAssetRenderer, and other asset types are rejected. releaseResources cancels
 * everything queued on both schedulers and then queues the PDF library's release on the PDF
 * scheduler.
 */
package com.belrerel.android.momentum.content;

import com.belrerel.android.momentum.foliomodel.Asset;
import com.belrerel.android.momentum.foliomodel.PdfAsset;
import com.belrerel.android.momentum.foliomodel.RasterAsset;
import com.belrerel.android.momentum.folioview.controller.FolioViewUtils;
import com.belrerel.android.momentum.image.BitmapFactory;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.pdf.PdfLibrary;
import com.belrerel.android.momentum.pdf.PdfManager;
import com.belrerel.android.momentum.utils.FileUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.belrerel.android.momentum.utils.concurrent.PrioritizedTaskScheduler;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RendererFactory {

    private final BackgroundExecutor _executor;
    /**
     * Every PDF renderer made here shares this one scheduler, and releaseResources queues the
     * library release on it too.
     */
    private final PrioritizedTaskScheduler<LoadPriority> _pdfScheduler;
    private final PrioritizedTaskScheduler<LoadPriority> _rasterScheduler;
    /**
     * These fields are set by field injection after the constructor runs, so they are still null
     * inside the constructor.
     */
    @Inject PdfManager _pdfManager;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject BitmapFactory _bitmapFactory;
    @Inject ThreadUtils _threadUtils;
    @Inject FileUtils _fileUtils;

    @Inject
    public RendererFactory(final BackgroundExecutor executor) {
        _executor = executor;
        _pdfScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
        _rasterScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
    }

    /**
     * Provide a renderer for the requested asset.
     * @param asset The asset to render.
     * @return The renderer to render the specified asset.
     */
    public AbstractRenderer rendererForAsset(
        final Article article,
        final Asset asset) {

        AbstractRenderer renderer = null;

        if (asset instanceof PdfAsset) {
            PdfAsset pdfAsset = (PdfAsset) asset;
            // Renderers made here are never viewport scalable, so they render the whole page and
            // throw if setViewport is called.
            renderer = new PdfAssetRenderer(
                article,
                pdfAsset,
                _pdfScheduler,
                _pdfManager,
                false,
                _folioViewUtils,
                _threadUtils,
                _bitmapFactory,
                _fileUtils);
            renderer.setContentDeclaredSize(asset.size);
        } else if (asset instanceof RasterAsset) {
            renderer = new RasterAssetRenderer((RasterAsset) asset, _rasterScheduler, _bitmapFactory);
        } else {
            // A null asset fails both instanceof tests, and asset.getClass() then throws
            // NullPointerException here.
            throw new IllegalArgumentException("Invalid asset type: " + asset.getClass().getName());
        }

        return renderer;
    }

    /**
     * Builds the same PdfAssetRenderer as the PDF branch of rendererForAsset, except that the
     * caller decides whether it accepts viewports and scales by the total factor.
     */
    public AbstractRenderer rendererForPdfAsset(final Article article, PdfAsset pdfAsset ,final boolean usePrioritizedTaskScheduler, final boolean isViewportScalable) {
        PdfAssetRenderer renderer = new PdfAssetRenderer(
            article,
            pdfAsset,
            _pdfScheduler,
            _pdfManager,
            isViewportScalable,
            _folioViewUtils,
            _threadUtils,
            _bitmapFactory,
            _fileUtils);
        renderer.setContentDeclaredSize(pdfAsset.size);
        return renderer;
    }

    /**
     * Cancel all pending renders and schedule the release of the PDF library's resources.
     */
    public void releaseResources() {
        _pdfScheduler.cancelAll();
        _rasterScheduler.cancelAll();

        final PdfLibrary pdfLibrary = _pdfManager.getPdfLibrary();
        final ListenableFutureTask<Boolean> resourceReleaseTask = ListenableFutureTask.create(newPDFLibraryReleaseResourceCallable(pdfLibrary));
        // The release runs as a task on the PDF scheduler, with a null priority, rather than on
        // the caller's thread, and is queued after the cancellations above.
        _pdfScheduler.schedule(resourceReleaseTask, null);
    }

    /**
     * Return a Callable object that releases the PDF library's resources.
     */
    private static Callable<Boolean> newPDFLibraryReleaseResourceCallable(final PdfLibrary pdfLibrary) {
        // Returns true once releaseResources returns; an exception from it propagates through the
        // future task.
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                pdfLibrary.releaseResources();
                return true;
            }
        };
    }
}
