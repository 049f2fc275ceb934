/*
 * Follows a fresh install from the launcher to the clock asking for a first passcode. With nothing
 * saved, the clock started through the ClockActivityMain alias starts IntroActivity and finishes.
 * Three Next taps on the intro end in an intent back to the alias with fromIntro set. The clock
 * then shows its four time digits, the day and the date, and a message asking for a passcode, with
 * the entry starting at "0000".
 */
package vault.timerlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Issue 2, the start: launcher alias -> intro -> clock asking for a new passcode. */
@RunWith(RobolectricTestRunner.class)
public class LockStartTest {

    @Test
    public void freshInstallGoesThroughIntroToTheClock() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("vault.timerlock", "vault.timerlock.ClockActivityMain");
        // setup() runs the whole lifecycle, during which the clock must decide to send a fresh
        // install to the intro.
        ActivityController<ClockAct> launch = Robolectric.buildActivity(ClockAct.class, launcher).setup();
        ClockAct first = launch.get();
        Intent toIntro = shadowOf(first).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), toIntro.getComponent().getClassName());
        assertTrue(first.isFinishing());
        launch.pause().stop().destroy(); // the finished clock goes, as on a device

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, toIntro).setup().get();
        // The intro's skip button is expected to show "Privacy policy" instead of a skip label.
        TextView privacy = intro.findViewById(com.chyrta.onboarder.OnboarderIds.skipButton);
        assertEquals(View.VISIBLE, privacy.getVisibility());
        assertEquals("Privacy policy", privacy.getText().toString());
        View next = intro.findViewById(com.chyrta.onboarder.OnboarderIds.nextButton);
        // The first two taps move between slides and start nothing; the third is Done.
        next.performClick();
        next.performClick();
        assertTrue(shadowOf(intro).getNextStartedActivity() == null);
        next.performClick(); // Done on the third slide
        Intent toClock = shadowOf(intro).getNextStartedActivity();
        assertEquals("vault.timerlock.ClockActivityMain", toClock.getComponent().getClassName());
        assertTrue(toClock.getBooleanExtra("fromIntro", false));
        assertTrue(intro.isFinishing());

        // startClock is used here because a plain setup() would wait for an idle looper, and the
        // clock's busy state loop never lets it idle.
        ClockAct clock = LockTestSupport.startClock(toClock);
        for (int id : new int[]{R.id.hour_tens, R.id.hour_ones, R.id.minute_tens, R.id.minute_ones}) {
            assertTrue(((ImageView) clock.findViewById(id)).getDrawable() != null);
        }
        // Both sides format with the JVM's default locale, so the expected text follows the locale
        // the test runs in.
        assertEquals(new SimpleDateFormat("EEEE").format(new Date()),
                ((TextView) clock.findViewById(R.id.day_name)).getText().toString());
        assertEquals(new SimpleDateFormat("MMM d").format(new Date()),
                ((TextView) clock.findViewById(R.id.date_text)).getText().toString());
        assertEquals(View.VISIBLE, clock.findViewById(R.id.message_panel).getVisibility());
        assertEquals(clock.getString(R.string.msgSetPasscode),
                ((TextView) clock.findViewById(R.id.message_text)).getText().toString());
        // The passcode entry starts at "0000", the zeroed dial.
        assertEquals("0000", clock.passcodeEntry);
    }
}
