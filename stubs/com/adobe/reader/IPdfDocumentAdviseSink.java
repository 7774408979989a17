/*
 * Stand-in for com.adobe.reader.IPdfDocumentAdviseSink, the callback interface of the native
 * "Tetra" Reader PDF library, which is not available. PdfDocument passes its page results
 * to the attached sinks through it.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface IPdfDocumentAdviseSink
{
    /**
     * A page render finished.
     *
     * @param pageNum the page asked for
     * @param status 0 when the bitmap was rendered, otherwise an error status (5 timeout, 6 cancelled, 7 out of memory)
     * @param bitmap the rendered bitmap, or null
     * @param cropBox the crop box of the rendered page, or null
     */
    void onPageBitmapReady(int pageNum, int status, Bitmap bitmap, Rect cropBox);
}
