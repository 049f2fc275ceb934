/*
 * Drives the premium purchase screen in two states: with no purchase available, where Buy and
 * Restore only show toasts and leave Plus unpaid, and with a purchase token injected through
 * BillingClient.setTestPurchaseToken, where Restore marks Plus as bought. The static
 * PurchaseStatus.plusPurchased flag and the token hook are shared by every test in the process, so
 * both are reset around each test. The last test keeps a SettingsActivity open across the restore.
 * That shows its premium rows reacting to the flag change without the screen being rebuilt.
 */
package vault.timerlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import org.robolectric.RuntimeEnvironment;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.access.PurchaseStatus;

/** Issue 7: the premium screen against the unpaid billing stand-in, and a test-granted purchase. */
@RunWith(RobolectricTestRunner.class)
public class PremiumPurchaseTest {

    @Before
    public void unpaid() {
        // The flag is static and outlives a single test, so each test starts unpaid whatever ran
        // before it.
        PurchaseStatus.plusPurchased.setValue(false);
    }

    @After
    public void clearHook() {
        // Clearing the token puts BillingClient back to finding no purchase; without this a later
        // test in the same process would restore a purchase it never granted.
        BillingClient.setTestPurchaseToken(null);
        PurchaseStatus.plusPurchased.setValue(false);
    }

    @Test
    public void unpaidScreenBuysNothingAndRestoresNothing() {
        PremiumPurchaseActivity act = Robolectric.buildActivity(PremiumPurchaseActivity.class).setup().get();
        TextView buy = act.findViewById(R.id.buyPremiumButton);
        assertEquals("Buy", buy.getText().toString());

        buy.performClick();
        // The outcome of the click is only checked after the main looper is drained, so any work
        // the click posts there has run before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(act.getString(R.string.billing_error), ShadowToast.getTextOfLatestToast());
        // A failed purchase leaves the screen open.
        assertFalse(act.isFinishing());

        act.findViewById(R.id.restorePurchaseText).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(act.getString(R.string.no_purchase_found), ShadowToast.getTextOfLatestToast());
        // A failed restore must write neither the persisted hasPlusPurchased preference nor the
        // in-memory flag. Both are checked because the granted path below sets both.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(act).getBoolean("hasPlusPurchased", false));
        assertFalse(PurchaseStatus.plusPurchased.getValue());

        act.findViewById(R.id.premiumCloseButton).performClick();
        assertTrue(act.isFinishing());
    }

    @Test
    public void cachedPriceIsShownOnTheBuyButton() {
        // The price is seeded into default preferences before the activity is built, and the
        // button label is made from it at creation: "$2.99" gives "Buy $2.99".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("plusPrice", "$2.99").apply();
        PremiumPurchaseActivity act = Robolectric.buildActivity(PremiumPurchaseActivity.class).setup().get();
        assertEquals("Buy $2.99", ((TextView) act.findViewById(R.id.buyPremiumButton)).getText().toString());
    }

    @Test
    public void testGrantedPurchaseUnlocksTheFaceDownRow() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Settings is built first and kept alive, so the overlay checks further down show it
        // reacting to the flag change rather than reading the flag once at creation.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.premiumOverlay).getVisibility());

        // The token is set before the purchase screen is built, so its restore finds a purchase.
        BillingClient.setTestPurchaseToken("granted-by-test");
        PremiumPurchaseActivity act = Robolectric.buildActivity(PremiumPurchaseActivity.class).setup().get();
        act.findViewById(R.id.restorePurchaseText).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(act.getString(R.string.purchase_restored), ShadowToast.getTextOfLatestToast());
        // A successful restore finishes the purchase screen, unlike the failed restore in the test
        // above.
        assertTrue(act.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(act).getBoolean("hasPlusPurchased", false));
        assertTrue(PurchaseStatus.plusPurchased.getValue());

        assertEquals(View.GONE, settings.findViewById(R.id.premiumOverlay).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.firstPremiumIcon).getVisibility());
        // the premium switch now goes past the upgrade offer (to the sensor check)
        settings.findViewById(R.id.faceDownRow).performClick();
        // No accelerometer is registered in this test, so the face-down row stops at the
        // missing-sensor toast and the switch stays off; reaching that toast at all shows the
        // upgrade offer was skipped.
        assertEquals(settings.getString(R.string.faceDownNeedsSensorToast), ShadowToast.getTextOfLatestToast());
        assertFalse(((SwitchCompat) settings.findViewById(R.id.switchFaceDown)).isChecked());
    }
}
