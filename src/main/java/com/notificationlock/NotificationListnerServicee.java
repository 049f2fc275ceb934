/*
 * Holds back notifications from locked apps. Each posted notification whose package is in
 * lockedPackages is cancelled from the shade and added to the static notifications list, unless
 * the time is still before unlockUntil; a single summary notification then shows how many are
 * held. The locked set is loaded in onCreate and reloaded whenever a local
 * "update_notification_list" broadcast arrives. instance points at the running service from
 * onCreate to onDestroy, and because all these fields are static, other screens read and change
 * them directly.
 */
package com.notificationlock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import bellatro.lockapps.NotificationListActivity;
import lock.store.NotificationLockManager;
import vault.timerlock.R;

/**
 * The notification lock: a notification of a locked app (NotificationLockManager) is taken out of
 * the shade and kept in notifications, shown by NotificationListActivity, unless the lock is
 * lifted until unlockUntil. One notification of its own tells how many are held.
 */
public class NotificationListnerServicee extends NotificationListenerService {
    /**
     * Held notifications in arrival order; each held post adds one, and nothing in this class
     * removes any.
     */
    public static List<StatusBarNotification> notifications = new ArrayList<>();
    /**
     * Set in onCreate and cleared in onDestroy, so null means no listener is running.
     */
    public static NotificationListnerServicee instance;
    public static HashSet<String> lockedPackages;
    /**
     * Epoch millis until which nothing is held; the default 0 leaves holding on.
     */
    public static long unlockUntil;
    /**
     * A fixed id, so each new summary replaces the previous one instead of stacking.
     */
    private static final int HELD_ID = 7001;

    /** ApplistAct sends "update_notification_list" when it is left: the locked set is read anew. */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            lockedPackages = NotificationLockManager.getInstance(context).getLockedPackages();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Without this load the set stays null until the first broadcast, and onNotificationPosted
        // lets everything through.
        lockedPackages = NotificationLockManager.getInstance(this).getLockedPackages();
        LocalBroadcastManager.getInstance(this).registerReceiver(this.updateReceiver, new IntentFilter("update_notification_list"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.updateReceiver);
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Three ways out: no locked set yet, a temporary unlock still running (unlockUntil = now +
        // 60000 lets posts through for one minute), or a package that is not locked.
        if (lockedPackages == null || System.currentTimeMillis() < unlockUntil || !lockedPackages.contains(sbn.getPackageName())) {
            return;
        }
        // The notification is cancelled from the shade first, and the StatusBarNotification itself
        // is kept so its content stays available for the list screen.
        cancelNotification(sbn.getKey());
        notifications.add(sbn);
        showHeldNotification();
    }

    /** The list is being looked at: the "held" notification goes away. */
    public void onListOpened() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(HELD_ID);
    }

    /**
     * Rebuilds the summary each time with the current count. On API 26+ the channel has to exist
     * before a builder with that channel id can post, and creating it again with the same id has
     * no further effect.
     */
    private void showHeldNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel("notification_lock", getString(R.string.noti_lock_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "notification_lock");
        } else {
            builder = new Notification.Builder(this);
        }
        Intent intent = new Intent(this, NotificationListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is passed only on API 23+, where it exists; with auto-cancel, tapping the
        // summary both opens the list and removes the summary.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        builder.setSmallIcon(R.drawable.app_icon)
                .setContentTitle(getString(R.string.noti_held, notifications.size()))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        manager.notify(HELD_ID, builder.build());
    }
}
