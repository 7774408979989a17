/*
 * A MuPDF-backed PdfLibrary that hands out one shared, reference-counted MuPdfDocument per file
 * path and runs posted tasks on a single MuPdfWorkerThread. The constructor starts that thread and
 * blocks until its handler exists, so postToWorkerThread can deliver work as soon as construction
 * returns, unless the wait was interrupted. The documents draw into bitmaps from the static
 * BitmapPool, which static injection must fill before newPdfDocument is called.
 */
package com.belrerel.android.momentum.pdf;

import android.content.Context;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.image.BitmapPool;

import javax.inject.Inject;

public class MuPdfLibrary extends PdfLibrary {
    @Inject static BitmapPool _bitmapPool;
    private static MuPdfWorkerThread _workerThread = null;

    /**
     * Creates the MuPDF library and starts its worker thread.
     * @param context application context
     */
    public MuPdfLibrary(Context context) {
        super(context);

        _initialized = true;

        Object workerThreadReady = new Object();
        _workerThread = new MuPdfWorkerThread(workerThreadReady);
        _workerThread.start();

        // wait for worker thread to start
        synchronized (workerThreadReady) {
            try {
                // The loop covers spurious wakeups and a thread that finishes setup before this
                // wait starts; an interrupt ends the wait early and is swallowed.
                while (!_workerThread.isReady()) {
                    workerThreadReady.wait();
                }
            } catch (InterruptedException e) {
                // NOP
            }
        }

    }

    @Override
    public synchronized MuPdfDocument newPdfDocument(String filePath) {
        MuPdfDocument pdfDocument = null;

        if (filePath == null || filePath.isEmpty()) {
            throw new IllegalArgumentException("PDF filePath argument is invalid.");
        }

        // Reuses the open document for the same path; in either case AddRef counts this caller,
        // who must pair it with releasePdfDocument.
        pdfDocument = (MuPdfDocument) _pdfDocMap.get(filePath);

        if (pdfDocument == null) {
            DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);
            pdfDocument = new MuPdfDocument(this, _bitmapPool, filePath);

            _pdfDocMap.put(filePath, pdfDocument);
        }

        pdfDocument.AddRef();

        return pdfDocument;
    }


    @Override
    public void postToWorkerThread(Runnable worker) {
        _workerThread.post(worker);
    }
}
