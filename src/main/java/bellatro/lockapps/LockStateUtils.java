package bellatro.lockapps;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Process;

import java.util.ArrayList;

import data.model.AppItem;

/**
 * Shared state of the app lock: the broadcasts that start and stop the watcher, the usage-access
 * check and the package in front.
 */
public class LockStateUtils {
    public static final String actionStart = "vault.timerlock.applock.START";
    public static final String actionStop = "vault.timerlock.applock.STOP";
    public static final String actionUsageAccess = "vault.timerlock.applock.USAGE_ACCESS";

    /** Rows that ApplistAct places between the apps; nothing fills it while ads are off. */
    public static ArrayList<AppItem> extraItems;

    public static boolean hasUsageAccess(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /** The package of the last activity moved to the front in the past minute, or null. */
    public static String getForegroundPackage(Context context) {
        UsageStatsManager usageStats = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        UsageEvents events = usageStats.queryEvents(now - 60000, now);
        UsageEvents.Event event = new UsageEvents.Event();
        String packageName = null;
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                packageName = event.getPackageName();
            }
        }
        return packageName;
    }
}
