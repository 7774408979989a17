/*
 * Renders PDF pages through a MuPDFCore that the constructor opens from a file path.
 * getPageBitmapSync runs on the calling thread and draws the requested rectangle of a page into a
 * pooled ARGB_8888 bitmap. The shared _renderPending flag allows only one draw at a time, and
 * before drawing the document registers itself with the library as the current document. close
 * marks the document closed at once but destroys the native core later, on the library's worker
 * thread. getPageBitmapAsync does nothing in this implementation.
 */
package com.belrerel.android.momentum.pdf;

import android.graphics.Bitmap;

import com.adobe.mupdf.MuPDFCore;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.Dimension;
import com.belrerel.android.momentum.image.BitmapPool;
import com.belrerel.android.momentum.image.RefCountedBitmap;

public class MuPdfDocument extends PdfDocument {
    /**
     * Stays null if opening failed, and closeInternal sets it back to null once the native core is
     * destroyed.
     */
    private MuPDFCore _muPdfCore = null;
    private int _numPages = 0;
    private final BitmapPool _bitmapPool;

    /**
     * Create PdfDocument
     */
    public MuPdfDocument(MuPdfLibrary pdfDocumentManager, BitmapPool bitmapPool,
            String filePath) {
        super(pdfDocumentManager, filePath);
        _bitmapPool = bitmapPool;

        // Any exception while opening or counting pages leaves _opened false, so later render
        // calls return null without touching the core.
        try {
            _muPdfCore = new MuPDFCore(null, filePath);
            _numPages = _muPdfCore.countPages();
            _opened = true;

        } catch (Exception ex) {
            _opened = false;
        }

        // A file that opens but has zero pages is logged the same way, although _opened stays true
        // in that case.
        if (!_opened || _numPages == 0) {
            DpsLog.e(DpsLogCategory.PDF, "Invalid PDF file: "+ filePath);
        }

    }

    @Override
    public synchronized void close() {
        // super.close clears _renderPending and _opened first, so render calls made after this
        // return null even before the core is destroyed.
        super.close();

        // The native core is destroyed on the worker thread
        _pdfLibrary.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                closeInternal();
            }
        });

    }

    @Override
    public void getPageBitmapAsync(PdfPageBitmapRequest pageBitmapRequest) {
    }

    @Override
    public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest pageBitmapRequest) {
        RefCountedBitmap refBitmap = null;

        if (_opened) {
            // compareAndSet lets only one caller through; a second call made while a draw is
            // running throws UnsupportedOperationException instead of waiting.
            if (_renderPending.compareAndSet(false, true)) {
                // Makes this the library's current document: the previously current one is
                // released and this one gains a reference.
                _pdfLibrary.onGetPageBitmap(this);

                // The pooled bitmap is sized to the source rectangle, not to the whole page.
                Dimension rectSize = new Dimension(pageBitmapRequest.srcRect.width(),
                    pageBitmapRequest.srcRect.height());

                try {
                    refBitmap = _bitmapPool.getBitmap(rectSize, Bitmap.Config.ARGB_8888, false);

                    // getBitmap may return null, in which case nothing is drawn and null is
                    // returned.
                    if (refBitmap != null) {
                        // Full page size at this zoom, rounded: a declared size of 612 by 792 at
                        // zoom 1.5 gives 918 by 1188, and srcRect then picks the part of that
                        // scaled page to draw.
                        int width = (int) Math.round(pageBitmapRequest.declaredSize.width
                            * pageBitmapRequest.zoomLevel);
                        int height = (int) Math.round(pageBitmapRequest.declaredSize.height
                            * pageBitmapRequest.zoomLevel);

                        _muPdfCore.drawPage(refBitmap.getBitmap(), pageBitmapRequest.pageNum,
                            width, height, pageBitmapRequest.srcRect.left,
                            pageBitmapRequest.srcRect.top, pageBitmapRequest.srcRect.width(),
                            pageBitmapRequest.srcRect.height(), pageBitmapRequest.isOverlay);

                        // If the thread was interrupted during the draw, the bitmap reference is
                        // released and null is returned; Thread.interrupted also clears the
                        // interrupt flag.
                        if (Thread.interrupted()) {
                            refBitmap.release();
                            refBitmap = null;
                        }

                    }

                } catch (OutOfMemoryError e) {
                    throw e;
                } finally {
                    // Reset the _renderPending responsible for one-pending draw request
                    _renderPending.set(false);
                }
            } else {
                throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
            }
        }

        return refBitmap;
    }

    @Override
    public void cancelGetPageBitmap() {
        // Only clears the one-draw flag; it does not stop a draw that is already running in
        // getPageBitmapSync.
        _renderPending.set(false);
    }

    /**
     * Runs on the worker thread, posted by close; the null check makes a second run harmless.
     */
    private void closeInternal() {
        if (_muPdfCore != null) {
            _muPdfCore.onDestroy();
            _muPdfCore = null;
        }
    }

}
