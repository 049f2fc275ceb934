package com.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.db.AppBlocker;
import bellatro.lockapps.LockStateUtils;

/**
 * The app-lock watcher. While pref "startApplock" is set and "isQuickUnlocked" is not, it looks at
 * the package in front every half second; a locked app that comes to the front from another app
 * is covered by the clock lock ("cmpName" with "fromRecent"); only the right code there lets it in.
 */
public class CurrentAppDetectServ extends Service {
    /** The package last seen in front. */
    public static String lastPackage;
    /** Set by the clock lock after the right code: the app it covers may come to the front once. */
    public static boolean unlocked;
    private static String covered;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            checkForeground();
            handler.postDelayed(this, 500);
        }
    };
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LockStateUtils.actionStop.equals(intent.getAction())) {
                stopSelf();
            } else {
                startWatching();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        IntentFilter filter = new IntentFilter(LockStateUtils.actionStart);
        filter.addAction(LockStateUtils.actionStop);
        filter.addAction(LockStateUtils.actionUsageAccess);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(this.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra("refresh", false)) {
            lastPackage = null;
        }
        startWatching();
        return START_STICKY;
    }

    private void startWatching() {
        this.handler.removeCallbacks(this.check);
        this.handler.post(this.check);
    }

    private void checkForeground() {
        if (!this.prefs.getBoolean("startApplock", false) || this.prefs.getBoolean("isQuickUnlocked", false)) {
            return;
        }
        String packageName = LockStateUtils.getForegroundPackage(this);
        if (packageName == null || packageName.equals(lastPackage)) {
            return;
        }
        lastPackage = packageName;
        if (getPackageName().equals(packageName)) {
            return;
        }
        boolean passed = unlocked && packageName.equals(covered);
        unlocked = false;
        covered = null;
        if (!passed && AppBlocker.getInstance(this).isLocked(packageName)) {
            covered = packageName;
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(getPackageName(), this.prefs.getString("cmpName", "vault.timerlock.ClockActivityMain")));
            intent.putExtra("fromRecent", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onDestroy() {
        this.handler.removeCallbacks(this.check);
        unregisterReceiver(this.receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
