/*
 * Starts the launcher activity of a given package, and does nothing when the package has no launch
 * intent, such as when it is not installed or has no launcher entry.
 */
package vault.timerlock;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Opens another app, for the face-down exit action "launch app".
 */
public class LockScreenLauncher {

    public static void launchApp(Context context, PackageManager packageManager, String packageName) {
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // NEW_TASK is needed when context is not an activity, such as the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
