/*
 * Robolectric tests of the foreground-app watcher. Each test adds MOVE_TO_FOREGROUND events to the
 * shadow UsageStatsManager, advances the main looper so the running service can read them, and
 * then checks which activity it started. setUp resets the service's static lastPackage and
 * unlocked fields, locks com.example.bank, enables the app lock and names ClockActivity2 as the
 * lock screen in the default preferences.
 */
package com.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;

import app.db.AppBlocker;
import bellatro.lockapps.LockStateUtils;

@RunWith(RobolectricTestRunner.class)
public class CurrentAppDetectServTest {
    private Application app;
    private SharedPreferences prefs;
    private ShadowUsageStatsManager usage;
    private long time;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        // Events start 30 s in the past and each one takes the next millisecond. That keeps them
        // in order and before the current time.
        time = System.currentTimeMillis() - 30000;
        CurrentAppDetectServ.lastPackage = null;
        CurrentAppDetectServ.unlocked = false;
        AppBlocker.getInstance(app).setLockState("com.example.bank", 1);
        // commit writes synchronously, so the values are already stored when the service starts.
        prefs.edit().putBoolean("startApplock", true).putString("cmpName", "vault.timerlock.ClockActivity2").commit();
    }

    private void toFront(String packageName) {
        usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setPackage(packageName).setTimeStamp(time++).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        // The looper is advanced 600 ms of fake time after each event, giving the service's
        // main-thread work a chance to see the switch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Job 2: a locked app coming to the front is covered by the chosen clock, "fromRecent". */
    @Test
    public void lockedAppInFrontShowsClockLock() {
        Robolectric.buildService(CurrentAppDetectServ.class).create().startCommand(0, 1);
        toFront("com.example.chat");
        // An app that is not locked brings up no lock screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        toFront("com.example.bank");
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals("vault.timerlock.ClockActivity2", lock.getComponent().getClassName());
        assertTrue(lock.getBooleanExtra("fromRecent", false));
        // Left and opened again from elsewhere: locked again.
        toFront("com.example.chat");
        // After a switch to another app, returning to bank locks it again.
        toFront("com.example.bank");
        assertEquals("vault.timerlock.ClockActivity2", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Rule: no lock while quick-unlocked; the stop broadcast ends the watcher. */
    @Test
    public void quickUnlockAndStopBroadcast() {
        ServiceController<CurrentAppDetectServ> controller = Robolectric.buildService(CurrentAppDetectServ.class).create().startCommand(0, 1);
        // The flag is set after the service has started and still prevents the lock. This shows it
        // is read when an app comes to the front, not once at start.
        prefs.edit().putBoolean("isQuickUnlocked", true).commit();
        toFront("com.example.bank");
        assertNull(shadowOf(app).getNextStartedActivity());
        app.sendBroadcast(new Intent(LockStateUtils.actionStop));
        shadowOf(Looper.getMainLooper()).idle();
        // The stop broadcast makes the service stop itself.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
