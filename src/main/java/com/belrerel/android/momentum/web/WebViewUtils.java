/*
 * Configures a WebView for the viewer by turning on DOM storage, database storage and JavaScript.
 * On KitKat and later it turns on remote content debugging only when the app is built debuggable.
 * The single injected instance holds no state, so applyViewerConfig can be called for each view.
 */
package com.belrerel.android.momentum.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.WebView;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebViewUtils
{
    @Inject
    public WebViewUtils() { }


    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    public void applyViewerConfig(WebView view)
    {
        view.getSettings().setDomStorageEnabled(true);
        // Below KitKat, the database path is pointed at a private app directory named "webdb".
        // This happens before database storage is enabled on the next step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            final File dir = view.getContext().getDir("webdb", Context.MODE_PRIVATE);
            view.getSettings().setDatabasePath(dir.getPath());
        }
        view.getSettings().setDatabaseEnabled(true);
        view.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // only supported for versions >= Android 4.4
            final boolean debuggable =
                (view.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            // This is a static setting, so it applies to every WebView in the process and not just
            // this view.
            WebView.setWebContentsDebuggingEnabled(debuggable);
        }
    }
}
