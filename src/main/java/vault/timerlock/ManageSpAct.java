/*
 * Trampoline activity that finishes itself and starts the clock activity named in the "cmpName"
 * preference, passing on several boolean extras from its own intent. If that start fails, it tries
 * the first candidate class that resolves, then falls back to enabling and saving
 * ClockActivityMain. IntroActivity also uses canHandleIntent for its own fallback.
 */
package vault.timerlock;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.List;

public class ManageSpAct extends BasePermissionActivity {
    boolean animEnabled;
    boolean changeFlag;
    public boolean byFake=false;

    /**
     * Returns true when at least one activity matches with MATCH_DEFAULT_ONLY. For an intent with
     * an explicit component, this tells whether that component currently resolves.
     */
    public static boolean canHandleIntent(Context c, Intent i) {
        PackageManager manager = c.getPackageManager();
        List<ResolveInfo> info = manager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        return info.size() > 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        byFake = getIntent().getBooleanExtra("byFake", false);
        animEnabled = getIntent().getBooleanExtra("animEnable", false);
        changeFlag = getIntent().getBooleanExtra("CHANGE", false);
        boolean fromSecurityWay = getIntent().getBooleanExtra("FromSecurityWay", false);

        SharedPreferences sp;
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String componentName = sp.getString("cmpName", "vault.timerlock.ClockActivityMain");
        Intent targetActivity = new Intent();
        targetActivity.setComponent(new ComponentName(getPackageName(), componentName));
        targetActivity.putExtra("CHANGE", changeFlag);
        // The value of "showAds" is passed on unchanged under the same key.
        boolean notShowAds = getIntent().getBooleanExtra("showAds", false);
        targetActivity.putExtra("showAds", notShowAds);
        targetActivity.putExtra("fromRecent", getIntent().getBooleanExtra("fromRecent",false));
        targetActivity.putExtra("FromSecurityWay", fromSecurityWay);
        targetActivity.putExtra("byFake", byFake);
        // finish runs before the start. The activity is finished either way and never shows its
        // own UI.
        finish();

        targetActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(targetActivity);
        } catch (Exception ee) {


            // Unlike IntroActivity, any exception leads here, and the candidate found is neither
            // enabled nor saved. If none resolves, the last candidate in the list is tried.
            String nameActivities[] = {"vault.timerlock.ClockActivityMain",
                    "vault.timerlock.ClockActivityAudio",
                    "vault.timerlock.ClockActivityWeather",
                    "vault.timerlock.ClockActivityNews",
                    "vault.timerlock.ClockActivity3",
                    "vault.timerlock.ClockActivity2"};
            for (String nameActivity : nameActivities) {
                targetActivity.setComponent(new ComponentName(getPackageName(), nameActivity));
                if (canHandleIntent(getApplicationContext(), targetActivity)) {
                    break; // yes, we can handle the intent with this activity
                }
            }

            try {
                startActivity(targetActivity);
            } catch (Exception e1) {
                // Last resort: enable and save ClockActivityMain, then start it. An exception from
                // this start is not caught.
                getPackageManager().setComponentEnabledSetting(
                        new ComponentName("vault.timerlock",
                                "vault.timerlock.ClockActivityMain"),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
                sp.edit().putString("cmpName", "vault.timerlock.ClockActivityMain").apply();
                targetActivity.setComponent(new ComponentName(getPackageName(), "vault.timerlock.ClockActivityMain"));

                startActivity(targetActivity);
            }
        }

        if(animEnabled)
        this.overridePendingTransition(AttrIds.enterAnim, AttrIds.exitAnim);

        // super.onCreate is called only after the target has been started and the transition set.
        super.onCreate(savedInstanceState);
    }


}
