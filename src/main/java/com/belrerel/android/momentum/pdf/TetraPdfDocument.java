package com.belrerel.android.momentum.pdf;

import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.PageView;
import com.belrerel.android.momentum.image.RefCountedBitmap;

/**
 * A PdfDocument that renders through its own PageView and sends PDF work to the TetraPdfLibrary
 * worker thread.
 */
public class TetraPdfDocument extends PdfDocument {

    private final PageView _pageView;

    public TetraPdfDocument(TetraPdfLibrary pdfLibrary, String filePath) {
        super(pdfLibrary, filePath);
        // The PageView is created once per document and closed in close().
        _pageView = new PageView(this);
    }

    // -----------------------------------------------------------------------------------------
    // Public Methods
    // -----------------------------------------------------------------------------------------
    @Override
    public synchronized void close() {
        super.close();
        _pageView.closeDocument();
    }

    /**
     * Helper function for obtaining the pdfviewer worker thread from the pdf library, to do any pdf-related work.
     * 
     * @param runnable the code to tell the worker thread to run.
     */
    public void postToWorkerThread(Runnable runnable) {
        // A document without a library has no worker thread, so this fails loudly instead of
        // dropping the work.
        if (_pdfLibrary == null) {
            throw new IllegalStateException("_pdfLibrary is null");
        }
        ((TetraPdfLibrary) _pdfLibrary).postToWorkerThread(runnable);
    }

    /**
     * Requests the page bitmap from the PageView, opening the document first if it has not been opened yet.
     * 
     * @param request contains page index and target page bitmap properties.
     */
    @Override
    public synchronized void getPageBitmapAsync(PdfPageBitmapRequest request) {

        // Only one render request may be pending at a time.
        if (_renderPending.compareAndSet(
                false, // Current value we expect to see stored in _renderPending.
                true)) { // Value to store.
            // Update the usage timestamp of this PdfDocument.
            _pdfLibrary.onGetPageBitmap(this);

            // Until onOpened() sets _opened, every request goes through openDocument with the
            // request passed along; after that, pages are fetched directly.
            if (!_opened) {
                _pageView.openDocument(request);
            } else {
                _pageView.getPageBitmap(request);
            }
        } else {
            // A second request while one is pending throws instead of queuing. Callers must cancel
            // with cancelGetPageBitmap(), which clears the flag, before asking again.
            throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
        }
    }

    @Override
    public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request) {
        return null;
    }

    /**
     * Instructs PageView to cancel the last request to getPageBitmap(), if one is pending.
     */
    @Override
    public void cancelGetPageBitmap() {
        // getAndSet(false) lets only the call that finds a pending request cancel it, so repeated
        // cancels reach the PageView at most once.
        if (_renderPending.getAndSet(false)) {
            _pageView.cancelGetPageBitmap();
        }
    }

    /**
     * Similar cleanup function like releaseResources. But not a complete release. 
     * Note that one can still render PDF after calling this method.
     * @param manager
     */
    public void trimCache(ARDocViewManager manager) {
        // Does nothing when the document has no library.
        if (_pdfLibrary != null) {
            ((TetraPdfLibrary) _pdfLibrary).trimCache(manager);
        }
    }

    /**
     * Switches later getPageBitmapAsync calls from openDocument to getPageBitmap.
     */
    public void onOpened() {
        _opened = true;
    }

    // -----------------------------------------------------------------------------------------
    // Accessors
    // -----------------------------------------------------------------------------------------
    public PageView getPageView() {
        return _pageView;
    }

}
