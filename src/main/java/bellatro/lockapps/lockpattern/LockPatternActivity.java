/*
 * Drives one pattern screen. PatternView turns touches into dot indices and, when the finger
 * lifts, passes a copy to onPatternDrawn. That method hashes the dots and either compares the hash
 * with the stored one or steps through the two-drawing create flow kept in firstPattern. The
 * private preferences file lockpattern, under the key pattern, is the only state shared between a
 * create run and a verify run. onCreate must set patternView.activity before any touch, because
 * ACTION_UP calls it directly.
 */
package bellatro.lockapps.lockpattern;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import vault.timerlock.R;

/**
 * The backup pattern: a 3x3 grid of dots. ACTION_CREATE_PATTERN asks for a pattern of at least
 * four dots, twice, stores it (as a SHA-1 of the dot sequence) and returns RESULT_OK.
 * ACTION_VERIFY_PATTERN returns RESULT_OK once the drawn pattern matches the stored one.
 * Extras: "colorCode" (colour of the drawn dots and path), "isStealthMode" (no path is drawn).
 * Back returns RESULT_CANCELED.
 */
public class LockPatternActivity extends AppCompatActivity {
    public static final String ACTION_CREATE_PATTERN = "bellatro.lockapps.lockpattern.create_pattern";
    public static final String ACTION_VERIFY_PATTERN = "bellatro.lockapps.lockpattern.verify_pattern";

    static final String PREFS = "lockpattern";
    static final String KEY_PATTERN = "pattern";
    /**
     * Checked only when creating; verification compares hashes whatever the length.
     */
    static final int MIN_DOTS = 4;

    private TextView messageView;
    private PatternView patternView;
    private boolean creating;
    /**
     * The hash of the first accepted drawing while creating. Null means the next valid drawing
     * counts as the first.
     */
    private String firstPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pattern);
        messageView = findViewById(R.id.pattern_message);
        patternView = findViewById(R.id.pattern_view);
        patternView.color = getIntent().getIntExtra("colorCode", Color.WHITE);
        patternView.stealth = getIntent().getBooleanExtra("isStealthMode", false);
        patternView.activity = this;
        // Any action other than create, including none, runs as verify.
        creating = ACTION_CREATE_PATTERN.equals(getIntent().getAction());
        messageView.setText(creating ? R.string.pattern_draw_new : R.string.pattern_draw_to_verify);
    }

    void onPatternDrawn(List<Integer> cells) {
        String pattern = encode(cells);
        // The grid is cleared before the decision, so it is empty for the next attempt whether or
        // not this one passes.
        patternView.clear();
        if (!creating) {
            // With no stored pattern getString gives null and equals is false, so verification
            // cannot pass until a pattern has been created.
            if (pattern.equals(getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_PATTERN, null))) {
                setResult(RESULT_OK);
                finish();
            } else {
                messageView.setText(R.string.pattern_wrong);
            }
        } else if (cells.size() < MIN_DOTS) {
            // A short drawing is refused before it can reach firstPattern, so a pending first
            // drawing survives it.
            messageView.setText(R.string.pattern_too_short);
        } else if (firstPattern == null) {
            firstPattern = pattern;
            messageView.setText(R.string.pattern_confirm);
        } else if (firstPattern.equals(pattern)) {
            // apply writes in the background; the result is set before finish.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_PATTERN, pattern).apply();
            setResult(RESULT_OK);
            finish();
        } else {
            // A confirmation that differs sends the flow back to asking for a first drawing.
            firstPattern = null;
            messageView.setText(R.string.pattern_mismatch);
        }
    }

    /**
     * The SHA-1, in hex, of the dot numbers 0-8 in drawing order.
     */
    static String encode(List<Integer> cells) {
        StringBuilder sequence = new StringBuilder();
        for (int cell : cells) {
            // Each dot adds one digit with no separator: dots 0, 1, 2 and 5 become "0125". Since
            // dots run from 0 to 8, each string stands for exactly one sequence.
            sequence.append(cell);
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(sequence.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps the leading zero, so each of the 20 digest bytes gives two
                // characters, 40 in all.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is a required algorithm on the Java platform, so the checked exception is only
            // wrapped.
            throw new RuntimeException(e);
        }
    }

    /**
     * The grid: dot i sits in row i / 3, column i % 3, at the centre of its third of the view. A
     * touch within a third of a cell from a dot's centre picks it; each dot counts once.
     */
    public static class PatternView extends View {
        final List<Integer> cells = new ArrayList<>();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        LockPatternActivity activity;
        int color = Color.WHITE;
        boolean stealth;

        public PatternView(Context context, android.util.AttributeSet attrs) {
            super(context, attrs);
        }

        float centerX(int cell) {
            // On a 300-pixel-wide view, dot 5 lies in column 2, at (2 + 0.5) * 100 = 250.
            return (cell % 3 + 0.5f) * getWidth() / 3f;
        }

        float centerY(int cell) {
            return (cell / 3 + 0.5f) * getHeight() / 3f;
        }

        private void pick(float x, float y) {
            // The radius is a ninth of the shorter side, a third of a cell: on 300x300 it is 33.3
            // around centres 100 apart, so the catch areas do not overlap.
            float radius = Math.min(getWidth(), getHeight()) / 9f;
            for (int cell = 0; cell < 9; cell++) {
                // Only dots under a reported touch point join; a dot crossed between two move
                // events is not added.
                if (!cells.contains(cell) && Math.hypot(x - centerX(cell), y - centerY(cell)) < radius) {
                    cells.add(cell);
                }
            }
        }

        void clear() {
            cells.clear();
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float fingerX = event.getX();
            float fingerY = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A new touch starts a fresh drawing.
                    cells.clear();
                    pick(fingerX, fingerY);
                    break;
                case MotionEvent.ACTION_MOVE:
                    pick(fingerX, fingerY);
                    break;
                case MotionEvent.ACTION_UP:
                    pick(fingerX, fingerY);
                    // A lift that picked no dot is ignored. The list is copied because
                    // onPatternDrawn calls clear on this view.
                    if (!cells.isEmpty()) {
                        activity.onPatternDrawn(new ArrayList<>(cells));
                    }
                    break;
                // ACTION_CANCEL and pointer events drop the drawing without a callback.
                default:
                    cells.clear();
                    break;
            }
            invalidate();
            // Returning true keeps the rest of the gesture's events coming to this view.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The dot radius is a thirtieth of the shorter side (10 on 300x300), and lines are
            // half that width.
            float radius = Math.min(getWidth(), getHeight()) / 30f;
            paint.setStyle(Paint.Style.FILL);
            for (int cell = 0; cell < 9; cell++) {
                // In stealth mode picked dots stay gray as well.
                paint.setColor(!stealth && cells.contains(cell) ? color : Color.GRAY);
                canvas.drawCircle(centerX(cell), centerY(cell), radius, paint);
            }
            if (stealth || cells.isEmpty()) {
                return;
            }
            paint.setColor(color);
            paint.setStrokeWidth(radius / 2);
            // Lines join consecutive dots in drawing order, so n dots give n - 1 segments.
            for (int i = 1; i < cells.size(); i++) {
                canvas.drawLine(centerX(cells.get(i - 1)), centerY(cells.get(i - 1)),
                        centerX(cells.get(i)), centerY(cells.get(i)), paint);
            }
        }
    }
}
