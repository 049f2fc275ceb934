/*
 * Checks the decoy vault screen against the default shared preferences and the static
 * PurchaseStatus plus flag. Each test sets that flag to unpaid before it runs and again after,
 * because static state is not reset with the activity. Enabling the decoy without the purchase
 * opens the premium purchase screen and stores nothing. Once the flag turns true, the same button
 * stores the setting and shows the code. Changing the code goes through the clock screen for a
 * result, and opening the decoy vault starts MainAct with decoy extras.
 */
package vault.timerlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import app.access.PurchaseStatus;

/** Issue 7: the decoy vault screen. */
@RunWith(RobolectricTestRunner.class)
public class DecoyLockerTest {

    private SharedPreferences prefs;

    @Before
    public void unpaid() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        PurchaseStatus.plusPurchased.setValue(false);
    }

    @After
    public void reset() {
        PurchaseStatus.plusPurchased.setValue(false);
    }

    @Test
    public void enablingNeedsPremium() {
        DecoyLockerAct act = Robolectric.buildActivity(DecoyLockerAct.class).setup().get();
        act.findViewById(R.id.enableDecoyButton).performClick();
        assertEquals(PremiumPurchaseActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        // Nothing was stored by the refused click: the enable flag still reads false.
        assertEquals(false, prefs.getBoolean("fake_passcode_enable", false));
        assertEquals(View.GONE, act.findViewById(R.id.decoyCodeText).getVisibility());

        // The flag changes while the activity is running, and the promo view hides without the
        // activity being rebuilt, so the screen follows the flag's changes.
        PurchaseStatus.plusPurchased.setValue(true);
        assertEquals(View.GONE, act.findViewById(R.id.promoView).getVisibility());
        act.findViewById(R.id.enableDecoyButton).performClick();
        assertTrue(prefs.getBoolean("fake_passcode_enable", false));
        TextView code = act.findViewById(R.id.decoyCodeText);
        assertEquals(View.VISIBLE, code.getVisibility());
        // No decoy code was stored in this test, so 0030 comes from the screen itself.
        assertEquals("Decoy code: 0030.", code.getText().toString());
        assertEquals(View.VISIBLE, act.findViewById(R.id.revealView).getVisibility());
    }

    @Test
    public void changeAndOpenTheDecoyVault() {
        // The values are applied before the activity is built, so its setup reads the stored code
        // 4321.
        prefs.edit().putBoolean("fake_passcode_enable", true).putString("fake_passcode", "4321").apply();
        DecoyLockerAct act = Robolectric.buildActivity(DecoyLockerAct.class).setup().get();
        TextView code = act.findViewById(R.id.decoyCodeText);
        assertEquals("Decoy code: 4321.", code.getText().toString());

        act.findViewById(R.id.changeCodeButton).performClick();
        // The request goes to the clock screen with CHANGE and byFake set. LockClockTest shows
        // that ClockAct started with these extras sets a decoy code and returns it as "newCode".
        ShadowActivity.IntentForResult change = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(784, change.requestCode);
        assertEquals("vault.timerlock.ClockActivityMain", change.intent.getComponent().getClassName());
        assertTrue(change.intent.getBooleanExtra("CHANGE", false) && change.intent.getBooleanExtra("byFake", false));
        // A RESULT_OK carrying "newCode" updates the text in place; the activity is not restarted.
        shadowOf(act).receiveResult(change.intent, Activity.RESULT_OK, new Intent().putExtra("newCode", "5678"));
        assertEquals("Decoy code: 5678.", code.getText().toString());

        act.findViewById(R.id.openFakeButton).performClick();
        Intent open = shadowOf(act).getNextStartedActivity();
        assertEquals(MainAct.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromFake", false) && open.getBooleanExtra("fromView", false)
                && open.getBooleanExtra("fromDecoyOpen", false));
        // Opening the decoy vault also leaves an FVault directory under the app's files directory.
        assertTrue(new File(act.getFilesDir(), "FVault").isDirectory());
    }
}
