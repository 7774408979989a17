package com.belrerel.android.momentum.pdf;

import android.content.Context;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Platform implemented PdfLibrary.
 */
public abstract class PdfLibrary {
    protected static boolean _initialized = false;
    protected static Context _appContext = null;
    protected static PdfDocument _currentPdf = null;
    protected static ConcurrentHashMap<String, PdfDocument> _pdfDocMap = null;

    /**
     * Constructor.
     * @param context application context
     */
    public PdfLibrary(Context context) {
        if (context == null) {
            throw new NullPointerException("context was null");
        }

        _appContext = context;

        _pdfDocMap = new ConcurrentHashMap<String, PdfDocument>();

    }

    /**
     * Release the PdfDocument.
     * @param pdfDocument to release
     */
    public synchronized void releasePdfDocument(PdfDocument pdfDocument) {
        // Does nothing until a subclass sets _initialized, and ignores null. When the last
        // reference goes, the document is closed and removed from the map, so the next
        // newPdfDocument for that path creates a new one.
        if (_initialized) {
            if (pdfDocument != null && pdfDocument.Release() == 0) {
                DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.releasePdfDocument: %s",
                        pdfDocument.getFilePath());
                pdfDocument.close();
                _pdfDocMap.remove(pdfDocument.getFilePath());
            }
        }
    }

    /**
     * Called from the PdfDocument when they are getting a PDF page.
     * This call stores a reference to the PDF for use on the thread.
     * @param pdfDocument to process
     */
    public synchronized void onGetPageBitmap(PdfDocument pdfDocument) {
        DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.onGetPageBitmap: %s", pdfDocument.getFilePath());
        // The previous current document loses the reference taken here and the new one gains one.
        // This keeps the current document open even if its other holders release it.
        releasePdfDocument(_currentPdf);
        _currentPdf = pdfDocument;
        _currentPdf.AddRef();
    }

    /**
     * Call to release all of the currently held PDF resources.
     */
    public synchronized void releaseResources() {
        if (_initialized) {
            releasePdfDocument(_currentPdf);
            _currentPdf = null;

            // Check for any leaking PDFDocuments
            if (!_pdfDocMap.isEmpty()) {
                DpsLog.w(DpsLogCategory.PDF, "PdfLibrary.releaseResources:"
                    + " PdfDocument leak(%d) is detected", _pdfDocMap.size());
                for (Map.Entry<String, PdfDocument> entry : _pdfDocMap.entrySet()) {
                    entry.getValue().close();
                }
                _pdfDocMap.clear();
            }

        }
    }

    public PdfDocument getCurrentPdf() {
        return _currentPdf;
    }

    /**
     *
     * @param filePath file path
     * @return the PDFDocument for the filePath (create it if necessary)
     */
    public abstract PdfDocument newPdfDocument(String filePath);

    public abstract void postToWorkerThread(Runnable worker);


}
