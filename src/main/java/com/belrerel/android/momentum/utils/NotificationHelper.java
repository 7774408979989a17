/*
 * Singleton wrapper around the system NotificationManager, fetched from the application context at
 * construction, plus a factory for notification builders tied to that context.
 */
package com.belrerel.android.momentum.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.belrerel.android.momentum.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NotificationHelper {

    private NotificationManager _notificationManager;

    @Inject
    public NotificationHelper() {
        _notificationManager = (NotificationManager) MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public Notification.Builder getNewBuilder() {
        // Returns a new builder on each call, so settings never carry over between notifications.
        return new Notification.Builder(MainApplication.getAppContext());
    }

    public void managerNotify(int id, Notification notification) {
        // Posting again with the same id replaces that notification; managerCancel removes it by
        // the same id.
        _notificationManager.notify(id, notification);
    }

    public void managerCancel(int id) {
        _notificationManager.cancel(id);
    }

}
