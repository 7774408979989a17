/*
 * Picks the PDF rendering library from the PdfUtils.enableMuPDF flag and returns one shared
 * instance of it. Each library lives in its own holder class, so it is built only the first time
 * getPdfLibrary asks for it, and JVM class initialization makes sure that creation happens only
 * once.
 */
package com.belrerel.android.momentum.pdf;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.utils.PdfUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.belrerel.android.momentum.utils.concurrent.PrioritizedTaskScheduler;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Provides the PDF library in use.
 */
@Singleton
public class PdfManager {
    @Inject BackgroundExecutor _backgroundExecutor;
    
    /**
     * Reads the executor from the application graph rather than the injected field, which is still
     * null when this initializer runs.
     */
    PrioritizedTaskScheduler<Integer> _taskScheduler =
        new PrioritizedTaskScheduler<Integer>(MainApplication.getApplication().getApplicationGraph().get(BackgroundExecutor.class), 1);
    
    /**
     * Constructor can be instantiated via Dagger 
     */
    @Inject
    public PdfManager() {
        
    }
    
    /**
     * @return the Pdf library rendering framework instance
     */
    public PdfLibrary getPdfLibrary() {
        // Reads the flag on every call, but each holder keeps its instance once loaded; building
        // MuPdfLibrary also starts its worker thread.
        return PdfUtils.enableMuPDF ?
                MuPdfLibraryHolder.muPdfLibraryInstance :
                TetraPdfLibraryHolder.tetraPdfLibraryInstance;
    }

    /**
     * On-demand holder for TetraPdfLibrary singleton 
     */
    private static class TetraPdfLibraryHolder {
        public static final TetraPdfLibrary tetraPdfLibraryInstance =
            new TetraPdfLibrary(MainApplication.getAppContext());
    }
    
    /**
     * On-demand holder for MuPdfLibrary singleton 
     */
    private static class MuPdfLibraryHolder {
        public static final MuPdfLibrary muPdfLibraryInstance =
            new MuPdfLibrary(MainApplication.getAppContext());
    }    
}
