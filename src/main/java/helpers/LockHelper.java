package helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.db.AppBlocker;
import com.services.CurrentAppDetectServ;

/**
 * Ties the app lock to the clock codes. ClockAct calls it when the passcode or the decoy code is
 * set and on a decoy unlock.
 */
public class LockHelper {

    /** Creates the app-lock store once the first passcode is saved. */
    public static void initialize(Context context) {
        AppBlocker.getInstance(context).getWritableDatabase();
    }

    /**
     * While the app lock is on, (re)starts the watcher: it forgets the app it last uncovered, so the
     * next locked app asks for the code now in force.
     */
    public static void refresh(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("startApplock", false) && !prefs.getBoolean("isQuickUnlocked", false)) {
            Intent intent = new Intent(context, CurrentAppDetectServ.class);
            intent.putExtra("refresh", true);
            context.startService(intent);
        }
    }
}
