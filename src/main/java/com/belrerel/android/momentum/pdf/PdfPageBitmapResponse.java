/*
 * Result of one page render: status, page number, rendered bitmap and crop box, starting at -1 and
 * null.
 */
package com.belrerel.android.momentum.pdf;

import android.graphics.Rect;

import com.belrerel.android.momentum.image.RefCountedPdfBitmap;

public class PdfPageBitmapResponse {
    public int status = -1;
    public int pageNum = -1;
    public RefCountedPdfBitmap refPdfBitmap = null;
    public Rect cropBox = null;

}
