package bellatro.lockapps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.services.CurrentAppDetectServ;

/**
 * Overlay permission check and the hand-over to the app-lock watcher when one of the app's own
 * screens comes to the front.
 */
public class UsageAccessHelper {

    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
    }

    /**
     * packageName is the app now in front: the watcher takes it as uncovered (relock: forgets it
     * instead). stop stops the watcher; start starts it while the app lock is on.
     */
    public static void refresh(Context context, SharedPreferences prefs, String packageName, boolean stop, boolean relock, boolean start) {
        Intent intent = new Intent(context, CurrentAppDetectServ.class);
        if (stop) {
            context.stopService(intent);
            return;
        }
        CurrentAppDetectServ.lastPackage = relock ? null : packageName;
        if (start && prefs.getBoolean("startApplock", false) && !prefs.getBoolean("isQuickUnlocked", false)) {
            context.startService(intent);
        }
    }
}
