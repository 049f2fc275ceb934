/*
 * Robolectric tests for the app-lock list and its foreground watcher. Each test installs two fake
 * launcher apps and sets usage access and the overlay permission through shadows, then starts
 * ApplistAct and waits for its adapter to fill. The tests tap rows, group headers, menu items and
 * buttons, then check lock state in AppBlocker, values in the default preferences, and which
 * services and settings screens were started or stopped. The last test feeds usage events to
 * CurrentAppDetectServ and checks that a locked app coming to the front opens the clock screen
 * until the passcode is entered.
 */
package vault.timerlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.notificationlock.NotificationListnerServicee;
import com.services.CurrentAppDetectServ;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;

import app.db.AppBlocker;
import data.model.AppItem;
import lock.store.NotificationLockManager;

@RunWith(RobolectricTestRunner.class)
public class ApplistActTest {
    private Context context;
    private SharedPreferences prefs;

    /**
     * Registers the package with a label and a Main activity that answers MAIN/LAUNCHER, so the
     * package manager reports it as a launchable app.
     */
    public static void installApp(Context context, String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        installApp(context, "com.example.chat", "Chat");
        installApp(context, "com.example.bank", "Bank");
    }

    /**
     * Sets the GET_USAGE_STATS app-op for this app's uid: MODE_ALLOWED grants access and
     * MODE_IGNORED denies it.
     */
    private void setUsageAccess(int mode) {
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), mode);
    }

    private void grantUsageAccess() {
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Polls for up to 500 × 20 ms = 10 s until the adapter has items, idling the main looper each
     * time; it then lays the list out 4000 px tall so that every row is an attached child that
     * row() can find.
     */
    private ActivityController<ApplistAct> start() throws InterruptedException {
        ActivityController<ApplistAct> controller = Robolectric.buildActivity(ApplistAct.class, new Intent(context, ApplistAct.class)).setup();
        for (int i = 0; i < 500 && controller.get().adapter.items.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return controller;
    }

    /**
     * Looks only at attached children and matches the exact name text; it throws when no laid-out
     * row has that name.
     */
    private View row(ApplistAct activity, String text) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.applist_item_name);
            if (name.getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Job 1: the installed apps are listed; a tap locks and unlocks one in the store. */
    @Test
    public void listsAppsAndTapTogglesLock() throws Exception {
        grantUsageAccess();
        ShadowSettings.setCanDrawOverlays(true);
        ApplistAct activity = start().get();
        assertEquals(View.GONE, activity.findViewById(R.id.textView2).getVisibility());
        View chat = row(activity, "Chat");
        row(activity, "Bank");
        // The first tap locks Chat alone; the second tap, on the row looked up again, unlocks it.
        chat.performClick();
        assertTrue(AppBlocker.getInstance(context).isLocked("com.example.chat"));
        assertFalse(AppBlocker.getInstance(context).isLocked("com.example.bank"));
        row(activity, "Chat").performClick();
        assertFalse(AppBlocker.getInstance(context).isLocked("com.example.chat"));
    }

    /** Rule: after "unlock all notifications", locking an app again holds its notifications again. */
    @Test
    public void lockingAgainHoldsNotificationsAgain() throws Exception {
        grantUsageAccess();
        ShadowSettings.setCanDrawOverlays(true);
        // Bank starts locked with state 1, and "unlock all notifications" is then applied before
        // the screen opens.
        AppBlocker.getInstance(context).setLockState("com.example.bank", 1);
        NotificationLockManager.getInstance(context).unlockAllNotifications();
        ApplistAct activity = start().get();
        // Two taps unlock Bank and lock it again.
        row(activity, "Bank").performClick();
        row(activity, "Bank").performClick();
        assertTrue(AppBlocker.getInstance(context).isLocked("com.example.bank"));

        // Resets the static notification list and sets unlockUntil to 0, so nothing from other
        // tests or any unlock window counts.
        NotificationListnerServicee.notifications.clear();
        NotificationListnerServicee.unlockUntil = 0;
        NotificationListnerServicee service = Robolectric.buildService(NotificationListnerServicee.class).create().get();
        Notification notification = new Notification.Builder(context, "c").setContentTitle("Balance").build();
        service.onNotificationPosted(new StatusBarNotification("com.example.bank", "com.example.bank", 1, null,
                Process.myUid(), 0, notification, Process.myUserHandle(), null, System.currentTimeMillis()));
        // A notification from the locked app is held, which shows up as one entry in the static
        // list.
        assertEquals(1, NotificationListnerServicee.notifications.size());
    }

    /** Rule: a group header locks all its apps unless all are locked already; then it unlocks all. */
    @Test
    public void groupHeaderLocksAllThenUnlocksAll() throws Exception {
        grantUsageAccess();
        ShadowSettings.setCanDrawOverlays(true);
        ApplistAct activity = start().get();
        AppBlocker store = AppBlocker.getInstance(context);
        // Chat is locked first, so the group is only partly locked and the header must lock every
        // app rather than toggle.
        row(activity, "Chat").performClick();
        View header = row(activity, context.getString(R.string.applock_group_apps));
        header.performClick();
        assertTrue(store.isLocked("com.example.chat"));
        assertTrue(store.isLocked("com.example.bank"));
        // System UI is outside the group and stays unlocked.
        assertFalse(store.isLocked("com.android.systemui"));
        row(activity, context.getString(R.string.applock_group_apps)).performClick();
        // The unlock-all finishes off the main thread, so the test polls for up to 10 s.
        for (int i = 0; i < 500 && (store.isLocked("com.example.bank") || store.isLocked("com.example.chat")); i++) {
            Thread.sleep(20);
        }
        assertFalse(store.isLocked("com.example.chat"));
        assertFalse(store.isLocked("com.example.bank"));
        // Every adapter item must show as unlocked too, not only the store.
        for (AppItem item : activity.adapter.items) {
            assertFalse(item.locked);
        }
    }

    /** Job 1: quick unlock all pauses the lock (overlay), "lock apps again" ends it. */
    @Test
    public void quickUnlockAndRelock() throws Exception {
        grantUsageAccess();
        ShadowSettings.setCanDrawOverlays(true);
        ApplistAct activity = start().get();
        // The menu's unlock sets isQuickUnlocked and shows the llDisabled overlay; btnEnable
        // clears both once the looper has run for 1 s.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_unlock));
        assertTrue(prefs.getBoolean("isQuickUnlocked", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llDisabled).getVisibility());
        activity.findViewById(R.id.btnEnable).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(prefs.getBoolean("isQuickUnlocked", true));
        assertEquals(View.GONE, activity.findViewById(R.id.llDisabled).getVisibility());
    }

    /** Job 1: the one-time notice shows the clock passcode ("0030" by default) until dismissed. */
    @Test
    public void codeNoticeShowsPasscodeUntilDismissed() throws Exception {
        grantUsageAccess();
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<ApplistAct> controller = start();
        ApplistAct activity = controller.get();
        TextView code = activity.findViewById(R.id.textViewCurrentCode);
        // With no passcode stored, the notice shows the default 0030.
        assertTrue(code.getText().toString().contains("0030"));
        // Back from changing the passcode: the notice shows the new code.
        controller.pause().stop();
        // commit writes synchronously, so the restart below reads the new code.
        prefs.edit().putString("passcode", "0745").commit();
        controller.restart();
        assertTrue(code.getText().toString().contains("0745"));
        // Dismissing stores showAppLockCode as false and hides the code.
        activity.findViewById(R.id.viewCancel).performClick();
        assertFalse(prefs.getBoolean("showAppLockCode", true));
        assertEquals(View.GONE, code.getVisibility());
    }

    /** Job 1: without usage access the settings open; with it, the overlay permission is asked. */
    @Test
    public void asksUsageAccessThenOverlay() throws Exception {
        // Usage access is denied and overlays are not allowed.
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        ShadowSettings.setCanDrawOverlays(false);
        ApplistAct activity = start().get();
        // Idling for 1 s lets the posted request to open the usage-access settings run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertTrue(activity.pendingSettingsReturn);

        grantUsageAccess();
        // With usage access granted, a second screen shows the overlay dialog; its positive button
        // opens the overlay permission page for package vault.timerlock.
        ApplistAct second = start().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent overlay = shadowOf(second).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", overlay.getAction());
        assertEquals("package:vault.timerlock", overlay.getDataString());
    }

    /** Rule: leaving the screen starts the watcher only with locked apps and no quick unlock. */
    @Test
    public void onPauseStartsOrStopsWatcher() throws Exception {
        grantUsageAccess();
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<ApplistAct> controller = start();
        // With nothing locked, pausing writes startApplock as false, stops CurrentAppDetectServ
        // and starts nothing.
        controller.pause();
        assertFalse(prefs.getBoolean("startApplock", true));
        assertEquals(CurrentAppDetectServ.class.getName(), shadowOf(controller.get()).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(controller.get()).getNextStartedService());

        controller.resume();
        // Once Bank is locked, the next pause writes startApplock as true and starts a service.
        row(controller.get(), "Bank").performClick();
        controller.pause();
        assertTrue(prefs.getBoolean("startApplock", false));
        assertNotNull(shadowOf(controller.get()).getNextStartedService());

        controller.resume();
        // Quick unlock wins over locked apps: the pause writes false and stops the service again.
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_unlock));
        controller.pause();
        assertFalse(prefs.getBoolean("startApplock", true));
        assertNotNull(shadowOf(controller.get()).getNextStoppedService());
    }

    /**
     * Starts 30 s in the past and goes up by one for each event, so events arrive in order with
     * distinct timestamps.
     */
    private long time = System.currentTimeMillis() - 30000;

    /**
     * Records a MOVE_TO_FOREGROUND event for the package, then idles 600 ms so the watcher can
     * react.
     */
    private void toFront(String packageName) {
        shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(
                ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(packageName)
                        .setTimeStamp(time++).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        LockTestSupport.idle(600); // the clock's state loop never lets the looper idle
    }

    /** Job 2: a locked app coming to the front is covered by the clock; only the right code uncovers it. */
    @Test
    public void lockedAppIsCoveredUntilTheRightCode() {
        // Chooses a passcode that differs from the current time written as HHmm: 0230, or 0415
        // when it is 02:30 now.
        String code = new java.text.SimpleDateFormat("HHmm").format(new java.util.Date()).equals("0230") ? "0415" : "0230";
        prefs.edit().putBoolean("welcome", true).putBoolean("security", true).putString("passcode", code)
                .putBoolean("startApplock", true).commit();
        AppBlocker.getInstance(context).setLockState("com.example.bank", 1);
        // Resets the watcher's static state, which may be left over from another test.
        CurrentAppDetectServ.lastPackage = null;
        CurrentAppDetectServ.unlocked = false;
        // Bank is locked and startApplock is true, so bringing Bank to the front must start the
        // clock activity.
        Robolectric.buildService(CurrentAppDetectServ.class).create().startCommand(0, 1);
        toFront("com.example.bank");
        Intent lock = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("vault.timerlock.ClockActivityMain", lock.getComponent().getClassName());

        // Back closes the clock: the app comes to the front again and is covered again
        toFront("vault.timerlock");
        toFront("com.example.bank");
        lock = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("vault.timerlock.ClockActivityMain", lock.getComponent().getClassName());

        // Pressing OK and idling 1 s must leave the clock open; only entering the code finishes
        // it.
        ClockAct clock = LockTestSupport.startClock(lock);
        toFront("vault.timerlock");
        clock.findViewById(R.id.ok_button).performClick(); // the dial leaves the live time
        LockTestSupport.idle(1000);
        assertFalse(clock.isFinishing());
        LockTestSupport.enter(clock, code);
        assertTrue(clock.isFinishing());
        // After the right code, neither the clock nor the application starts anything, even when
        // Bank comes to the front again.
        assertNull(shadowOf(clock).getNextStartedActivity());
        toFront("com.example.bank");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
