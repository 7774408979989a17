/*
 * Renders one page of a PDF asset into a reference-counted bitmap on a background thread. Its size
 * and clipping come from the scaling factors, viewport, window size, justification and scaling
 * behavior, which are stored through the setters before rendering. render builds a page-bitmap
 * request from that stored state and sends it through one of two paths, chosen by
 * PdfUtils.enableMuPDF. It then turns the response status into either a bitmap or an exception.
 * The asynchronous path opens the document lazily, attaches a sink that shares a lock with the
 * waiting thread, and blocks until the sink's callback signals, the wait times out or the thread
 * is interrupted. The document is kept across renders until unload hands it back to the PDF
 * library.
 */
package com.belrerel.android.momentum.content;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.Dimension;
import com.belrerel.android.momentum.foliomodel.HorizontalJustification;
import com.belrerel.android.momentum.foliomodel.PdfAsset;
import com.belrerel.android.momentum.foliomodel.ScalingBehavior;
import com.belrerel.android.momentum.foliomodel.VerticalJustification;
import com.belrerel.android.momentum.folioview.controller.FolioViewUtils;
import com.belrerel.android.momentum.image.BitmapFactory;
import com.belrerel.android.momentum.image.RefCountedBitmap;
import com.belrerel.android.momentum.image.RefCountedPdfBitmap;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.pdf.PdfDocument;
import com.belrerel.android.momentum.pdf.PdfManager;
import com.belrerel.android.momentum.pdf.PdfPageBitmapRequest;
import com.belrerel.android.momentum.pdf.PdfPageBitmapResponse;
import com.belrerel.android.momentum.utils.FileUtils;
import com.belrerel.android.momentum.utils.PdfUtils;
import com.belrerel.android.momentum.utils.concurrent.PrioritizedTaskScheduler;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class PdfAssetRenderer extends AbstractRenderer {
    private final PdfAsset _asset;
    /**
     * Starts false and is switched on only by setScalingBehavior. When true, calculateSrcRect uses
     * the overlay clipping rule instead of a plain viewport intersection.
     */
    private boolean _isOverlay = false;
    private boolean _isViewportScalable = false;
    private float _scalingFactor = 1.0f;
    private float _anchorScalingFactor = 1.0f;
    /**
     * Upper bound for the anchor factor on non-scalable renderers, computed once from the asset in
     * the constructor.
     */
    private final float _maxAnchorScalingFactor;
    /**
     * Viewport used by the previous render. It is empty until the first render, and render uses it
     * to reject a changed viewport on a non-scalable renderer.
     */
    private Rect _prevViewportRect = new Rect();
    /**
     * Set only through setViewport, which ignores null or empty rects, so it keeps its last
     * non-empty value. render puts this same Rect object into the request.
     */
    private Rect _viewportRect = new Rect();
    private Dimension _contentDeclaredSize = null;
    private Dimension _windowSize = null;
    private HorizontalJustification _horizontalJustification = HorizontalJustification.LEFT;
    private VerticalJustification _verticalJustification = VerticalJustification.TOP;
    private ScalingBehavior _scalingBehavior = null;
    /**
     * Sink for the asynchronous path. A new one is created for each request and set back to null
     * when that request finishes, so unload only detaches a sink that is still in use.
     */
    private PdfDocumentAdviseSink _sink = null;
    /**
     * Created lazily by the first render and reused until unload releases it to the library and
     * sets it to null.
     */
    private PdfDocument _pdfDoc = null;
    private PdfManager _pdfManager;

    ThreadUtils _threadUtils;

    BitmapFactory _bitmapFactory;

    final FileUtils _fileUtils;

    public PdfAssetRenderer(
        final Article article,
        final PdfAsset asset,
        final PrioritizedTaskScheduler<LoadPriority> scheduler,
        final PdfManager pdfManager,
        final boolean isViewportScalable,
        final FolioViewUtils folioViewUtils,
        final ThreadUtils threadUtils,
        final BitmapFactory bitmapFactory,
        final FileUtils fileUtils) {
        super(scheduler);

        // Only the presence of the article and its folio is checked; the article itself is not
        // stored.
        if (article == null || article.getFolio() == null) {
            throw new IllegalArgumentException("Article/Folio is NULL.");
        }

        _isViewportScalable = isViewportScalable;
        _asset = asset;
        _pdfManager = pdfManager;

        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _fileUtils = fileUtils;
        _maxAnchorScalingFactor = PdfUtils.calculateMaxAnchorScalingFactor(asset);
    }

    @Override
    public RefCountedBitmap render() throws InterruptedException, ExecutionException {
        RefCountedPdfBitmap bitmap = null;
        PdfPageBitmapResponse pdfPageBitmapResponse = null;

        // Rendering blocks, and the asynchronous path can wait up to 15000 ms for a callback, so a
        // call from the main thread is refused outright.
        if (_threadUtils.isMainThread()) {
            throw new IllegalStateException("Should never render a PDF on the main thread!");
        }

        // The first render records the viewport, and later renders on a non-scalable renderer must
        // use the same one. While the recorded viewport is empty, no check is made.
        if (!_prevViewportRect.isEmpty() && !_prevViewportRect.equals(_viewportRect) && !_isViewportScalable) {
            throw new IllegalStateException("Should not render with a diff viewport on a non-Scalable render.");
        }
        _prevViewportRect.set(_viewportRect);

        // normalize unicode in the file path
        String validPath = _fileUtils.normalizeUnicodeInFilePath(_asset.uri.getPath());
        // Converts the asset's page index to the request's page number by subtracting one, floored
        // at 0: pageIndex 3 becomes 2, and 0 or 1 both become 0.
        int validPageNum = Math.max(_asset.pageIndex - 1, 0);

        // request item
        PdfPageBitmapRequest bitmapRequest = new PdfPageBitmapRequest();
        bitmapRequest.filePath = validPath;
        bitmapRequest.pageNum = validPageNum;
        bitmapRequest.zoomLevel = _scalingFactor;
        bitmapRequest.anchorZoomLevel = _anchorScalingFactor;
        bitmapRequest.scalingBehavior = _scalingBehavior;
        // Derived from the current scaling factor and viewport. It is also stored on the returned
        // bitmap as that bitmap's viewport.
        bitmapRequest.srcRect = calculateSrcRect();
        bitmapRequest.declaredSize = _contentDeclaredSize;
        bitmapRequest.viewportRect = _viewportRect;
        bitmapRequest.windowSize = _windowSize;
        bitmapRequest.horizontalJustification = _horizontalJustification;
        bitmapRequest.verticalJustification = _verticalJustification;
        bitmapRequest.isOverlay = _isOverlay;
        if (PdfUtils.enableMuPDF) {
            pdfPageBitmapResponse = getPageBitmapViaMuPDF(bitmapRequest);
        } else {
            pdfPageBitmapResponse = getPageBitmapViaTetra(bitmapRequest);
        }

        // A null response leaves bitmap null, so null is returned. Status 7 becomes
        // OutOfMemoryError, 5 and 6 become CancellationException, and any other non-zero status or
        // a missing bitmap becomes IllegalStateException.
        if (pdfPageBitmapResponse != null) {
            if (pdfPageBitmapResponse.status == 7) {
                throw new OutOfMemoryError("getPageBitmap failed due to out of memory");
            } else if (pdfPageBitmapResponse.status == 6
                    || pdfPageBitmapResponse.status == 5) {
                throw new CancellationException("getPageBitmap is canceled.");
            } else if (pdfPageBitmapResponse.status != 0
                    || pdfPageBitmapResponse.refPdfBitmap == null) {
                throw new IllegalStateException("getPageBitmap failed");
            } else if (pdfPageBitmapResponse.refPdfBitmap != null) {
                // Tags the bitmap with the source rect, scale and crop box it was made from. The
                // crop box is null on the synchronous path.
                pdfPageBitmapResponse.refPdfBitmap.setViewport(bitmapRequest.srcRect);
                pdfPageBitmapResponse.refPdfBitmap.setScalingFactor(_scalingFactor);
                pdfPageBitmapResponse.refPdfBitmap.setCropBox(pdfPageBitmapResponse.cropBox);
                bitmap = pdfPageBitmapResponse.refPdfBitmap;
            }
        }

        return bitmap;
    }

    /**
     * Sends the request asynchronously and blocks on a private lock until the sink callback sets a
     * status other than -1. The final status is the library's own, 6 on interrupt, 5 after 15000
     * ms, or 7 or 1 as set further down. The library bitmap is copied into a ref-counted bitmap
     * only for status 0 with a matching page number.
     */
    private PdfPageBitmapResponse getPageBitmapViaTetra(PdfPageBitmapRequest request) {
        if (_pdfDoc == null) {
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);
            if (_pdfDoc == null) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }

        // A fresh lock for each request, shared only by this thread and this request's sink, so
        // each request waits on its own monitor.
        final Object lock = new Object();
        _sink = new PdfDocumentAdviseSink(lock);
        _pdfDoc.attachSink(_sink);

        // Try to open pdf file
        if (!_pdfDoc.isOpened()) {
            if (!_pdfDoc.open()) {
                // could not open pdf file for some reason
                DpsLog.e(
                    DpsLogCategory.PDF,
                    "Failed to open: %s, page %d",
                    request.filePath,
                    request.pageNum);
                throw new IllegalStateException("Failed to open PDF file.");
            }
        }

        // Start of the 15000 ms budget. Each wakeup measures elapsed time from here rather than
        // per wait, so repeated wakeups do not extend it.
        long startTime = System.currentTimeMillis();

        // send request
        _pdfDoc.getPageBitmapAsync(request);

        synchronized (lock) {
            // If we have already got the response, we don't need to wait
            while (_sink._status == -1) {
                try {
                    // wait for response ready signal
                    lock.wait(15000L);
                } catch (InterruptedException e) {
                    // cancel the getPageBitmap functionality
                    DpsLog.d(
                        DpsLogCategory.PDF,
                        "getPageBitmap is interrupted: %s, page %d, time %d",
                        request.filePath,
                        request.pageNum,
                        System.currentTimeMillis() - startTime);

                    // The pending request is cancelled and status 6 is set, which render turns
                    // into a CancellationException.
                    _pdfDoc.cancelGetPageBitmap();
                    _sink._status = 6;

                    break;
                }

                long timeLapse = System.currentTimeMillis() - startTime;
                // For example, a request sent at time t and still unanswered when a wakeup happens
                // at t+15000 ms or later gets status 5.
                if (timeLapse >= 15000L) {
                    DpsLog.w(
                        DpsLogCategory.PDF,
                        "getPageBitmap is timed out: %s, page %d, time %d",
                        request.filePath,
                        request.pageNum,
                        timeLapse);

                    _sink._status = 5;
                }

                // On timeout or a reported out-of-memory status, the document is closed and
                // released through unload. unload also sets _pdfDoc to null, so the next render
                // creates a new document.
                if (_sink._status == 5 || _sink._status == 7) {
                    _pdfDoc.close();
                    // Clear references.
                    unload();
                    break;
                }
            }
        }

        // _pdfDoc is null here if unload ran inside the loop, and in that case unload has already
        // detached the sink.
        if (_pdfDoc != null) {
            _pdfDoc.detachSink(_sink);
        }

        PdfPageBitmapResponse pageBitmapResponse = new PdfPageBitmapResponse();
        pageBitmapResponse.status = _sink._status;
        if (pageBitmapResponse.status == 0) {
            // A success for a different page than the one requested is changed to status 1, which
            // render reports as IllegalStateException.
            if (request.pageNum == _sink._pageNum) {
                // PDFL returns valid response
                pageBitmapResponse.pageNum = _sink._pageNum;
                // Status 0 with a null library bitmap leaves refPdfBitmap null, and render then
                // throws IllegalStateException.
                if (_sink._bitmap != null) {
                    try {
                        // Running out of memory while copying becomes status 7 instead of
                        // propagating, and render rethrows it as OutOfMemoryError.
                        pageBitmapResponse.refPdfBitmap = _bitmapFactory.copyAndCreateRefCountedPdfBitmap(_sink._bitmap);
                        pageBitmapResponse.cropBox = _sink._cropBox;
                    } catch (OutOfMemoryError e) {
                        DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
                        pageBitmapResponse.refPdfBitmap = null;
                        pageBitmapResponse.status = 7;
                    }
                }
            } else {
                // PDFL returns invalid response
                DpsLog.e(
                    DpsLogCategory.PDF,
                    "getPageBitmap returns invalid pageNum: %s, page %d, time %d",
                    request.filePath,
                    request.pageNum,
                    System.currentTimeMillis() - startTime);

                pageBitmapResponse.status = 1;
            }
        }

        // Cleared so a later unload does not detach the sink of a finished request.
        _sink = null;

        return pageBitmapResponse;
    }

    /**
     * Synchronous path with no sink, lock or timeout; getPageBitmapSync blocks until the result is
     * ready. A null bitmap is reported as status 6, an OutOfMemoryError as status 7, and the crop
     * box is always null.
     */
    private PdfPageBitmapResponse getPageBitmapViaMuPDF(PdfPageBitmapRequest request) {
        if (_pdfDoc == null) {
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);
            if (_pdfDoc == null) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }

        // Try to open pdf file
        if (!_pdfDoc.isOpened()) {
            if (!_pdfDoc.open()) {
                // could not open pdf file for some reason
                DpsLog.e(
                    DpsLogCategory.PDF,
                    "Failed to open: %s, page %d",
                    request.filePath,
                    request.pageNum);
                throw new IllegalStateException("Failed to open PDF file.");
            }
        }

        RefCountedBitmap bitmap = null;
        try {
            bitmap = _pdfDoc.getPageBitmapSync(request);

            PdfPageBitmapResponse pageBitmapResponse = new PdfPageBitmapResponse();
            if (bitmap != null) {
                pageBitmapResponse.status = 0;
                // toPdf produces the ref-counted PDF bitmap that is returned. The bitmap obtained
                // here is released in finally whenever one was obtained, on the success and
                // out-of-memory paths alike.
                pageBitmapResponse.refPdfBitmap = bitmap.toPdf();
                pageBitmapResponse.cropBox = null;
            } else {
                pageBitmapResponse.refPdfBitmap = null;
                pageBitmapResponse.status = 6;
            }

            return pageBitmapResponse;
        } catch (OutOfMemoryError e) {
            DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");

            PdfPageBitmapResponse pageBitmapResponse = new PdfPageBitmapResponse();
            pageBitmapResponse.refPdfBitmap = null;
            pageBitmapResponse.status = 7;

            return pageBitmapResponse;
        } finally {
            if (bitmap != null) {
                bitmap.release();
            }
        }
    }

    @Override
    public boolean isViewportScalable() {
        return _isViewportScalable;
    }

    /**
     * Non-scalable: the anchor is capped by _maxAnchorScalingFactor and used for both fields; for
     * example, max 2.0, anchor 3.0 and total 6.0 give both factors 2.0. Scalable: both values are
     * stored as given.
     */
    @Override
    public void setScalingFactor(
        final float anchorScalingFactor,
        final float totalScalingFactor) {
        if (!_isViewportScalable) {
            // If the PDF does not support scaling, the anchor scaling factor IGNORES the
            // TOTAL scaling factor.
            _anchorScalingFactor = Math.min(_maxAnchorScalingFactor, anchorScalingFactor);
            _scalingFactor = _anchorScalingFactor;
        } else {
            _anchorScalingFactor = anchorScalingFactor;
            _scalingFactor = totalScalingFactor;
        }
    }

    @Override
    public void setViewport(final Rect viewport) {
        // Non-scalable renderers reject every viewport. On scalable ones, a null or empty rect is
        // ignored and the previous viewport is kept. Values are copied into the held Rect rather
        // than keeping the caller's object.
        if (!_isViewportScalable) {
            throw new IllegalStateException("Only viewport scalable renderers take viewports. Non-viewport scalable renderers will render the entire pdf");
        } else if (viewport != null && !viewport.isEmpty()) {
            _viewportRect.set(viewport);
        }
    }

    @Override
    public Rect getViewport() {
        return _viewportRect;
    }

    @Override
    public void setContentDeclaredSize(Dimension contentDeclaredSize) {
        _contentDeclaredSize = contentDeclaredSize;
    }

    @Override
    public void setScalingBehavior(ScalingBehavior scalingBehavior)
    {
        // Any call, even with null, marks the renderer as an overlay and switches calculateSrcRect
        // to the overlay rule. Nothing in this class resets the flag.
        _isOverlay = true;
        _scalingBehavior = scalingBehavior;
    }

    @Override
    public void setWindowSize(Dimension windowSize)
    {
        _windowSize = windowSize;
    }

    @Override
    public void setHorizontalJustification(HorizontalJustification horizontalJustification)
    {
        _horizontalJustification = horizontalJustification;
    }

    @Override
    public void setVerticalJustification(VerticalJustification verticalJustification) {
        _verticalJustification = verticalJustification;
    }

    /**
     * Detaches the current sink, which is null outside an asynchronous request, and returns the
     * document to the library so that the next render obtains a new one. Does nothing when no
     * document is held.
     */
    @Override
    public void unload() {
        // PdfDocument is managed by PdfManager
        if (_pdfDoc != null) {
            _pdfDoc.detachSink(_sink);
            _pdfManager.getPdfLibrary().releasePdfDocument(_pdfDoc);
            _pdfDoc = null;
        }
    }

    /**
     * Starts from the whole page scaled by _scalingFactor: a 600 by 800 page at 1.5 gives (0, 0,
     * 900, 1200). Overlay renderers replace this with PdfUtils' overlay result; otherwise a
     * non-empty viewport such as (0, 300, 900, 900) clips it to (0, 300, 900, 900).
     */
    private Rect calculateSrcRect() {
        int srcWidth = Math.round(_asset.size.width * _scalingFactor);
        int srcHeight = Math.round(_asset.size.height * _scalingFactor);

        // Initialize srcRect to be the whole page.
        Rect srcRect = new Rect(0, 0, srcWidth, srcHeight);
        if (_isOverlay) {
            srcRect = PdfUtils.calculateOverlaySrcRectClippedToViewport(
                _windowSize,
                _asset.size,
                _viewportRect,
                _scalingBehavior,
                _scalingFactor,
                _verticalJustification,
                _horizontalJustification);
        } else if (_viewportRect != null && !_viewportRect.isEmpty()) {
            // Rect.intersect leaves srcRect unchanged, still the whole page, when the viewport
            // does not overlap it.
            srcRect.intersect(_viewportRect);
        }

        DpsLog.v(
            DpsLogCategory.PDF,
            "PdfAssetRenderer.calculateSrcRect srcRect(%d, %d, %d, %d) _windowSize(%d, %d), viewportRect(%d, %d, %d, %d)",
            srcRect.left,
            srcRect.top,
            srcRect.right,
            srcRect.bottom,
            _windowSize != null ? _windowSize.width : 0,
            _windowSize != null ? _windowSize.height : 0,
            _viewportRect != null ? _viewportRect.left : 0,
            _viewportRect != null ? _viewportRect.top : 0,
            _viewportRect != null ? _viewportRect.right : 0,
            _viewportRect != null ? _viewportRect.bottom : 0);

        return srcRect;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }

    /**
     * Receives the library's page-bitmap callback for one request. getPageBitmapViaTetra reads its
     * public fields after waking, and _status stays -1 until the callback runs.
     */
    class PdfDocumentAdviseSink implements IPdfDocumentAdviseSink {
        public int _status = -1;
        public int _pageNum = -1;
        public Bitmap _bitmap = null;
        public Rect _cropBox = null;

        private final Object _responseReadySignal;

        public PdfDocumentAdviseSink(final Object lock) {
            _responseReadySignal = lock;
        }

        @Override
        public void onPageBitmapReady(int pageNum, int status, android.graphics.Bitmap bitmap,
                                      Rect cropBox) {
            // The fields are set before notifying, so the woken thread sees a status other than -1
            // and leaves its loop.
            _status = status;
            _pageNum = pageNum;
            _cropBox = cropBox;
            _bitmap = bitmap;

            // raise response ready signal
            synchronized (_responseReadySignal) {
                // notify requires holding the monitor, so it is called inside a block synchronized
                // on the same lock the renderer waits on.
                _responseReadySignal.notify();
            }
        }
    }
}
