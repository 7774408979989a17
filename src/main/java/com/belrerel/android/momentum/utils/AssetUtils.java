/*
 * Checks the app's bundled assets for an index.html entry directly inside the banner folder or the
 * library folder, using the AssetManager of the injected Context.
 */
package com.belrerel.android.momentum.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AssetUtils {
    private Context _context;

    @Inject
    public AssetUtils(Context c) {
        _context = c;
    }

    public boolean evaluateBannerAvailability() {
        boolean bannerAvailable = false;
        AssetManager assets = _context.getAssets();
        try {
            // list returns only the names directly under the folder, so only banner/index.html can
            // match, not a file in a subfolder. A failure to read is logged and the result stays
            // false.
            String[] rootEntries = assets.list("banner");
            for (String entry : rootEntries) {
                if ("index.html".equals(entry)) {
                    bannerAvailable = true;
                    break;
                }
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of EntitlementBanner. No Banner will be shown.");
        }
        return bannerAvailable;
    }

    public boolean isHtmlLibraryAvailable() {
        AssetManager assets = _context.getAssets();
        boolean htmlLibAvailable = false;
        try {
            String rootEntries[] = assets.list("library");
            // Performs the same test as the banner check through a list lookup. An IOException is
            // logged and leaves the result false.
            List<String> rootAssets = Arrays.asList(rootEntries);
            if(rootAssets.contains("index.html")) {
                htmlLibAvailable = true;
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of HTML library.");
        }
        return htmlLibAvailable;
    }
}
