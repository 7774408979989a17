/*
 * Fixed set of log categories used by DpsLog, each holding a log tag and an on/off flag that
 * DpsLog checks before writing anything.
 */
package com.belrerel.android.momentum.debug.log;

public enum DpsLogCategory {
    ACTIVITY("ACTIVITY"),
    ANALYTICS("ANALYTICS"),
    AUDIO("AUDIO"),
    AUTHENTICATION("AUTHENTICATION"),
    AUTH_VIEW("AUTH VIEW"),
    BACKGROUND_SERVICE("BACKGROUND SERVICE"),
    BITMAP_POOLING("BITMAP POOLING", true),
    CONFIG("CONFIG"),
    CONTENT_LIFECYCLE("CONTENT LIFECYCLE"),
    DATABASE("DATABASE"),
    DISTRIBUTION("DISTRIBUTION"),
    DOWNLOAD("DOWNLOAD"),
    ENTITLEMENT("ENTITLEMENT"),
    EXTERNAL_INTENT_HANDLER("EXTERNAL INTENT HANDLER"),
    FOLIO_ARCHIVE("FOLIO ARCHIVE"),
    FOLIO_CACHE_STRATEGY("FOLIO CACHE STRATEGY"),
    FOLIO_CONTROLLER("FOLIO CONTROLLER"),
    FOLIO_PROCESSING("FOLIO PROCESSING"),
    FOLIO_VIEW("FOLIO VIEW"),
    FOLIO_VIEWMODEL("FOLIO VIEWMODEL"),
    GESTURE("GESTURE"),
    PURCHASING("PURCHASING"),
    HYPERLINKS("HYPERLINKS"),
    IMAGE_VIEW_LOADING("IMAGE VIEW LOADING"),
    JS_BRIDGE("JS BRIDGE"),
    LIBRARY_UPDATE("LIBRARY_UPDATE"),
    LIBRARY_VIEW("LIBRARY VIEW"),
    LOG_TEST("LOG TEST"),
    MEMORY("MEMORY"),
    MODEL("MODEL"),
    MSO("MSO"),
    NETWORK("NETWORK"),
    OPERATIONS("OPERATIONS"),
    OVERLAYS("OVERLAYS"),
    PDF("PDF"),
    /**
     * PREVIEW_IMAGES and RENDERER pass false and are silenced; every category without a flag
     * argument stays enabled.
     */
    PREVIEW_IMAGES("PREVIEW IMAGES", false),
    REMOTE_IMAGE_SERVICE("REMOTE IMAGE SERVICE"),
    RENDERER("RENDERER", false),
    SDK("SDK"),
    SETTINGS("SETTINGS"),
    TOC("TOC"),
    TEMPORARY("TEMPORARY"),
    PERFORMANCE("PERFORMANCE", true),
    UTILS("UTILS"),
    VIDEO("VIDEO"),
    WEBVIEW("WEBVIEW"),
    LOGGING("LOGGING"),
    HTML("HTML");

    private final String _tag;
    /**
     * Defaults to true and is only overwritten by the two-argument constructor; nothing else
     * assigns it.
     */
    private boolean _isEnabled = true;

    private DpsLogCategory(final String tag) {
        // Of the tags given here, EXTERNAL INTENT HANDLER is exactly 23 characters and so is kept
        // whole by the cap below.
        String safeTag = tag;
        // A null tag falls back to a fixed placeholder, so the length check below cannot throw.
        if (safeTag == null) {
            safeTag = "INVALIDTAG";
        }
        // Tags longer than 23 characters are truncated to 23.
        _tag = safeTag.length() > 23 ? safeTag.substring(0, 23) : safeTag;
    }

    private DpsLogCategory(final String tag, boolean isEnabled) {
        // The one-argument constructor runs first to build the tag, and then the flag replaces the
        // default.
        this(tag);
        _isEnabled = isEnabled;
    }

    public boolean isEnabled() {
        return _isEnabled;
    }

    public String getTag() {
        return _tag;
    }
}
