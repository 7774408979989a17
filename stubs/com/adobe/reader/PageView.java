/*
 * Stand-in for com.adobe.reader.PageView, the page renderer of the native "Tetra" Reader
 * PDF library, which is not available. It works on the library's worker thread: it opens the
 * document's file (a PDF file is required), and answers each page request with a plain white
 * bitmap of the requested size through PdfDocument.onPageBitmapReady. No page content is drawn.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.belrerel.android.momentum.pdf.PdfPageBitmapRequest;
import com.belrerel.android.momentum.pdf.TetraPdfDocument;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class PageView
{
    private static final int STATUS_OK = 0;
    private static final int STATUS_FAILED = 1;
    private static final int STATUS_OUT_OF_MEMORY = 7;

    private final TetraPdfDocument _document;
    /** Numbers the requests; cancel and close move it on, so an older answer is dropped. */
    private final AtomicInteger _currentRequest = new AtomicInteger(0);
    private volatile boolean _isOpen = false;

    public PageView(TetraPdfDocument document)
    {
        _document = document;
    }

    /** Opens the document, then answers the request. */
    public void openDocument(final PdfPageBitmapRequest request)
    {
        final int requestId = _currentRequest.incrementAndGet();
        _document.postToWorkerThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (isPdfFile(_document.getFilePath()))
                {
                    _isOpen = true;
                    _document.onOpened();
                    render(requestId, request);
                }
                else
                {
                    answer(requestId, request.pageNum, STATUS_FAILED, null);
                }
            }
        });
    }

    public void getPageBitmap(final PdfPageBitmapRequest request)
    {
        final int requestId = _currentRequest.incrementAndGet();
        _document.postToWorkerThread(new Runnable()
        {
            @Override
            public void run()
            {
                render(requestId, request);
            }
        });
    }

    public void cancelGetPageBitmap()
    {
        _currentRequest.incrementAndGet();
    }

    public void closeDocument()
    {
        _currentRequest.incrementAndGet();
        _isOpen = false;
    }

    private void render(int requestId, PdfPageBitmapRequest request)
    {
        if (!_isOpen || request.srcRect == null || request.srcRect.isEmpty())
        {
            answer(requestId, request.pageNum, STATUS_FAILED, null);
            return;
        }

        Bitmap bitmap;
        try
        {
            bitmap = Bitmap.createBitmap(request.srcRect.width(), request.srcRect.height(), Bitmap.Config.ARGB_8888);
        }
        catch (OutOfMemoryError e)
        {
            answer(requestId, request.pageNum, STATUS_OUT_OF_MEMORY, null);
            return;
        }
        bitmap.eraseColor(Color.WHITE);
        answer(requestId, request.pageNum, STATUS_OK, bitmap);
    }

    private void answer(int requestId, int pageNum, int status, Bitmap bitmap)
    {
        if (requestId == _currentRequest.get())
        {
            _document.onPageBitmapReady(pageNum, status, bitmap, null);
        }
    }

    private static boolean isPdfFile(String path)
    {
        byte[] header = new byte[5];
        try
        {
            InputStream in = new FileInputStream(path);
            try
            {
                return in.read(header) == header.length && "%PDF-".equals(new String(header, "ISO-8859-1"));
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
