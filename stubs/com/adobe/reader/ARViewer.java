/*
 * Stand-in for com.adobe.reader.ARViewer, the viewer object of the native "Tetra" Reader
 * PDF library, which is not available. It gives the library its worker thread; the stand-in
 * engine keeps no page cache to trim.
 */
package com.adobe.reader;

import android.content.Context;

import com.belrerel.android.momentum.pdf.TetraPdfLibrary;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ARViewer
{
    private final ExecutorService _workerThread = Executors.newSingleThreadExecutor(new ThreadFactory()
    {
        @Override
        public Thread newThread(Runnable runnable)
        {
            Thread thread = new Thread(runnable, "ARViewer-Worker");
            thread.setDaemon(true);
            return thread;
        }
    });

    public ARViewer(Context context, TetraPdfLibrary pdfLibrary)
    {
    }

    /** Runs the PDF work in posting order on the viewer's one worker thread. */
    public void postToWorkerThread(Runnable runnable)
    {
        _workerThread.execute(runnable);
    }

    public void trimCache(ARDocViewManager manager)
    {
    }
}
