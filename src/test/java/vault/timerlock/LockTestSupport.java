package vault.timerlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;

/** Drives the clock screen the way a finger does. */
final class LockTestSupport {
    private LockTestSupport() {
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs the main looper for millis of clock time. The clock screen re-posts its state loop at
     * once while nothing moves (a busy loop), so the looper is never idle: time is advanced in
     * small steps and each step runs a bounded number of tasks.
     */
    static void idle(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long t = 0; t < millis; t += 5) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            for (int i = 0; i < 100 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
        }
    }

    /** The clock as the launcher alias (or a caller) starts it, run until its dial is live. */
    static ClockAct startClock(Intent intent) {
        if (intent.getComponent() == null) {
            intent.setClassName("vault.timerlock", "vault.timerlock.ClockActivityMain");
        }
        ActivityController<ClockAct> controller = Robolectric.buildActivity(ClockAct.class, intent)
                .create().start().postCreate(null).resume();
        ClockAct clock = controller.get();
        // What ActivityController.visible() does, without its looper idle (see idle()).
        clock.getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
        ReflectionHelpers.setField(Activity.class, clock, "mDecor", clock.getWindow().getDecorView());
        ReflectionHelpers.callInstanceMethod(Activity.class, clock, "makeVisible");
        idle(1000);
        return clock;
    }

    /** Drags the hand that lies at fromDeg (clockwise from twelve) to toDeg, then lets go. */
    static void drag(ClockAct clock, float fromDeg, float toDeg) {
        View dial = clock.findViewById(R.id.clock_dial);
        touch(dial, MotionEvent.ACTION_DOWN, fromDeg);
        touch(dial, MotionEvent.ACTION_MOVE, (fromDeg + toDeg) / 2);
        idle(100);
        touch(dial, MotionEvent.ACTION_MOVE, toDeg);
        idle(100); // a finger's moves span frames: the hands follow the drag before it lets go
        touch(dial, MotionEvent.ACTION_UP, toDeg);
        idle(1000);
    }

    private static void touch(View dial, int action, float deg) {
        float c = dial.getWidth() / 2f;
        float r = c * 0.8f;
        double a = Math.toRadians(deg);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action,
                (float) (c + r * Math.sin(a)), (float) (c - r * Math.cos(a)), 0);
        dial.dispatchTouchEvent(event);
        event.recycle();
    }

    /** From a zeroed dial: sets hh:mm (hh 0-11) with the minute hand, then the hour hand. */
    static void setTime(ClockAct clock, int hour, int minute) {
        if (minute != 0) {
            drag(clock, 0, minute * 6);
        }
        if (hour != 0) {
            drag(clock, 0, hour * 30);
        }
    }

    /** Sets the code on the zeroed dial and presses the centre. */
    static void enter(ClockAct clock, String code) {
        setTime(clock, Integer.parseInt(code.substring(0, 2)), Integer.parseInt(code.substring(2)));
        clock.findViewById(R.id.ok_button).performClick();
        idle(1000);
    }

    /** Answers the last permission request as the system does: through the activity's dispatch of the result. */
    static void answerPermissions(Activity activity, int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, result);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** Gives the phone an accelerometer, which face-down screens look for when created. */
    static void addAccelerometer() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.hardware.SensorManager.class))
                .addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
    }

    /** Lays the phone face down: the accelerometer tells every listening screen. */
    static void turnFaceDown() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.hardware.SensorManager.class))
                .sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                        .setValues(new float[]{0f, 0f, -9.5f}).setTimestamp(1)
                        .setSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER)).build());
    }

    /** Turns the phone face down on each of two visits of the screen: each sends the user home. */
    static void faceDownGoesHomeOnEachVisit(ActivityController<? extends Activity> screen) {
        for (int visit = 0; visit < 2; visit++) {
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            turnFaceDown();
            Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            org.junit.Assert.assertTrue(home != null && home.hasCategory(Intent.CATEGORY_HOME));
            screen.pause().stop().restart().start().resume();
        }
    }
}
