/*
 * Exercises the settings screen row by row. Plain rows write a preference or start another
 * activity, and the clock disguise sheet swaps which launcher alias is enabled. Premium rows send
 * unpaid users to the purchase screen, the face-down sensor listener follows the activity
 * lifecycle, and the recovery form goes through a summary step before saving. Tests share default
 * SharedPreferences and the static PurchaseStatus.plusPurchased flag, which is reset to unpaid
 * around each test; tests that need premium set it to true before building the activity. Dialogs
 * are reached through Robolectric's latest-dialog tracking, so the helpers always act on whichever
 * dialog opened most recently.
 */
package vault.timerlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.access.PurchaseStatus;
import bellatro.lockapps.lockpattern.LockPatternActivity;

/** Issue 7: every settings row, the disguise picker and the recovery setup. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Default preferences of the test application, fetched per test so assertions read the same
     * store the activity writes.
     */
    private SharedPreferences prefs;

    @Before
    public void unpaid() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Unpaid is the baseline; the static flag would otherwise carry a purchase from one test
        // into the next.
        PurchaseStatus.plusPurchased.setValue(false);
    }

    @After
    public void reset() {
        PurchaseStatus.plusPurchased.setValue(false);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestAlert() {
        // The cast fails if the newest dialog is a plain Dialog such as the clock sheet, so this
        // is only called after an AlertDialog has opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pickItem(int position) {
        AlertDialog d = latestAlert();
        // Taps the list row at the given index, using the same value as its id and passing no row
        // view. It then idles so the dialog's follow-up work has run before preferences are read.
        d.getListView().performItemClick(null, position, position);
        idle();
    }

    @Test
    public void plainRowsSaveTheirSettingsAndOpenTheirScreens() {
        SettingsActivity act = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        act.findViewById(R.id.launchClockRow).performClick();
        // getNextStartedActivity pops the oldest started intent, so each check below consumes only
        // the launch made by the row just clicked.
        Intent change = shadowOf(act).getNextStartedActivity();
        assertEquals(new ComponentName("vault.timerlock", "vault.timerlock.ClockActivityMain"), change.getComponent());
        // Both extras must be set, so the clock is opened in change mode coming from settings.
        assertTrue(change.getBooleanExtra("CHANGE", false) && change.getBooleanExtra("FromChangeWay", false));

        act.findViewById(R.id.trespassersRow).performClick();
        assertEquals(TrespassersAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        act.findViewById(R.id.decoyRow).performClick();
        assertEquals(DecoyLockerAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

        // keep/delete originals: the switch is stored inverted
        assertTrue(((SwitchCompat) act.findViewById(R.id.switchCopy)).isChecked());
        // The first click stores doCopy true and sets the static FileUtils.scanning; the second
        // clears both, so in this sequence the preference and the scan flag move together.
        act.findViewById(R.id.copyRow).performClick();
        assertTrue(prefs.getBoolean("doCopy", false));
        assertTrue(FileUtils.scanning);
        act.findViewById(R.id.copyRow).performClick();
        assertFalse(prefs.getBoolean("doCopy", true));
        assertFalse(FileUtils.scanning);

        int secure = WindowManager.LayoutParams.FLAG_SECURE;
        // The window starts with FLAG_SECURE set; allowing screenshots must clear that bit on the
        // live window, not only save isSSAllowed.
        assertTrue((act.getWindow().getAttributes().flags & secure) != 0);
        act.findViewById(R.id.screenshotRow).performClick();
        assertTrue(prefs.getBoolean("isSSAllowed", false));
        assertEquals(0, act.getWindow().getAttributes().flags & secure);

        act.findViewById(R.id.soundRow).performClick();
        assertFalse(prefs.getBoolean("sound_flag", true));

        act.findViewById(R.id.intervalRow).performClick();
        // Index 4 of the interval list stores 20, so entries are not position-valued; in the
        // transition list below, index 2 stores 2.
        pickItem(4);
        assertEquals(20, prefs.getInt("interval", 0));

        act.findViewById(R.id.transitionRow).performClick();
        pickItem(2);
        assertEquals(2, prefs.getInt("trans", 0));

        TextView maxPrompt = act.findViewById(R.id.maxPassPromptText);
        // The prompt label starts from a default of 4 and is rebuilt from the chosen value: index
        // 9 stores 20 and the text follows.
        assertEquals("Offer recovery after 4 wrong tries", maxPrompt.getText().toString());
        act.findViewById(R.id.maxPromptRow).performClick();
        pickItem(9);
        assertEquals(20, prefs.getInt("MaxPassPrompt", 0));
        assertEquals("Offer recovery after 20 wrong tries", maxPrompt.getText().toString());

        act.findViewById(R.id.privacyRow).performClick();
        // The privacy row opens a dialog rather than starting an activity.
        assertTrue(latestAlert().isShowing());
    }

    @Test
    public void disguisePickerSwitchesTheLauncherAlias() {
        // Premium is set before the build so the sheet's clocks are selectable; the unpaid path is
        // covered by the gated test below.
        PurchaseStatus.plusPurchased.setValue(true);
        SettingsActivity act = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        act.findViewById(R.id.clockPickerRow).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The check mark starts on the default clock and moves to the tapped frame only, hiding
        // the old mark.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.defaultClockCheck).getVisibility());
        sheet.findViewById(R.id.newsClockFrame).performClick();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.newsClockCheck).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.defaultClockCheck).getVisibility());
        sheet.findViewById(R.id.sheetApplyButton).performClick();
        idle();

        PackageManager pm = act.getPackageManager();
        // Applying disables the old launcher alias and enables the chosen one. It then stores the
        // chosen alias name in cmpName and shows its label on the settings row.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(
                new ComponentName("vault.timerlock", "vault.timerlock.ClockActivityMain")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(
                new ComponentName("vault.timerlock", "vault.timerlock.ClockActivityNews")));
        assertEquals("vault.timerlock.ClockActivityNews", prefs.getString("cmpName", null));
        assertEquals("News", ((TextView) act.findViewById(R.id.lockTypeText)).getText().toString());

        Button ok = latestAlert().getButton(AlertDialog.BUTTON_POSITIVE);
        // After the switch an alert appears whose OK button counts down. It is disabled at first
        // and reads "OK (4)" after 300 ms, then it is enabled with plain text once another 4 s
        // pass.
        assertFalse(ok.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("OK (4)", ok.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(ok.isEnabled());
        assertEquals("OK", ok.getText().toString());

        // the same clock again changes nothing
        act.findViewById(R.id.clockPickerRow).performClick();
        // News is already the current clock, so applying it again only shows a toast and no alias
        // is toggled.
        ShadowDialog.getLatestDialog().findViewById(R.id.sheetApplyButton).performClick();
        assertEquals(act.getString(R.string.sameClockToast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void premiumRowsAreGatedUntilPurchased() {
        SettingsActivity act = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Unpaid, the face-down row shows an upgrade alert and neither flips the switch nor writes
        // faceDown; the alert's positive button opens the purchase screen.
        act.findViewById(R.id.faceDownRow).performClick();
        assertTrue(latestAlert().isShowing()); // the upgrade offer
        assertFalse(((SwitchCompat) act.findViewById(R.id.switchFaceDown)).isChecked());
        assertFalse(prefs.getBoolean("faceDown", false));
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PremiumPurchaseActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

        act.findViewById(R.id.clockPickerRow).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Tapping a premium clock while unpaid goes straight to the purchase screen, and so does
        // applying afterwards, so cmpName stays unset.
        sheet.findViewById(R.id.weatherClockFrame).performClick();
        assertEquals(PremiumPurchaseActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        sheet.findViewById(R.id.sheetApplyButton).performClick();
        assertEquals(PremiumPurchaseActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, prefs.getString("cmpName", null));

        // closing the sheet keeps the screen's own purchase observer (E3)
        sheet.dismiss();
        // After the dismiss, setting the flag must hide the overlay and the icon with no idle in
        // between. That shows the activity's own observer is still attached.
        idle();
        PurchaseStatus.plusPurchased.setValue(true);
        assertEquals(View.GONE, act.findViewById(R.id.premiumOverlay).getVisibility());
        assertEquals(View.GONE, act.findViewById(R.id.secondPremiumIcon).getVisibility());
    }

    @Test
    public void faceDownListensWhileVisibleWhenSwitchedOn() {
        // The accelerometer is added before the activity is built, so the face-down switch can
        // turn on instead of showing the missing-sensor toast.
        PurchaseStatus.plusPurchased.setValue(true);
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Activity.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity act = c.get();
        // sensorListener is read from the activity directly; with faceDown off, nothing is
        // registered even while the screen is resumed.
        assertFalse(shadowOf(sm).hasListener(act.sensorListener));
        act.findViewById(R.id.faceDownRow).performClick();
        assertTrue(prefs.getBoolean("faceDown", false));
        assertTrue(shadowOf(sm).hasListener(act.sensorListener));
        // Stopping must unregister the listener and resuming must register it again, so it is held
        // only while the screen is visible and the switch is on.
        c.pause().stop();
        assertFalse(shadowOf(sm).hasListener(act.sensorListener));
        c.restart().start().resume();
        assertTrue(shadowOf(sm).hasListener(act.sensorListener));
        act.findViewById(R.id.faceDownRow).performClick();
        // Turning the switch off unregisters at once, without waiting for a lifecycle change.
        assertFalse(prefs.getBoolean("faceDown", true));
        assertFalse(shadowOf(sm).hasListener(act.sensorListener));
    }

    @Test
    public void recoverySetupValidatesSummarisesAndSaves() {
        // A stored recovery address is shown on the settings row and prefills the form.
        prefs.edit().putString("regEmail", "old@example.com").apply();
        SettingsActivity act = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView emailText = act.findViewById(R.id.emailText);
        assertEquals("old@example.com", emailText.getText().toString());

        act.findViewById(R.id.recoveryRow).performClick();
        AlertDialog form = latestAlert();
        EditText email = form.findViewById(R.id.emailInput);
        assertEquals("old@example.com", email.getText().toString());

        // pattern: LockPatternActivity creates it; the saved pattern keeps the e-mail line (E4)
        form.findViewById(R.id.changePatternButton).performClick();
        Intent pattern = shadowOf(act).getNextStartedActivity();
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, pattern.getAction());
        // A RESULT_OK from the pattern screen is what sets isPatternSet, and the e-mail line on
        // the settings row stays visible afterwards.
        shadowOf(act).receiveResult(pattern, Activity.RESULT_OK, new Intent());
        assertTrue(prefs.getBoolean("isPatternSet", false));
        assertEquals(View.VISIBLE, emailText.getVisibility());

        email.setText("not-an-address");
        // An invalid address keeps the form open and shows a toast instead of letting the dialog
        // dismiss.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(act.getString(R.string.invalidEmailToast), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());

        email.setText("me@example.com");
        ((EditText) form.findViewById(R.id.questionInput)).setText("First pet?");
        ((EditText) form.findViewById(R.id.answerInput)).setText("Rex");
        // A valid form leads to a summary dialog, not a save; nothing reaches preferences until
        // the summary is confirmed.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog summary = latestAlert();
        assertEquals("me@example.com", ((TextView) summary.findViewById(R.id.summaryEmailText)).getText().toString());
        assertEquals("Rex", ((TextView) summary.findViewById(R.id.summaryAnswerText)).getText().toString());

        // Edit (skip) reopens the form with what was typed (E6)
        summary.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        form = latestAlert();
        // The neutral button reopens the form with the typed values, and the stored address is
        // still the earlier one.
        assertEquals("me@example.com", ((EditText) form.findViewById(R.id.emailInput)).getText().toString());
        assertEquals("First pet?", ((EditText) form.findViewById(R.id.questionInput)).getText().toString());
        assertEquals("Rex", ((EditText) form.findViewById(R.id.answerInput)).getText().toString());
        assertEquals("old@example.com", prefs.getString("regEmail", null));

        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Positive on the form opens the summary again; positive on the summary saves all three
        // fields and refreshes the settings row.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("me@example.com", prefs.getString("regEmail", null));
        assertEquals("First pet?", prefs.getString("question", null));
        assertEquals("Rex", prefs.getString("answer", null));
        assertEquals("me@example.com", emailText.getText().toString());

    }
}
