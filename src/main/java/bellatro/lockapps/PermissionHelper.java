package bellatro.lockapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import vault.timerlock.ApplistAct;

/**
 * The usage-access permission the app-lock watcher needs to see the app in front.
 */
public class PermissionHelper {

    public static boolean hasPermission(Context context) {
        return LockStateUtils.hasUsageAccess(context);
    }

    /** Opens the usage-access settings; ApplistAct marks the trip so it does not close itself. */
    public static void requestPermission(Activity activity) {
        if (activity instanceof ApplistAct) {
            ((ApplistAct) activity).openUsageAccessSettings();
        } else {
            activity.startActivity(new Intent("android.settings.USAGE_ACCESS_SETTINGS"));
        }
    }
}
