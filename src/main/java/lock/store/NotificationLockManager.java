/*
 * Keeps a notification-lock state for each package in the private preferences file
 * "notification_lock", keyed by package name. A package counts as held when AppBlocker lists it as
 * locked and its stored state is anything but 0. A package never written reads as 1, so it is held
 * by default. setNotificationLockState writes one package, unlockAllNotifications writes 0 for
 * each app locked at that moment, and getLockedPackages joins the two sources.
 */
package lock.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;

import app.db.AppBlocker;

/**
 * The notification lock: the notifications of a locked app are held unless its notification lock
 * was turned off (state 0).
 */
public class NotificationLockManager {
    private static NotificationLockManager instance;
    private final Context context;
    private final SharedPreferences prefs;

    private NotificationLockManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("notification_lock", Context.MODE_PRIVATE);
    }

    public static synchronized NotificationLockManager getInstance(Context context) {
        // Compares against the application context, not the caller's, so calls from different
        // activities share one instance.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new NotificationLockManager(context.getApplicationContext());
        }
        return instance;
    }

    public void setNotificationLockState(String packageName, int state) {
        this.prefs.edit().putInt(packageName, state).apply();
    }

    public void unlockAllNotifications() {
        SharedPreferences.Editor editor = this.prefs.edit();
        // Only apps locked right now are reset; stored states of other packages stay as they were.
        for (String packageName : AppBlocker.getInstance(this.context).getLockedApps()) {
            editor.putInt(packageName, 0);
        }
        editor.apply();
    }

    /** The packages whose notifications are held. */
    public HashSet<String> getLockedPackages() {
        HashSet<String> set = new HashSet<>();
        for (String packageName : AppBlocker.getInstance(this.context).getLockedApps()) {
            // Default 1: a locked app with no stored state is held. E.g. state 0 leaves it out,
            // state 2 keeps it in.
            if (this.prefs.getInt(packageName, 1) != 0) {
                set.add(packageName);
            }
        }
        return set;
    }
}
