/*
 * Removes every notification the app has posted, through the platform notification service reached
 * with the context SettingsManager holds.
 */
package ru.zenrenix.taxophone.core.notifications;

import android.app.NotificationManager;
import android.content.Context;

import ru.zenrenix.taxophone.core.settings.SettingsManager;

/**
 * Removes the order's notifications from the status bar once the screen shows what they told.
 */
public class NotificationHelper {

    private static NotificationHelper instance;

    public static synchronized NotificationHelper getInstance() {
        if (instance == null) {
            instance = new NotificationHelper();
        }
        return instance;
    }

    public void clear() {
        NotificationManager manager = (NotificationManager) SettingsManager.getInstance().getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService may return null, so nothing is cancelled then; otherwise cancelAll
        // removes all of the app's notifications.
        if (manager != null) {
            manager.cancelAll();
        }
    }

    public void cancelAll() {
        clear();
    }
}
