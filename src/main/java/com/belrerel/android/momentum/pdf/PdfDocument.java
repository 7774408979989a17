package com.belrerel.android.momentum.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.belrerel.android.momentum.image.RefCountedBitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract PdfDocument object that cannot be instantiated, but must instead have
 * an alternate implementation created in its stead.
 */
public abstract class PdfDocument {

    protected final PdfLibrary _pdfLibrary;
    protected final String _filePath;

    protected List<IPdfDocumentAdviseSink> _sinkList = new ArrayList<IPdfDocumentAdviseSink>();
    /**
     * Starts at 0. The library adds the first reference when it hands the document out.
     */
    protected int _refCount = 0;
    /**
     * Set while a render is in flight. Close, cancel and page-ready callbacks clear it.
     */
    protected AtomicBoolean _renderPending = new AtomicBoolean(false);
    protected volatile boolean _opened = false;

    /**
     * Create PdfDocument
     * @param pdfLibrary -- the synchronized PdfLibrary instance
     */
    public PdfDocument(PdfLibrary pdfLibrary, String filePath) {
        _pdfLibrary = pdfLibrary;
        _filePath = filePath;
    }

    /**
     * Add a new reference to this object to allow correct ref counting for this object.
     */
    public synchronized void AddRef() {
        _refCount++;
    }

    /**
     * Release this object, decrementing the references by 1.
     * @return the new ref count for the object
     */
    public synchronized int Release() {
        // Releasing more often than AddRef was called throws instead of letting the count go
        // negative.
        if (_refCount <= 0) {
            throw new UnsupportedOperationException("Invalid refCount in PdfDocument.Release().");
        }

        _refCount--;

        return _refCount;
    }

    /**
     * Attach an sink to the list of IPDFDocumentAdvize sinks.  This allows an IPDFDocumentAdviseSink to
     * hear callback notifications from this PDFDocument.
     * @param sink to add as a listener
     */
    public synchronized void attachSink(IPdfDocumentAdviseSink sink) {
        // Null and duplicate sinks are ignored, so each sink hears a callback only once.
        if (sink != null) {
            if (!_sinkList.contains(sink)) {
                _sinkList.add(sink);
            }
        }
    }

    /**
     * Detach an IPDFDocumentAdvizeSink to remove it from the list.
     * @param sink The sink to remove.
     */
    public synchronized void detachSink(IPdfDocumentAdviseSink sink) {
        if (sink != null) {
            if (_sinkList.contains(sink)) {
                _sinkList.remove(sink);
            }
        }
    }

    /**
     * Open the PDF file for use
     * @return the success of the open call.
     */
    public boolean open() {
        // The base open does nothing and reports success. The real state is _opened.
        return true;
    }

    /**
     * Check to see if the PDF file was successfully opened.
     * @return true if the file is opened
     */
    public boolean isOpened() {
        return _opened;
    }

    /**
     * Closes the PDF file
     */
    public synchronized void close() {
        // Clears the in-flight flag so no render counts as pending after close.
        _renderPending.set(false);
        _opened = false;
    }

    public String getFilePath() {
        return _filePath;
    }

    /**
     * Asynchronously create a bitmap image from a PDF page, using the data supplied
     * in the pageBitmapRequest object.
     * @param pageBitmapRequest -- the PDF page data
     */
    public abstract void getPageBitmapAsync(PdfPageBitmapRequest pageBitmapRequest);

    /**
     * Generate a bitmap image from the PDF data.  Performed on the calling thread.
     * @param pageBitmapRequest --- request object to create the RefCountedBitmap
     * @return RefCountedBitmap containing the bitmap
     */
    public abstract RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest pageBitmapRequest);

    /**
     * Call to cancel a currently processing getPageBitmapAsync call and clean up any resources.
     */
    public abstract void cancelGetPageBitmap();

    /**
     * Notify all registered IPDFDocumentAdviseSink objects on the page
     * render completion.
     * @param pageNum -- page number
     * @param status -- status code
     * @param bitmap -- the bitmap created by the rendering
     * @param cropBox -- the cropbox for the rendered bitmap
     */
    public void onPageBitmapReady(int pageNum, int status, Bitmap bitmap, Rect cropBox) {
        // Clears the flag before notifying, so a sink may start another render from its callback.
        _renderPending.set(false);

        List<IPdfDocumentAdviseSink> sinks = null;
        // Sinks are copied under the lock and called outside it. This lets a sink attach or detach
        // during its callback without a ConcurrentModificationException, and the lock is not held
        // while sink code runs.
        synchronized (this) {
            sinks = new ArrayList<IPdfDocumentAdviseSink>(_sinkList);
        }

        for (IPdfDocumentAdviseSink sink : sinks) {
            sink.onPageBitmapReady(pageNum, status, bitmap, cropBox);
        }
    }
}
