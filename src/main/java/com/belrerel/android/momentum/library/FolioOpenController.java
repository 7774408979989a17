/*
 * Decides whether a folio may open automatically and starts the folio viewer. canAutoOpenFolio
 * reads the AutoOpenFolioAfterDownload setting once, caches it, and combines it with the folio's
 * own viewability. Both openFolio overloads start FolioActivity from whichever activity is
 * current: one passes the folio id, the other passes a directory URI. If there is no current
 * activity, they only log an error.
 */
package com.belrerel.android.momentum.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.folioview.FolioActivity;
import com.belrerel.android.momentum.model.Folio;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioOpenController {

    @Inject SettingsService _settingsService;
    /**
     * A null value means the setting has not been read yet. After the first call to
     * canAutoOpenFolio it is never null again, so later changes to the setting are not picked up.
     */
    private Boolean _autoOpenConfig = null;
    
    @Inject
    public FolioOpenController() { }

    public boolean canAutoOpenFolio(Folio folio) {
        if (_autoOpenConfig == null) {
            // The setting can come back null, which is why the null check follows.
            _autoOpenConfig = _settingsService.getBoolean("AutoOpenFolioAfterDownload");
            
            // if the setting was not provided, assume FALSE
            if (_autoOpenConfig == null) {
                _autoOpenConfig = false;
            }
        }
        
        // Example: the setting is true but the folio is not viewable, so the result is false. Both
        // conditions must hold.
        return _autoOpenConfig && folio.isViewable();
    }

    public void openFolio(Folio folio) {
        Activity currentActivity = MainApplication.getCurrentActivity();
        
        if (currentActivity != null) {
            Intent intent = new Intent(currentActivity, FolioActivity.class);
            // The viewer receives the folio id under the extra key "folioId".
            intent.putExtra("folioId", folio.getId());
            // If a FolioActivity already exists in the task, it is brought to the front instead of
            // a new instance being started.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            currentActivity.startActivity(intent);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
        }
    }

    public void openFolio(File folioDirectory) {
        Activity currentActivity = MainApplication.getCurrentActivity();
        
        if (currentActivity != null) {
            Intent intent = new Intent(currentActivity, FolioActivity.class);
            // The directory is passed as a file URI under "folio_dir" instead of a folio id.
            intent.putExtra("folio_dir", Uri.fromFile(folioDirectory));
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            currentActivity.startActivity(intent);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
        }
    }
}
