/*
 * On show, disables the dialog's positive button and starts a 4-second countdown, ticking every
 * 100 ms, that re-enables it; the label is read first so the timer can restore it.
 */
package vault.timerlock;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

class CountdownOnShowListener implements DialogInterface.OnShowListener {

    final SettingsActivity owner;

    CountdownOnShowListener(SettingsActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onShow(final DialogInterface dialog) {
        final Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        button.setEnabled(false);
        final CharSequence text = button.getText();
        new ButtonCountdownTimer(this, 4000, 100, button, text, dialog).start();
    }
}
