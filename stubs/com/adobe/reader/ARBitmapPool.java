/*
 * Stand-in for com.adobe.reader.ARBitmapPool, the bitmap cache of the native "Tetra" Reader
 * PDF library (not available), built over the app's BitmapPool. The stand-in engine
 * (PageView) creates each page bitmap anew and caches none, so there is nothing to clear.
 */
package com.adobe.reader;

import com.belrerel.android.momentum.image.BitmapPool;

public class ARBitmapPool
{
    public ARBitmapPool(BitmapPool bitmapPool)
    {
    }

    /** Called for every document the library hands out. */
    public void onNewPDFDocument()
    {
    }

    public void clear()
    {
    }

    public void releaseResource()
    {
    }
}
