package com.belrerel.android.momentum.pdf;

import android.content.Context;

import com.adobe.reader.ARApp;
import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.ARViewer;
import com.adobe.reader.JNIInitializer;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;

/**
 * PdfLibrary backed by the native reader library. It hands out one reference-counted
 * TetraPdfDocument per file path.
 */
public class TetraPdfLibrary extends PdfLibrary {

    /**
     * Static, so every instance shares one viewer. Each successful construction replaces it.
     */
    private static ARViewer _arViewer = null;

    public TetraPdfLibrary(Context appContext) {
        super(appContext);

        // Load the native Adobe Reader library.
        _initialized = JNIInitializer.ensureInit(appContext.getApplicationInfo().dataDir + "/lib/libAdobeReader.so");

        // When the native load fails, no viewer is created here. newPdfDocument then returns null,
        // and worker posts and cache trims do nothing while no viewer exists.
        if (_initialized) {
            ARApp.init(_appContext);
            // ARViewer is created after ARApp.init().
            _arViewer = new ARViewer(_appContext, this);
        } else {
            DpsLog.e(DpsLogCategory.PDF, "PdfLibrary initialization failed.");
        }
    }

    // -----------------------------------------------------------------------------------------
    //                                   PdfLibrary helper functions
    // -----------------------------------------------------------------------------------------
    /**
     * Return a new or existing PdfDocument object specifying a full file path.
     * 
     * @param pdfDocFsId PDF file full pathname.
     * @return a new OR existing PdfDocument object, or null if the library is not initialized.
     */
    @Override
    public synchronized PdfDocument newPdfDocument(String pdfDocFsId) {
        // Disallow null or empty filePath.
        if (pdfDocFsId == null || pdfDocFsId.isEmpty()) {
            // The argument check comes before the _initialized check, so a bad path throws even
            // when the library is uninitialized.
            throw new IllegalArgumentException("PDF filePath argument is invalid.");
        }
        if (!_initialized) {
            return null;
        }
        // Counted on every request, even when the same PDF file is opened again.
        ARApp.getBitmapPool().onNewPDFDocument();

        // Documents are keyed by the exact path string, so two spellings of one file give two
        // separate documents.
        PdfDocument instance = _pdfDocMap.get(pdfDocFsId);
        if (instance == null) {
            DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", pdfDocFsId);

            instance = new TetraPdfDocument(this, pdfDocFsId);
            _pdfDocMap.put(pdfDocFsId, instance);
        }

        // Every call adds a reference, including for a reused instance, so each caller owns one
        // reference.
        instance.AddRef();
        return instance;
    }

    /**
     * Helper function for obtaining the pdfviewer worker thread from the pdf library, to do any pdf-related work.
     * 
     * @param runnable the code to tell the worker thread to run.
     */
    @Override
    public void postToWorkerThread(Runnable runnable) {
        // Work posted while no viewer exists is dropped without an error.
        if (_arViewer != null) {
            _arViewer.postToWorkerThread(runnable);
        }
    }

    @Override
    public synchronized void releaseResources() {
        super.releaseResources();
        // Trims with no view manager. The bitmap pool is released only after the base release and
        // the trim.
        trimCache(null);
        ARApp.getBitmapPool().releaseResource();
    }

    /**
     * Similar cleanup function like releaseResources. But not a complete release. 
     * Note that one can still render PDF after calling this method.
     * @param manager the document view manager, or null.
     */
    public synchronized void trimCache(ARDocViewManager manager) {
        if (_arViewer != null) {
            _arViewer.trimCache(manager);
        }
    }
}
