/*
 * Drives the clock-style lock screen through the LockTestSupport helpers. startClock launches
 * ClockAct with a given intent, and enter is treated as one full code submission whose outcome
 * shows as a toast or a prompt. idle advances the main looper, and prefs is the default
 * preferences that the screen reads and writes. The tests cover first setup, unlocking with its
 * wrong-code count and recovery offer, setting a decoy code and its refusals, changing the
 * passcode, and the intruder selfie. A locked screen opens with its hands at the live time, so
 * codes meant for unlocking pass through notNow first.
 */
package vault.timerlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vault.timerlock.LockTestSupport.enter;
import static vault.timerlock.LockTestSupport.idle;
import static vault.timerlock.LockTestSupport.prefs;
import static vault.timerlock.LockTestSupport.startClock;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.db.SelfieDatabase;
import app.ui.CameraPreview;

/** Issue 3, jobs 1-5: the clock screen's own jobs, driven by touches on the dial. */
@RunWith(RobolectricTestRunner.class)
public class LockClockTest {

    /**
     * Reads the prompt line, which shows the current step; refusals come as toasts instead.
     */
    private static String message(ClockAct clock) {
        return ((TextView) clock.findViewById(R.id.message_text)).getText().toString();
    }

    /** A code that is not the time the live clock shows now (the first OK would unlock). */
    private static String notNow(String code) {
        // If the live clock reads 07:45, notNow("0745") returns "0415"; at any other time it
        // returns "0745".
        return new SimpleDateFormat("HHmm").format(new Date()).equals(code) ? "0415" : code;
    }

    /** The angle a hand turns to, as its last animation leaves it (+90, as the dial draws it). */
    private static float handAt(ClockAct clock, int hand) {
        // Takes the end angle of the hand's current animation from the framework's private
        // mToDegrees field by reflection.
        return org.robolectric.util.ReflectionHelpers.getField(clock.findViewById(hand).getAnimation(), "mToDegrees");
    }

    private static void locked(String passcode) {
        // These are the three values that first setup stores, so the screen starts locked with
        // this passcode.
        prefs().edit().putBoolean("welcome", true).putBoolean("security", true)
                .putString("passcode", passcode).apply();
    }

    @Test
    public void firstSetupRefusesZeroConfirmsAndOpensMain() {
        // The "fromIntro" extra starts first setup.
        ClockAct clock = startClock(new Intent().putExtra("fromIntro", true));
        // OK with the dial at zero is refused with a toast, and the hint arrow appears.
        clock.findViewById(R.id.ok_button).performClick();
        assertEquals(clock.getString(R.string.msgZeroNotAllowed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, clock.findViewById(R.id.hint_arrow).getVisibility());

        enter(clock, "0230");
        assertEquals(clock.getString(R.string.msgConfirmPasscode), message(clock));
        // A confirmation that does not match sends the screen back to the set-passcode step, so
        // the pair after it starts over.
        enter(clock, "0330");
        assertEquals(clock.getString(R.string.msgCodesDoNotMatch), ShadowToast.getTextOfLatestToast());
        assertEquals(clock.getString(R.string.msgSetPasscode), message(clock));

        enter(clock, "0230");
        enter(clock, "0230");
        assertEquals("0230", prefs().getString("passcode", null));
        assertTrue(prefs().getBoolean("welcome", false));
        assertTrue(prefs().getBoolean("security", false));
        idle(4500); // the setup_done dialog waits for an interstitial that never comes
        Intent main = shadowOf(clock).getNextStartedActivity();
        assertEquals(MainAct.class.getName(), main.getComponent().getClassName());
        // "value" is true and "fromFake" is false, which marks an open of the real vault.
        assertTrue(main.getBooleanExtra("value", false));
        assertFalse(main.getBooleanExtra("fromFake", true));
    }

    @Test
    public void unlockCountsWrongCodesThenOffersRecovery() {
        String code = notNow("0745");
        locked(code);
        prefs().edit().putString("question", "Pet?").putString("answer", "rex").apply();
        ClockAct clock = startClock(new Intent(Intent.ACTION_MAIN));
        // The loop below enters exactly this many wrong codes before the recovery dialog is
        // checked.
        assertEquals(4, clock.maxPassPrompt);
        // The live hands: the hour hand gives the minute (half a degree each), the second hand the
        // seconds; the minute hand stands 6 degrees a minute on, moved on by the seconds.
        float minute = ((handAt(clock, R.id.hour_hand) - 90f) % 30f) * 2f;
        float second = (handAt(clock, R.id.second_hand) - 90f) / 6f;
        // Worked through: a hour hand at 187 gives (97 % 30) * 2 = 14 minutes, and a second hand
        // at 270 gives 30 seconds. The minute hand should then sit at (14 + 0.5) * 6 + 90 = 177.
        assertEquals((minute + second / 60f) * 6f + 90f, handAt(clock, R.id.minute_hand), 0.01f);
        clock.findViewById(R.id.ok_button).performClick(); // the live time is not the code: dial zeroes
        // The dial's zeroing settles on the main looper before the next press.
        idle(1000);
        // A second OK with the dial at zero is refused with the zero hint.
        clock.findViewById(R.id.ok_button).performClick();
        assertEquals(clock.getString(R.string.msgZeroHint), ShadowToast.getTextOfLatestToast());
        // Each wrong code gives the same toast. After the fourth, the latest dialog is the
        // recovery offer.
        for (int i = 0; i < 4; i++) {
            enter(clock, "0125");
            assertEquals(clock.getString(R.string.msgWrongPasscode), ShadowToast.getTextOfLatestToast());
        }
        androidx.appcompat.app.AlertDialog forgot = (androidx.appcompat.app.AlertDialog)
                org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(forgot.isShowing());
        forgot.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100); // the dialog delivers its button's click through the main looper
        assertEquals(CodeRecoverAct.class.getName(),
                shadowOf(clock).getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadowOf(clock).getNextStartedActivity(); // the same start, from the plain list
        assertFalse(forgot.isShowing());

        // After the recovery offer, the right code still unlocks. The MainAct start is recorded
        // only after the same wait as in first setup.
        enter(clock, code);
        idle(4500);
        assertEquals(MainAct.class.getName(),
                shadowOf(clock).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void decoyCodeIsSetWithItsRulesAndOpensTheDecoyVault() {
        locked("0745");
        // CHANGE together with byFake puts the screen into decoy-code setup, which ends with a
        // result for its caller.
        ClockAct setup = startClock(new Intent().putExtra("CHANGE", true).putExtra("byFake", true));
        // 1010 is refused as reserved, and a decoy equal to the passcode is refused next.
        enter(setup, "1010");
        assertEquals(setup.getString(R.string.msgFakeCodeReserved), ShadowToast.getTextOfLatestToast());
        enter(setup, "0745");
        assertEquals(setup.getString(R.string.msgFakeSameAsPasscode), ShadowToast.getTextOfLatestToast());
        // The decoy code is entered twice, the second time to confirm it; this sets RESULT_OK,
        // "newCode" and both decoy preferences.
        enter(setup, "0115");
        enter(setup, "0115");
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertEquals("0115", shadowOf(setup).getResultIntent().getStringExtra("newCode"));
        assertTrue(prefs().getBoolean("fake_passcode_enable", false));
        assertEquals("0115", prefs().getString("fake_passcode", null));

        // The stored decoy is swapped for a notNow version, so the OK pressed at the live time
        // cannot open the decoy vault by accident.
        String decoy = notNow("0115");
        prefs().edit().putString("fake_passcode", decoy).apply();
        ClockAct clock = startClock(new Intent(Intent.ACTION_MAIN));
        clock.findViewById(R.id.ok_button).performClick();
        idle(1000);
        enter(clock, decoy);
        // The decoy code starts MainAct with "fromFake" at once, without the wait the real code
        // needed.
        Intent main = shadowOf(clock).getNextStartedActivity();
        assertEquals(MainAct.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("fromFake", false));
    }

    @Test
    public void changePasscodeAsksTheCurrentOneFirst() {
        locked("0745");
        prefs().edit().putString("fake_passcode", "0115").putBoolean("fake_passcode_enable", true).apply();
        // CHANGE without byFake first asks for the current passcode.
        ClockAct clock = startClock(new Intent().putExtra("CHANGE", true));
        assertEquals(clock.getString(R.string.msgSetPasscodeFirst), message(clock));
        enter(clock, "0125");
        assertEquals(clock.getString(R.string.msgWrongCurrentPasscode), ShadowToast.getTextOfLatestToast());
        enter(clock, "0745");
        assertEquals(clock.getString(R.string.msgEnterPasscode), message(clock));
        // A new passcode equal to the stored decoy code is refused.
        enter(clock, "0115");
        assertEquals(clock.getString(R.string.msgPasscodeSameAsFake), ShadowToast.getTextOfLatestToast());
        enter(clock, "0920");
        assertEquals(clock.getString(R.string.msgConfirmNewPasscode), message(clock));
        enter(clock, "0920");
        assertEquals("0920", prefs().getString("passcode", null));
        // A completed change sets "doShowDemoDialog" and finishes the screen.
        assertTrue(prefs().getBoolean("doShowDemoDialog", false));
        assertTrue(clock.isFinishing());

        // With "FromChangeWay" the current-passcode step is skipped, so the first code entered is
        // already the new one.
        ClockAct fromSettings = startClock(new Intent().putExtra("CHANGE", true).putExtra("FromChangeWay", true));
        enter(fromSettings, "1040");
        enter(fromSettings, "1040");
        assertEquals("1040", prefs().getString("passcode", null));
    }

    @Test
    public void thirdWrongCodeTakesAnIntruderSelfie() throws Exception {
        locked(notNow("0745"));
        // The selfie preference, the camera permission and one registered shadow camera give the
        // screen a camera to use.
        prefs().edit().putBoolean("isSelfie", true).apply();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ClockAct clock = startClock(new Intent(Intent.ACTION_MAIN));
        clock.findViewById(R.id.ok_button).performClick();
        idle(1000);
        // Three wrong codes in a row bring up the camera preview and an autofocus request.
        for (int i = 0; i < 3; i++) {
            enter(clock, "0125");
        }
        FrameLayout container = clock.findViewById(R.id.camera_container);
        assertTrue(container.getChildAt(0) instanceof CameraPreview);
        ShadowCamera camera = shadowOf(clock.camera);
        assertTrue(camera.hasRequestedAutoFocus());
        camera.invokeAutoFocusCallback(true, clock.camera); // the device focuses and shoots
        File dir = new File(clock.getFilesDir(), "selfieVault");
        // Saving is asynchronous, so the test polls for at most 100 x 50 ms, five seconds, until
        // the database holds a picture.
        for (int i = 0; i < 100 && SelfieDatabase.getInstance(clock).getAllPictures().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, SelfieDatabase.getInstance(clock).getAllPictures().size());
        assertEquals(1, dir.listFiles().length);
        // The capture also sets the "isNew" flag, alongside one row and one file in selfieVault.
        assertTrue(prefs().getBoolean("isNew", false));

        // the camera goes back when the screen goes
        Camera held = clock.camera;
        clock.onDestroy();
        assertTrue(shadowOf(held).isReleased());
    }
}
