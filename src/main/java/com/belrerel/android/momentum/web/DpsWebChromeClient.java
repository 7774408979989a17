/*
 * Routes WebView JavaScript console output into the app log at a matching severity, and closes
 * JavaScript alert dialogs itself unless alerts have been enabled. It also grants more database
 * quota whenever the page runs out. The alert flag is the only state: setJsAlertsEnabled sets it,
 * and onJsAlert reads it on each alert.
 */
package com.belrerel.android.momentum.web;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;

public class DpsWebChromeClient extends WebChromeClient
{
    /**
     * Starts as false, so until setJsAlertsEnabled(true) is called every alert is confirmed at
     * once and never shown.
     */
    private boolean _jsAlertsEnabled = false;


    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage)
    {
        if (ConsoleMessage.MessageLevel.ERROR.equals(consoleMessage.messageLevel())) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s",
                     consoleMessage.message(),
                     consoleMessage.sourceId(),
                     consoleMessage.lineNumber());
        } else if (ConsoleMessage.MessageLevel.LOG.equals(consoleMessage.messageLevel())) {
            DpsLog.i(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s",
                     consoleMessage.message(),
                     consoleMessage.sourceId(),
                     consoleMessage.lineNumber());
        } else if (ConsoleMessage.MessageLevel.WARNING.equals(consoleMessage.messageLevel())) {
            DpsLog.w(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s",
                     consoleMessage.message(),
                     consoleMessage.sourceId(),
                     consoleMessage.lineNumber());
        } else {
            // ConsoleMessage.MessageLevel.DEBUG or ConsoleMessage.MessageLevel.TIP
            DpsLog.d(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s",
                     consoleMessage.message(),
                     consoleMessage.sourceId(),
                     consoleMessage.lineNumber());
        }

        // Returning true tells WebView that the message was handled here, so it does not also pass
        // it to its default console output.
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result)
    {
        DpsLog.i(DpsLogCategory.JS_BRIDGE, "Message from JS: \"%s\"", message);
        if (!_jsAlertsEnabled) {
            // This closes the modal javascript dialog
            result.confirm();
            // True after confirm() means WebView shows no dialog of its own, and the script
            // resumes as if the user had pressed OK.
            return true;
        }
        // With alerts enabled, returning false lets WebView show its default alert dialog.
        return false;
    }

    @Override
    public void onExceededDatabaseQuota(String url,
                                        String databaseIdentifier,
                                        long currentQuota,
                                        long estimatedDatabaseSize,
                                        long totalQuota,
                                        WebStorage.QuotaUpdater quotaUpdater)
    {
        // Grows the quota to twice the estimated size and ignores currentQuota and totalQuota. For
        // example, an estimate of 5 MB yields a 10 MB quota, which leaves room for the same amount
        // again.
        quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
    }

    public void setJsAlertsEnabled(boolean enable)
    {
        this._jsAlertsEnabled = enable;
    }
}
