package vault.timerlock;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * The application: the shared instance, the ad start-up, the screenshot rule of pref "isSSAllowed"
 * on every activity, and the relock when the app comes back to the foreground.
 */
public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static MyApplication instance;

    /** Ads are stand-ins in this build, so they stay off. */
    public static boolean adsEnabled = false;

    /** Set by the screens just before the app itself sends the user away for a moment. */
    public static boolean skipAppLock;
    public static boolean externalActivityShown;
    public static boolean isRequestingPermission;
    public static boolean suppressAppOpen;
    public static boolean adShown;
    public static boolean adClosed;
    public static boolean adDismissed;

    public final AtomicBoolean adsInitialized = new AtomicBoolean(false);
    public AppOpenManager appOpenManager;

    private final List<Activity> activities = new ArrayList<>();
    private int startedCount;
    private boolean wentToBackground;

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(this);
    }

    public void initializeAds(Consumer<Boolean> onComplete) {
        onComplete.accept(adsEnabled);
    }

    /** Applies or clears FLAG_SECURE on every live activity. */
    public void setScreenshotsAllowed(boolean allowed) {
        for (Activity activity : activities) {
            applyScreenshotRule(activity, allowed);
        }
    }

    private static void applyScreenshotRule(Activity activity, boolean allowed) {
        if (allowed) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /** True when the last return to the foreground was the app's own doing; clears the flags. */
    private static boolean consumeSkipFlags() {
        boolean skip = skipAppLock || externalActivityShown || isRequestingPermission || suppressAppOpen
                || adShown || adClosed || adDismissed;
        skipAppLock = externalActivityShown = isRequestingPermission = suppressAppOpen = false;
        adShown = adClosed = adDismissed = false;
        return skip;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
        applyScreenshotRule(activity,
                PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isSSAllowed", false));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        if (startedCount != 1 || !wentToBackground) {
            return;
        }
        wentToBackground = false;
        boolean lockScreen = activity instanceof ClockAct || activity instanceof ManageSpAct
                || activity instanceof IntroActivity;
        boolean locked = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("security", false);
        if (consumeSkipFlags() || lockScreen || !locked) {
            return;
        }
        Intent relock = new Intent(this, ManageSpAct.class);
        relock.putExtra("fromRecent", true);
        relock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(relock);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
        if (startedCount == 0 && !activity.isChangingConfigurations()) {
            wentToBackground = true;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    /** A screen that resumes without having gone to the background ends what the flags covered. */
    @Override
    public void onActivityResumed(Activity activity) {
        consumeSkipFlags();
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
