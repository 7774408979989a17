/*
 * Shows dialogs on the current activity and guards downloads on metered networks.
 * warnUserIfMeteredConnectionBeforeDownload checks a saved preference and the network state. If a
 * warning is needed, it builds a dialog on the UI thread whose buttons run the positive or
 * negative callback; otherwise it runs the positive callback at once. createAlertBuilder supplies
 * the dialog builder and returns null when no activity is current.
 */
package com.belrerel.android.momentum.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AlertUtils {
    @Inject PreferencesService _preferencesService;
    @Inject NetworkUtils _networkUtils;
    @Inject ThreadUtils _threadUtils;

    @Inject
    public AlertUtils(){}

    /**
     * Logs and returns null when there is no current activity, so callers must check the result.
     * The builder is tied to the activity that was current when it was made.
     */
    public AlertDialog.Builder createAlertBuilder() {
        AlertDialog.Builder alertDialog;

        if (MainApplication.getCurrentActivity() != null)
            alertDialog = new AlertDialog.Builder(MainApplication.getCurrentActivity());
        else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null");
            alertDialog = null;
        }

        return alertDialog;
    }

    public void warnUserIfMeteredConnectionBeforeDownload (final Runnable positiveRunnable, final Runnable negativeRunnable) {
        // Warns only when the user has not allowed metered downloads (the preference defaults to
        // false) and the network is metered. Otherwise positiveRunnable runs right away on the
        // calling thread.
        if (!_preferencesService.getBoolean(R.string.pref_meteredConnDownloadEnabledKey, false) && _networkUtils.isNetworkMetered()) {

            // Building dialog must run on the main thread
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    AlertDialog.Builder alertDialog = createAlertBuilder();
                    // Having no activity to show the dialog on counts as a cancel, so the negative
                    // callback runs and the caller is not left waiting.
                    if (alertDialog == null) {
                        if (negativeRunnable != null)
                            negativeRunnable.run();
                        return;
                    }
                    alertDialog.setTitle(R.string.meteredConnectionWarningTitle);
                    alertDialog.setMessage(R.string.meteredConnectionWarning);
                    alertDialog.setCancelable(false); // Prevent back button dismiss
                    alertDialog.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // positiveRunnable is run without a null check, unlike
                                    // negativeRunnable, so callers must always pass one.
                                    positiveRunnable.run();
                                    dialog.dismiss();
                                }
                            });

                    alertDialog.setNeutralButton(R.string.allowMobileDataAlways,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Saves the choice before running the callback, so later calls
                                    // skip the warning and run positiveRunnable directly.
                                    _preferencesService.setBoolean(R.string.pref_meteredConnDownloadEnabledKey, true);
                                    positiveRunnable.run();
                                    dialog.dismiss();
                                }
                            });

                    alertDialog.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // negativeRunnable may be null, in which case cancelling only
                                    // closes the dialog.
                                    if (negativeRunnable != null)
                                        negativeRunnable.run();
                                    dialog.dismiss();
                                }
                            });

                    alertDialog.show();
                }
            });
        }
        else
            positiveRunnable.run();
    }
}
