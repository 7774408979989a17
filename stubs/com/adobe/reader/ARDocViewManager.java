/*
 * Stand-in for com.adobe.reader.ARDocViewManager, a document view manager of the native "Tetra"
 * Reader PDF library, which is not available. The app only passes it around (and passes
 * null), so the stand-in is an empty type.
 */
package com.adobe.reader;

public class ARDocViewManager
{
}
