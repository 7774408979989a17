/*
 * Stand-in for com.adobe.mupdf.MuPDFCore, the Java side of the native MuPDF renderer (a JNI
 * library that is not available). It opens the PDF file given, counts its pages from the file's
 * page objects (also those in compressed object streams), and fills the requested bitmap with a
 * plain white page: no page content is drawn.
 */
package com.adobe.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class MuPDFCore
{
    /** A page object: "/Type /Page", but not "/Type /Pages". */
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    /** A stream with its dictionary; object streams hold compressed objects. */
    private static final Pattern STREAM = Pattern.compile("<<((?:(?!stream).)*?)>>\\s*stream\\r?\\n", Pattern.DOTALL);

    private final String _path;
    private final int _pageCount;

    /**
     * Opens the PDF file at path.
     *
     * @throws Exception when the file cannot be read or is not a PDF file
     */
    public MuPDFCore(Context context, String path) throws Exception
    {
        _path = path;
        _pageCount = countPageObjects(readPdf(path));
    }

    public int countPages()
    {
        return _pageCount;
    }

    /**
     * Draws the patch (patchX, patchY, patchW, patchH) of the page scaled to pageW by pageH into
     * bitmap. The stand-in fills the bitmap with a white page.
     */
    public void drawPage(Bitmap bitmap, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH, boolean isOverlay)
    {
        if (page < 0 || page >= _pageCount)
        {
            throw new IllegalArgumentException("Page " + page + " is not in " + _path + " (" + _pageCount + " pages)");
        }
        bitmap.eraseColor(Color.WHITE);
    }

    public void onDestroy()
    {
    }

    private static String readPdf(String path) throws IOException
    {
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try
        {
            int read = 0;
            while (read < data.length)
            {
                int n = in.read(data, read, data.length - read);
                if (n < 0)
                {
                    break;
                }
                read += n;
            }
        }
        finally
        {
            in.close();
        }

        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-"))
        {
            throw new IOException("Not a PDF file: " + path);
        }
        return text;
    }

    private static int countPageObjects(String pdf)
    {
        int pages = 0;
        Matcher pageMatcher = PAGE_OBJECT.matcher(pdf);
        while (pageMatcher.find())
        {
            pages++;
        }

        if (pages == 0)
        {
            // The page objects sit in compressed object streams.
            Matcher streamMatcher = STREAM.matcher(pdf);
            while (streamMatcher.find())
            {
                int end = pdf.indexOf("endstream", streamMatcher.end());
                if (streamMatcher.group(1).contains("/ObjStm") && end > 0)
                {
                    Matcher objectMatcher = PAGE_OBJECT.matcher(inflate(pdf.substring(streamMatcher.end(), end)));
                    while (objectMatcher.find())
                    {
                        pages++;
                    }
                }
            }
        }
        return pages;
    }

    /** A FlateDecode stream's text, or nothing when it does not inflate. */
    private static String inflate(String stream)
    {
        Inflater inflater = new Inflater();
        inflater.setInput(stream.getBytes(StandardCharsets.ISO_8859_1));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try
        {
            while (!inflater.finished())
            {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                {
                    break;
                }
                out.write(buffer, 0, n);
            }
        }
        catch (DataFormatException e)
        {
            return "";
        }
        finally
        {
            inflater.end();
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
