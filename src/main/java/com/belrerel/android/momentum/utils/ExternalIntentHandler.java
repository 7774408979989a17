package com.belrerel.android.momentum.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.analytics.TrackerService;
import com.belrerel.android.momentum.analytics.UrlDestination;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.parser.OverlayType;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Opens URIs and intents in other apps, using the current foreground activity from MainApplication
 * as the context. Every opening method reports false when no activity is current.
 */
@Singleton
public class ExternalIntentHandler {
    @Inject
    TrackerService _trackerService;

    /**
     * Injects itself from the application graph, so _trackerService is populated as soon as
     * construction returns.
     */
    public ExternalIntentHandler() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Opens a uri via an Intent
     *
     * @param uri               uri that needs to be handled externally
     * @param articleTitle      title of the article that contains the link
     *                          (for analytics)
     * @param externalLinkParent overlay type of the link (for analytics)
     * @return true if opened successfully
     */
    public boolean handleUriWithAnalytics(Uri uri, String articleTitle,
                                                 OverlayType externalLinkParent) {
        // Tracking happens only for HTTP URIs while an activity is current. The URI is opened
        // either way.
        if (UriUtils.isHttpUri(uri)) {
            if (MainApplication.getCurrentActivity() != null) {
                _trackerService.trackURLClicks(uri.toString(), UrlDestination.IN_DEVICE_BROWSER,
                        articleTitle, externalLinkParent);
            }
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Not tracking non-HTTP URI of: %s", uri);
        }

        return handleUri(uri);
    }

    /**
     * Opens a uri via an Intent
     *
     * @param uri uri that needs to be handled externally
     * @return true if opened successfully
     */
    public boolean handleUri(Uri uri) {
        String mimeType = UriUtils.getMimeType(uri);
        Intent intent = null;
        boolean opened;

        // mimeType may be null here. Only file URIs whose MIME type contains "html" take the
        // explicit-browser path. Locale.ENGLISH keeps the lowercasing independent of the device
        // locale.
        if (UriUtils.isFileUri(uri) && mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).contains("html")) {
            // Local HTML files are opened explicitly in Chrome (com.android.chrome/com.android.chrome.Main),
            // falling back to the stock Browser (com.android.browser/com.android.browser.BrowserActivity).

            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            intent.setClassName("com.android.chrome",
                    "com.android.chrome.Main");

            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setDataAndType(uri, mimeType);
            browserIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");

            // An explicit component that is not installed resolves to no activities, so
            // handleIntent returns false. The short-circuit then tries the second browser, and
            // only in that case.
            opened = (handleIntent(intent) || handleIntent(browserIntent));
        } else {
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            opened = handleIntent(intent);
        }

        if (!opened) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", uri);
        }

        return opened;
    }

    /**
     * Returns whether the Android OS has any application available to handle this URI.
     *
     * @param uri the URI to check. May be null.
     * @return True if the Android OS has an application that can handle the URI, otherwise False.
     */
    public boolean canHandleUri(Uri uri) {
        boolean retval = false;
        if (uri != null) {
            Context context = MainApplication.getCurrentActivity();
            if (context != null) {
                // Resolution needs a package manager from the current activity. With no activity
                // this reports false even if an installed app could handle the URI.
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                PackageManager packageManager = context.getPackageManager();
                List<ResolveInfo> list = packageManager.queryIntentActivities(i, 0);
                retval = list != null && !list.isEmpty();
            }
        }
        return retval;
    }

    /**
     * Handles an intent. The current foreground activity will be used as the context.
     *
     * @param intent the intent.
     * @return true if the intent could be handled.
     */
    public boolean handleIntent(Intent intent) {
        Activity context = MainApplication.getCurrentActivity();
        boolean status = false;
        if (context != null) {
            status = handleIntent(intent, context);
        } else {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No context available for the external intent: " +
                    intent.getDataString());
        }

        return status;
    }

    /**
     * Handles an intent.
     *
     * @param intent  the intent.
     * @param context the context to use while handling the intent.
     * @return true if the intent could be handled.
     */
    private boolean handleIntent(final Intent intent, Context context) {
        boolean status = false;

        PackageManager pm = context.getPackageManager();
        // See if this intent can be handled on the platform.
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);

        // Because resolution is checked first, startActivity is only attempted when at least one
        // activity matches the intent.
        if (list == null || list.isEmpty()) {
            // No intent-handling activities found.
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No activities available that can perform intent: " +
                    intent.getDataString());
        } else {
            status = true;
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, e);
            }
        }
        return status;
    }

}
