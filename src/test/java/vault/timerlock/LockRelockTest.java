/*
 * Tests the paths that bring the user back to the lock: ManageSpAct forwarding to the clock, a
 * return from the background, the screen turning off, and a permission request that must not stop
 * the next relock. Each relock shows up as an intent to ManageSpAct or to the ClockActivityMain
 * alias with fromRecent or fromScreen set, read from the activity's or the application's queue of
 * started activities. setUp cancels any permission request still open from an earlier test. Saved
 * preferences (welcome, security, passcode) give the relock a lock screen to return to.
 */
package vault.timerlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vault.timerlock.LockTestSupport.prefs;
import static vault.timerlock.LockTestSupport.startClock;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import bellatro.lockapps.lockpattern.LockPatternActivity;
import vaultPermission.PermissionRequester;

/** Issue 3, jobs 9 and 10: relock and runtime permissions. */
@RunWith(RobolectricTestRunner.class)
public class LockRelockTest {

    @Before
    public void setUp() {
        PermissionRequester.cancelOngoing();
    }

    @Test
    public void returnFromBackgroundRelocksThroughManageSpAct() {
        prefs().edit().putBoolean("welcome", true).putBoolean("security", true).putString("passcode", "0745").apply();
        // Only create runs: ManageSpAct must forward to the clock, pass fromRecent on, and finish
        // in that step.
        ManageSpAct forward = Robolectric.buildActivity(ManageSpAct.class,
                new Intent().putExtra("fromRecent", true)).create().get();
        Intent toClock = shadowOf(forward).getNextStartedActivity();
        assertEquals("vault.timerlock.ClockActivityMain", toClock.getComponent().getClassName());
        assertTrue(toClock.getBooleanExtra("fromRecent", false));
        assertTrue(forward.isFinishing());

        // the app's own return from the background (MyApplication)
        Intent verify = new Intent(LockPatternActivity.ACTION_VERIFY_PATTERN);
        // A verify pattern screen is set up, then stopped and started again, which is how a return
        // from the background looks to the activity lifecycle.
        ActivityController<LockPatternActivity> screen = Robolectric.buildActivity(LockPatternActivity.class, verify).setup();
        screen.pause().stop();
        screen.start();
        // Takes intents off the application's queue, skipping others, until one targets
        // ManageSpAct; if none does, back becomes null and the next line fails.
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (back != null && !ManageSpAct.class.getName().equals(back.getComponent().getClassName())) {
            back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertTrue(back.getBooleanExtra("fromRecent", false));
    }

    @Test
    public void screenOffRelocksAVaultScreen() {
        ClockAct.instance = null; // no lock screen up
        ActivityController<DecoyLockerAct> screen = Robolectric.buildActivity(DecoyLockerAct.class).setup();
        // The power shadow reports the screen as off before the stop, so the stop counts as a
        // screen-off and the relock carries fromScreen.
        shadowOf((PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE))
                .setIsInteractive(false);
        screen.pause().stop();
        Intent relock = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(ManageSpAct.class.getName(), relock.getComponent().getClassName());
        assertTrue(relock.getBooleanExtra("fromScreen", false));
    }

    @Test
    public void permissionGrantRunsTheCallbackDenialsShowSnackbars() {
        prefs().edit().putBoolean("welcome", true).putBoolean("security", true).putString("passcode", "0745").apply();
        ClockAct screen = startClock(new Intent(Intent.ACTION_MAIN));
        // A one-element array lets the lambda set a flag, since a captured local must be
        // effectively final.
        boolean[] ran = new boolean[1];
        String[] camera = {Manifest.permission.CAMERA};

        screen.requestPermissions(() -> ran[0] = true, false, camera);
        // The grant is set in the shadow first, and answerPermissions then delivers the result
        // through the activity's dispatch, as the system would.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        LockTestSupport.answerPermissions(screen, PackageManager.PERMISSION_GRANTED);
        assertTrue(ran[0]);

        ran[0] = false;
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // A denial with no rationale to show is how Android marks a permission as permanently
        // denied.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        screen.requestPermissions(() -> ran[0] = true, false, camera);
        LockTestSupport.answerPermissions(screen, PackageManager.PERMISSION_DENIED);
        // The callback must not run on a denial.
        assertFalse(ran[0]);
        // LockTestSupport.idle is used because the clock's state loop keeps the main looper busy;
        // 500 ms lets the snackbar appear.
        LockTestSupport.idle(500);
        // snackbar_action is the action button of the snackbar attached to the window's decor
        // view.
        View action = screen.getWindow().getDecorView().findViewById(R.id.snackbar_action);
        assertEquals(screen.getString(R.string.permission_snackbar_action), ((TextView) action).getText().toString());
        action.performClick(); // permanently denied: the action opens the app's settings
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    /** Issue 15: a permission request covers only its own dialog; the next Home and back relocks. */
    @Test
    public void permissionRequestDoesNotSkipTheNextRelock() {
        prefs().edit().putBoolean("welcome", true).putBoolean("security", true).putString("passcode", "0745").apply();
        ActivityController<TrespassersAct> screen = Robolectric.buildActivity(TrespassersAct.class).setup();
        // The button asks for the camera permission; the pause, grant, answer and resume below
        // follow the system dialog's visit over the screen.
        screen.get().findViewById(R.id.grantCameraButton).performClick();
        screen.pause(); // the system's permission dialog covers the screen
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        LockTestSupport.answerPermissions(screen.get(), PackageManager.PERMISSION_GRANTED);
        screen.resume();
        // Once the grant reaches the screen, the camera warning is hidden.
        assertEquals(View.GONE, screen.get().findViewById(R.id.cameraWarning).getVisibility());

        // Home after the permission visit must still relock: a restart starts ManageSpAct with
        // fromRecent, so the dialog's pause did not cover this later trip away.
        screen.pause().stop(); // Home
        screen.restart();
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ManageSpAct.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("fromRecent", false));
    }
}
