/*
 * Static helpers that store and read two boolean settings, convert display units, format memory
 * sizes and test URL text. The incognito flag lives in the app's default preferences, while the
 * history-clear flag lives in its own private preferences file. Each getter reads the same key its
 * matching setter writes.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Patterns;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public abstract class PrefsUtil {
    private static final DecimalFormat decimalFormat;
    /**
     * Reassigned on each setHistoryClear call to the latest preferences and editor; nothing else
     * in this class reads them.
     */
    static SharedPreferences historyPrefs;
    static SharedPreferences.Editor historyEditor;
    public static int screenWidth;
    public static int screenHeight;
    public static String[] alphaColors = new String[]{"#00000000",
            "#03000000", "#05000000", "#08000000", "#0A000000", "#0D000000",
            "#0F000000", "#12000000", "#14000000", "#17000000", "#1A000000",
            "#1C000000", "#1F000000", "#21000000", "#24000000", "#26000000",
            "#29000000", "#2B000000", "#2E000000", "#30000000", "#33000000",
            "#36000000", "#38000000", "#3B000000", "#3D000000", "#40000000",
            "#42000000", "#45000000", "#47000000", "#4A000000", "#4D000000",
            "#4F000000", "#52000000", "#54000000", "#57000000", "#59000000",
            "#5C000000", "#5E000000", "#61000000", "#63000000", "#66000000",
            "#69000000", "#6B000000", "#6E000000", "#70000000", "#73000000",
            "#75000000", "#78000000", "#7A000000", "#7D000000", "#80000000",
            "#82000000", "#82000000", "#85000000", "#85000000", "#87000000",
            "#87000000", "#8A000000", "#8A000000", "#8C000000", "#8C000000",
            "#8F000000", "#8F000000", "#91000000", "#91000000", "#94000000",
            "#94000000", "#96000000", "#96000000", "#99000000", "#99000000",
            "#9C000000", "#9C000000", "#9E000000", "#9E000000", "#A1000000",
            "#A1000000", "#A3000000", "#A3000000", "#A6000000", "#A6000000",
            "#A8000000", "#A8000000", "#AB000000", "#AB000000", "#AD000000",
            "#AD000000", "#B0000000", "#B0000000", "#B3000000", "#B3000000",
            "#B5000000", "#B8000000", "#BA000000", "#BD000000", "#BF000000",
            "#C2000000", "#C4000000", "#C7000000", "#C9000000", "#CC000000", };

    static {
        // Pattern "0.00" always prints two decimals and at least one integer digit, so 0.5 becomes
        // "0.50".
        decimalFormat = new DecimalFormat("0.00");
    }

    /**
     * A null context yields false without touching preferences, and an unset key also yields
     * false.
     */
    public static boolean isIncognito(Context context) {
        if (context == null) {
            return false;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("IncognitoKey", false);
    }

    public static Boolean getHistoryClear(Context context) {
        // Mode 0 keeps the file private to the app; when the key was never written the result is
        // true.
        return context.getSharedPreferences("History_Clear_Name", 0).getBoolean("History_Clear_Key", true);
    }

    public static void setHistoryClear(Context context, Boolean clear) {
        historyPrefs = context.getSharedPreferences("History_Clear_Name", 0);
        historyEditor = historyPrefs.edit();
        historyEditor.putBoolean("History_Clear_Key", clear);
        // apply updates the in-memory value at once and writes to disk in the background, so an
        // immediate getHistoryClear already sees the new value.
        historyEditor.apply();
    }

    public static void setIncognito(Context context, Boolean incognito) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("IncognitoKey", incognito)
                .apply();
    }

    public static float dpToPx(float dp, Context context) {
        // Scales by densityDpi over the 160 dpi baseline: 10 dp at 320 dpi gives 10 × 2 = 20 px.
        return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public static String formatMemory(int num, int max) {
        NumberFormat format = decimalFormat;
        // Both arguments are taken as bytes and divided by 1024 twice: num 1572864 and max 4194304
        // give "1.50M/4.00M".
        return format.format((float) num / 1024 / 1024) + "M/" + format.format((float) max / 1024 / 1024) + "M";
    }

    public static boolean isWebUrl(String url) {
        // matches requires the whole string to fit the pattern, so a URL surrounded by other words
        // returns false.
        return Patterns.WEB_URL.matcher(url).matches();
    }
}
