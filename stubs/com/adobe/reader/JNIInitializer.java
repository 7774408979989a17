/*
 * Stand-in for com.adobe.reader.JNIInitializer, which loads the native "Tetra" Reader PDF
 * library (libAdobeReader.so, not available). The stand-in engine (ARViewer, PageView) is plain
 * Java, so there is no native code to load.
 */
package com.adobe.reader;

public class JNIInitializer
{
    /**
     * Makes the engine ready to use.
     *
     * @param soPath where the native library would be loaded from; the stand-in loads nothing
     * @return whether the engine can be used; always so for the stand-in engine
     */
    public static boolean ensureInit(String soPath)
    {
        return true;
    }
}
