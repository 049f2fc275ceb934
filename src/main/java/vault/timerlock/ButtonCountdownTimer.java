/*
 * Shows a live seconds countdown on a dialog button and, when time runs out, restores the button's
 * original label and enables it, but only if the dialog is still showing.
 */
package vault.timerlock;

import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

class ButtonCountdownTimer extends CountDownTimer {

    final CountdownOnShowListener owner;
    private final Button button;
    private final CharSequence text;
    private final DialogInterface dialog;

    ButtonCountdownTimer(CountdownOnShowListener owner, long millisInFuture, long countDownInterval, Button button, CharSequence text, DialogInterface dialog) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
        this.button = button;
        this.text = text;
        this.dialog = dialog;
    }

    @Override
    public void onFinish() {
        if (((AlertDialog) dialog).isShowing()) {
            button.setText(text);
            button.setEnabled(true);
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Seconds are rounded up by adding one to the truncated value: 3950 ms gives 3 + 1, shown
        // as "(4)", and 50 ms gives "(1)".
        button.setText(String.format(Locale.getDefault(), "%s (%d)", text, TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1));
    }
}
