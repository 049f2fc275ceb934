package app.ui;

import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import vault.timerlock.MyApplication;
import vault.timerlock.R;

public abstract class ImageUtils {

    /**
     * The largest power of two that keeps both sides at least the requested size: a 4000x3000
     * picture for 1000x700 gives 4.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static boolean isScreenOn(PowerManager powerManager) {
        return powerManager.isInteractive();
    }

    /**
     * The recovery-mail server that mails a recovery code: pref "recoveryServerUrl", else the
     * string resource recovery_server_url.
     */
    public static String getEndpointUrl() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .getString("recoveryServerUrl", MyApplication.getContext().getString(R.string.recovery_server_url));
    }
}
