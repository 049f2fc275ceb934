/*
 * Tests the recovery screen's three ways back to the change-passcode screen: a security answer, a
 * code sent through a recovery server, and the backup pattern. Each way ends in
 * assertOpensChangePasscode, which expects the next started activity to be the ClockActivityMain
 * alias with both CHANGE and FromSecurityWay set to true. State is seeded into the default
 * SharedPreferences before each CodeRecoverAct is built. The mailed-code test answers through a
 * MockWebServer and polls the main looper until the reply appears. The pattern test drives the
 * three-by-three grid with touch sequences built by draw.
 */
package vault.timerlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vault.timerlock.LockTestSupport.prefs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import bellatro.lockapps.lockpattern.LockPatternActivity;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Issue 3, jobs 7 and 8: recovery of the passcode and the backup pattern. */
@RunWith(RobolectricTestRunner.class)
public class LockRecoverTest {

    private static void assertOpensChangePasscode(Activity screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        // The class name is compared as a string because the target is the ClockActivityMain
        // alias, not a class in the code.
        assertEquals("vault.timerlock.ClockActivityMain", next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("CHANGE", false));
        assertTrue(next.getBooleanExtra("FromSecurityWay", false));
    }

    @Test
    public void answerIgnoresSpacesAndCase() {
        // A saved question and answer make the recovery screen show its answer panel.
        prefs().edit().putString("question", "Pet?").putString("answer", "Blue Sky").apply();
        CodeRecoverAct recover = Robolectric.buildActivity(CodeRecoverAct.class).setup().get();
        assertEquals(View.VISIBLE, recover.findViewById(R.id.answerPanel).getVisibility());
        EditText answer = recover.findViewById(R.id.answerInput);
        // "blue" is only part of "Blue Sky", so it must give the wrong_answer toast and no
        // navigation.
        answer.setText("blue");
        recover.findViewById(R.id.submitButton).performClick();
        assertEquals(recover.getString(R.string.wrong_answer), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(recover).getNextStartedActivity());
        // With spaces removed and case ignored, " BLUESKY " and "Blue Sky" both become "bluesky",
        // so this answer matches.
        answer.setText(" BLUESKY ");
        recover.findViewById(R.id.submitButton).performClick();
        assertOpensChangePasscode(recover);
    }

    @Test
    public void mailedCodeUnlocksAndLocksTheResendForTenMinutes() throws Exception {
        MockWebServer server = new MockWebServer();
        // One 200 reply is queued; its body "Code sent" is the text the screen is expected to
        // show.
        server.enqueue(new MockResponse().setResponseCode(200).setBody("Code sent"));
        server.start();
        // The screen sends to the server URL stored in preferences, here the mock server's
        // /recovery path.
        prefs().edit().putString("regEmail", "me@example.com")
                .putString("recoveryServerUrl", server.url("/recovery").toString()).apply();
        CodeRecoverAct recover = Robolectric.buildActivity(CodeRecoverAct.class).setup().get();
        assertEquals(View.VISIBLE, recover.findViewById(R.id.codePanel).getVisibility());
        recover.findViewById(R.id.sendCodeButton).performClick();
        // takeRequest blocks until the request sent after the click arrives at the server.
        RecordedRequest request = server.takeRequest();
        String form = request.getBody().readUtf8();
        // The body is form-encoded, so the '@' in the address is sent as %40.
        assertTrue(form.contains("address=me%40example.com"));
        // the answer is shown through the main thread once the code is saved
        TextView message = recover.findViewById(R.id.messageText);
        // Polls at most 100 times, 50 ms apart (about 5 s), running the main looper after each
        // sleep, until the message text is no longer empty.
        for (int i = 0; i < 100 && message.getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The generated code is saved in preferences; -1 as the default makes a missing value fail
        // the next check.
        int code = prefs().getInt("code", -1);
        // The code sent in the form must be the same number that was stored.
        assertTrue(form.contains("code=" + code));
        assertEquals("Code sent", message.getText().toString());
        assertFalse(recover.findViewById(R.id.sendCodeButton).isEnabled());
        // The server is shut down before the submit checks, which make no request.
        server.shutdown();

        EditText input = recover.findViewById(R.id.codeInput);
        // code + 1 can never equal the stored code, so this must give the wrong_code toast.
        input.setText(String.valueOf(code + 1));
        recover.findViewById(R.id.submitButton).performClick();
        assertEquals(recover.getString(R.string.wrong_code), ShadowToast.getTextOfLatestToast());
        input.setText(String.valueOf(code));
        recover.findViewById(R.id.submitButton).performClick();
        assertOpensChangePasscode(recover);
    }

    @Test
    public void codeExpiresAfterTwoDaysAndResendWaitsTenMinutes() {
        long now = System.currentTimeMillis();
        // lastCodeTime three days back is past the two-day life, so setting up the screen must
        // reset the stored code to -1.
        prefs().edit().putString("regEmail", "me@example.com").putInt("code", 123)
                .putLong("lastCodeTime", now - 3L * 24 * 60 * 60 * 1000).apply();
        Robolectric.buildActivity(CodeRecoverAct.class).setup();
        // The default 0 differs from -1, so this passes only if the screen wrote -1.
        assertEquals(-1, prefs().getInt("code", 0));

        // One minute back is within both the two-day life and the ten-minute resend wait, so the
        // code stays 123 and the send button is disabled.
        prefs().edit().putInt("code", 123).putLong("lastCodeTime", now - 60 * 1000).apply();
        CodeRecoverAct recent = Robolectric.buildActivity(CodeRecoverAct.class).setup().get();
        assertEquals(123, prefs().getInt("code", 0));
        assertFalse(recent.findViewById(R.id.sendCodeButton).isEnabled());
    }

    /**
     * Cells are numbered 0 to 8 row by row: column is cell % 3 and row is cell / 3, and each touch
     * lands at the cell's centre, (n + 0.5) thirds of the grid's size. For cell 5 that is column 2
     * and row 1, so x = 2.5/3 of the width and y = 1.5/3 of the height.
     */
    private static void draw(LockPatternActivity screen, int... cells) {
        View grid = screen.findViewById(R.id.pattern_view);
        for (int i = 0; i < cells.length; i++) {
            // The first cell gets DOWN, the last UP and those between MOVE; a single cell would
            // send DOWN only.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == cells.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // The grid must already be laid out, which setup() does; a zero size would put every
            // touch at the corner.
            float x = (cells[i] % 3 + 0.5f) * grid.getWidth() / 3f;
            float y = (cells[i] / 3 + 0.5f) * grid.getHeight() / 3f;
            long now = SystemClock.uptimeMillis();
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            grid.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private static String message(LockPatternActivity screen) {
        return ((TextView) screen.findViewById(R.id.pattern_message)).getText().toString();
    }

    @Test
    public void backupPatternIsCreatedTwiceThenVerified() {
        // The create action with an explicit component starts the pattern screen in creation mode.
        Intent create = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null,
                org.robolectric.RuntimeEnvironment.getApplication(), LockPatternActivity.class);
        LockPatternActivity creating = Robolectric.buildActivity(LockPatternActivity.class, create).setup().get();
        // Three cells are too few. The four cells 0, 1, 2, 5 are then taken as the first draw, and
        // the screen asks for confirmation.
        draw(creating, 0, 1, 2);
        assertEquals(creating.getString(R.string.pattern_too_short), message(creating));
        draw(creating, 0, 1, 2, 5);
        assertEquals(creating.getString(R.string.pattern_confirm), message(creating));
        // A confirmation that differs in its last cell is a mismatch. The test then draws 0, 4, 8,
        // 5 twice, as a new pattern and its confirmation, which finishes with RESULT_OK.
        draw(creating, 0, 1, 2, 4);
        assertEquals(creating.getString(R.string.pattern_mismatch), message(creating));
        draw(creating, 0, 4, 8, 5);
        draw(creating, 0, 4, 8, 5);
        assertEquals(Activity.RESULT_OK, shadowOf(creating).getResultCode());
        assertTrue(creating.isFinishing());

        // the recovery screen asks for it when only a pattern is set up
        prefs().edit().putBoolean("isPatternSet", true).apply();
        CodeRecoverAct recover = Robolectric.buildActivity(CodeRecoverAct.class).setup().get();
        Intent verify = shadowOf(recover).getNextStartedActivityForResult().intent;
        assertEquals(LockPatternActivity.ACTION_VERIFY_PATTERN, verify.getAction());
        // The verify intent captured from the recovery screen is used to build the verifying
        // screen.
        LockPatternActivity verifying = Robolectric.buildActivity(LockPatternActivity.class, verify).setup().get();
        // A pattern other than the saved 0, 4, 8, 5 shows pattern_wrong and keeps the screen open.
        draw(verifying, 0, 4, 8, 7);
        assertEquals(verifying.getString(R.string.pattern_wrong), message(verifying));
        assertFalse(verifying.isFinishing());
        draw(verifying, 0, 4, 8, 5);
        assertEquals(Activity.RESULT_OK, shadowOf(verifying).getResultCode());
        // Robolectric does not pass results between separately built activities, so the verifier's
        // RESULT_OK is handed to the recovery screen by hand.
        shadowOf(recover).receiveResult(verify, Activity.RESULT_OK, null);
        assertOpensChangePasscode(recover);
    }
}
