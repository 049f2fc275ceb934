/*
 * Runs the settings screen for the lock: each row either flips a switch, whose change listener
 * writes a SharedPreferences key, or opens a picker dialog that stores the choice and updates the
 * row's summary text. Saved values are applied to the switches before their listeners are
 * attached, so restoring state writes nothing back. An observed purchase flag sets premiumEnabled
 * and hides the premium icons; fingerprint, face-down and clock selection send non-premium users
 * to the purchase screen. The clock picker swaps which lock component is enabled, and the recovery
 * flow collects an email, a security question and answer and a pattern across chained dialogs that
 * share the email, question and answer fields. Face-down detection registers an accelerometer
 * listener between onStart and onStop while its preference is on.
 */
package vault.timerlock;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.card.MaterialCardView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.access.PurchaseStatus;

import com.precacheAds.AdManager;

import com.google.android.gms.common.AccountPicker;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Collections;
import java.util.List;

import bellatro.lockapps.lockpattern.LockPatternActivity;

public class SettingsActivity extends BasePermissionActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell a
     * returning pattern screen from the account chooser.
     */
    private static final int PATTERN_REQUEST = 114,
            EMAIL_REQUEST = 78;
    /**
     * DO_COPY is stored as the inverse of switchCopy, so a checked switch writes false; sounds and
     * MAX_PASS_PROMPT are preference keys, not values.
     */
    private static final String DO_COPY = "doCopy",
            sounds = "sound_flag",
            MAX_PASS_PROMPT = "MaxPassPrompt";
    /**
     * Component name used for the lock screen when no "cmpName" preference has been stored yet.
     */
    private static final String DEFAULT_CLOCK = "vault.timerlock.ClockActivityMain";
    /**
     * Guards showBanner so the banner loads once, although the layout listener that calls it fires
     * on every layout pass.
     */
    private boolean adsShown;
    public boolean hasSensor,
            wasInactive;
    boolean homeRedirected;
    /**
     * premiumEnabled mirrors the observed purchase flag and gates the fingerprint and face-down
     * switches; emailPicked becomes true only when the account chooser returns a name and is
     * cleared whenever the recovery row is clicked.
     */
    boolean faceDownEnabled, premiumEnabled, emailPicked, recoveryFilled;
    /**
     * First accelerometer found in onCreate, or null when there is none or the lookup failed.
     */
    public Sensor sensor;
    public SensorManager sensorManager;
    SharedPreferences prefs;
    /**
     * Class name of the enabled lock component; confirmClockChange disables this one before
     * enabling the new choice and then replaces it.
     */
    String currentActivityName;
    TextView emailText,
            lockTypeText,
            intervalText,
            transitionText,
            maxPassPromptText;
    Button positiveButton;
    /**
     * View of the most recently built recovery dialog, kept so onActivityResult can refresh its
     * pattern card after the pattern screen returns.
     */
    View dialogView;
    SwitchCompat switchCopy,
            switchSsAllowed,
            switchFingerprint,
            switchSound,
            switchFaceDown;
    AlertDialog recoveryDialog;
    ImageView firstIcon,
            secondIcon,
            thirdIcon,
            fourthIcon,
            fifthIcon;
    EditText emailInput,
            questionInput,
            answerInput;
    String email;
    /**
     * Scratch copies of the recovery question and answer shared by the answer watcher,
     * onRecoverySubmit, onRecoverySkipped and saveRecoveryInfo; several of these overwrite them,
     * so their value depends on which ran last.
     */
    String question = "",
            answer = "";
    FingerprintManager fingerprintManager;
    KeyguardManager keyguardManager;

    LinearLayout bannerContainer;
    /**
     * Observer added by the clock picker sheet, held in a field so onSheetDismissed can remove it.
     */
    Observer<Boolean> sheetPremiumObserver;


    public SettingsActivity() {
        adsShown = false;
    }

    /**
     * Maps the stored component name to the row label; two distinct components share the "Calc"
     * label, and any unrecognised name falls back to the default clock label.
     */
    private String getCurrentLockLabel() {
        switch (currentActivityName) {
            case "vault.timerlock.ClockActivity2":
            case "vault.timerlock.ClockActivity3":
                return "Calc";
            case "vault.timerlock.ClockActivityNews":
                return getString(StringRes.clockNewsLabel);
            case "vault.timerlock.ClockActivityWeather":
                return getString(StringRes.clockWeatherLabel);
            case "vault.timerlock.ClockActivityAudio":
                return getString(StringRes.clockAudioLabel);
            default:
                return getString(StringRes.defaultClockLabel);
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        if (request == PATTERN_REQUEST) {
            int msgRes;
            if (result == Activity.RESULT_OK) {
                // The flag is written only on success; a cancelled or failed attempt leaves any
                // earlier pattern flag untouched.
                prefs.edit().putBoolean("isPatternSet", true).apply();
                // Once a pattern is stored the email placeholder no longer applies, matching the
                // rule in onCreate. A registered email stays shown.
                if (prefs.getString("regEmail", "").isEmpty())
                    emailText.setVisibility(View.GONE);
                msgRes = StringRes.patternSavedToast;
            } else {
                msgRes = StringRes.patternFailedToast;
            }
            Toast.makeText(this, msgRes, Toast.LENGTH_LONG).show();

            // dialogView belongs to the recovery dialog, which is not dismissed when the pattern
            // screen opens; it is null if recovery was never opened.
            View v = this.dialogView;
            if (v != null) {
                MaterialCardView patternCard = v.findViewById(ViewIds.patternCard);
                // The card colour follows the stored flag rather than this result, so with an
                // older pattern saved, a cancelled attempt shows the failure toast but keeps a
                // white card.
                if (prefs.getBoolean("isPatternSet", false)) {
                    AppCompatButton changePatternButton = v.findViewById(ViewIds.changePatternButton);
                    if (changePatternButton != null)
                        changePatternButton.setText(StringRes.changePatternLabel);
                    if (patternCard != null)
                        patternCard.setStrokeColor(Color.WHITE);
                } else if (patternCard != null) {
                    patternCard.setStrokeColor(Color.RED);
                }
            }
        } else if (request == EMAIL_REQUEST && result == Activity.RESULT_OK) {
            email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            emailPicked = true;
            emailInput.setText(email);
            emailInput.setSelection(email.length());
        }
        // Runs for every request code, including ones not handled above.
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AdManager.showInterstitialWithInterval(this, null);
    }

    /**
     * Empty on purpose: AlertDialog already dismisses itself after a button handler returns, so
     * the negative button just closes the recovery dialog.
     */
    private static void onNegativeClicked(DialogInterface d, int id) {
    }

    /**
     * Shared handler for the fingerprint, face-down and sound switches; the copy and screenshot
     * switches use their own listeners set in onCreate.
     */
    @Override
    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
        int id = v.getId();
        if (id == ViewIds.switchFingerprint) {
            // Non-premium users get an upgrade prompt and the switch is forced back off; that
            // setChecked(false) re-enters this method with isChecked false, which stores
            // "isFinger" false and shows the disabled toast before the return below runs.
            if (isChecked && !premiumEnabled) {
                new MaterialAlertDialogBuilder(this)
                        .setPositiveButton(StringRes.upgradeLabel, (d, w) -> buyPremiumForSs(d, w))
                        .setNegativeButton(StringRes.cancelLabel, null)
                        .setView(ResourceIdsSetTwo.premiumPromptLayout)
                        .create()
                        .show();
                switchFingerprint.setChecked(false);
                return;
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isFinger", isChecked);
            (isChecked
                    ? Toast.makeText(this, StringRes.fingerprintEnabledToast, Toast.LENGTH_LONG)
                    : Toast.makeText(this, StringRes.fingerprintDisabledToast, Toast.LENGTH_SHORT)).show();
            editor.apply();
        } else if (id == ViewIds.switchFaceDown) {
            // Same premium gate as above; the forced uncheck re-enters with isChecked false,
            // saving "faceDown" false and unregistering the sensor listener.
            if (isChecked && !premiumEnabled) {
                new MaterialAlertDialogBuilder(this)
                        .setPositiveButton(StringRes.upgradeLabel, (d, w) -> buyPremiumForFaceDown(d, w))
                        .setNegativeButton(StringRes.cancelLabel, null)
                        .setView(ResourceIdsSetTwo.premiumPromptLayout)
                        .create()
                        .show();
                switchFaceDown.setChecked(false);
                return;
            }
            SharedPreferences.Editor ed = prefs.edit();
            if (isChecked) {
                // Without an accelerometer the preference is never turned on; the uncheck
                // re-enters this method and stores false.
                if (hasSensor) {
                    ed.putBoolean("faceDown", true);
                    ed.apply();
                    // Starts listening right away instead of waiting for the next onStart.
                    registerSensor();
                } else {
                    Toast.makeText(this, StringRes.faceDownNeedsSensorToast, Toast.LENGTH_LONG).show();
                    switchFaceDown.setChecked(false);
                }
            } else {
                ed.putBoolean("faceDown", false);
                ed.apply();
                unregisterSensor();
            }
        } else if (id == ViewIds.switchSound) {
            prefs.edit().putBoolean(sounds, isChecked).apply();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ViewIds.launchClockRow) {
            launchSelectedClock();
        } else if (id == ViewIds.trespassersRow) {
            startActivity(new Intent(this, TrespassersAct.class));
        } else if (id == ViewIds.copyRow) {
            // Switch rows only flip their switch; the switch's change listener does the saving, so
            // a row click and a direct toggle behave the same.
            switchCopy.setChecked(!switchCopy.isChecked());
        } else if (id == ViewIds.screenshotRow) {
            switchSsAllowed.setChecked(!switchSsAllowed.isChecked());
        } else if (id == ViewIds.fingerprintRow) {
            // When fingerprints are not set up the row carries toastClickListener instead of this,
            // so this branch runs only while the switch is usable.
            switchFingerprint.setChecked(!switchFingerprint.isChecked());
        } else if (id == ViewIds.faceDownRow) {
            switchFaceDown.setChecked(!switchFaceDown.isChecked());
        } else if (id == ViewIds.intervalRow) {
            showIntervalDialog();
        } else if (id == ViewIds.clockPickerRow) {
            showClockPicker();
        } else if (id == ViewIds.transitionRow) {
            showTransitionDialog();
        } else if (id == ViewIds.soundRow) {
            switchSound.setChecked(!switchSound.isChecked());
        } else if (id == ViewIds.privacyRow) {
            // The policy page is a bundled asset shown in a WebView inside the dialog.
            WebView wv = new WebView(this);
            wv.loadUrl("file:///android_asset/privacy.html");
            new MaterialAlertDialogBuilder(this)
                    .setView(wv)
                    .setTitle(StringRes.privacyTitle)
                    .setPositiveButton(StringRes.closeLabel, null)
                    .create()
                    .show();
        } else if (id == ViewIds.decoyRow) {
            startActivity(new Intent(this, DecoyLockerAct.class));
        } else if (id == ViewIds.recoveryRow) {
            // The visible email label seeds the recovery dialog; text containing "Sorry," counts
            // as no email, and an empty result opens the dialog in its no-email mode.
            email = emailText.getText().toString();
            if (email.contains("Sorry,")) email = "";
            emailPicked = false;
            showRecoveryDialog(!email.isEmpty());
        } else if (id == ViewIds.maxPromptRow) {
            showPromptCountDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIdsSetTwo.activitySettings);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        faceDownEnabled = prefs.getBoolean("faceDown", false);

        // Banner ad
        bannerContainer = findViewById(ViewIds.bannerContainer);
        // The banner is requested only when remote config allows it on this screen, ads are
        // enabled app-wide and FileUtils.isPlusPurchased() is false; otherwise its container is
        // removed from layout.
        if (FirebaseRemoteConfig.getInstance().getBoolean("BannerOnSettings")
                && MyApplication.adsEnabled
                && !FileUtils.isPlusPurchased()) {
            final boolean doesSettingsCollapse = FirebaseRemoteConfig.getInstance()
                    .getBoolean("doesSettingsCollapse");
            // Loading waits for a global layout pass; the listener is never removed, and adsShown
            // keeps later passes from loading again.
            bannerContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                    () -> showBanner(doesSettingsCollapse));
        } else {
            bannerContainer.setVisibility(View.GONE);
        }

        findViewById(ViewIds.backButton).setOnClickListener(this::closeOnClick);
        findViewById(ViewIds.launchClockRow).setOnClickListener(this);
        findViewById(ViewIds.copyRow).setOnClickListener(this);
        findViewById(ViewIds.screenshotRow).setOnClickListener(this);
        findViewById(ViewIds.clockPickerRow).setOnClickListener(this);
        findViewById(ViewIds.recoveryRow).setOnClickListener(this);
        findViewById(ViewIds.faceDownRow).setOnClickListener(this);
        findViewById(ViewIds.intervalRow).setOnClickListener(this);
        findViewById(ViewIds.transitionRow).setOnClickListener(this);
        findViewById(ViewIds.soundRow).setOnClickListener(this);
        findViewById(ViewIds.privacyRow).setOnClickListener(this);
        findViewById(ViewIds.decoyRow).setOnClickListener(this);
        emailText = findViewById(ViewIds.emailText);

        firstIcon = findViewById(ViewIds.firstPremiumIcon);
        secondIcon = findViewById(ViewIds.secondPremiumIcon);
        thirdIcon = findViewById(ViewIds.thirdPremiumIcon);
        fourthIcon = findViewById(ViewIds.fourthPremiumIcon);
        fifthIcon = findViewById(ViewIds.fifthPremiumIcon);

        // The label shows the registered email if any; otherwise the placeholder only while
        // neither a pattern nor an answer is saved, and it is hidden once either exists.
        String regEmail = prefs.getString("regEmail", "");
        if (!regEmail.isEmpty()) {
            emailText.setText(regEmail);
        } else {
            if (!prefs.getBoolean("isPatternSet", false) && prefs.getString("answer", "").isEmpty()) {
                emailText.setText(StringRes.emailPlaceholder);
            } else {
                emailText.setVisibility(View.GONE);
            }
        }

        // Initialize SwitchCompats and set up the change listeners..
        switchSound = findViewById(ViewIds.switchSound);
        // Each switch gets its saved state before its listener is attached, so restoring it
        // neither writes preferences nor shows toasts; sound defaults to on when the key is
        // missing.
        switchSound.setChecked(prefs.getBoolean(sounds, true));
        switchSound.setOnCheckedChangeListener(this);
        switchCopy = findViewById(ViewIds.switchCopy);
        // Checked means copying is allowed, so the stored DO_COPY value is inverted both here and
        // in setCopyAllowed.
        switchCopy.setChecked(!prefs.getBoolean(DO_COPY, false));
        switchCopy.setOnCheckedChangeListener(this::setCopyAllowed);
        switchSsAllowed = findViewById(ViewIds.switchScreenshot);
        switchSsAllowed.setChecked(prefs.getBoolean("isSSAllowed", false));
        switchSsAllowed.setOnCheckedChangeListener(this::setSsAllowed);
        // This row listener is replaced below when fingerprints are not set up, and the whole row
        // is hidden when there is no hardware.
        View fingerprintRow = findViewById(ViewIds.fingerprintRow);
        fingerprintRow.setOnClickListener(this);
        switchFingerprint = findViewById(ViewIds.switchFingerprint);
        switchFaceDown = findViewById(ViewIds.switchFaceDown);
        switchFaceDown.setChecked(prefs.getBoolean("faceDown", false));
        switchFaceDown.setOnCheckedChangeListener(this);
        findViewById(ViewIds.trespassersRow).setOnClickListener(this);
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);

        // The switch works only with hardware, a secure keyguard and at least one enrolled
        // fingerprint; with hardware but missing setup, the row shows its tag as a toast and the
        // switch is disabled.
        if (fingerprintManager != null && keyguardManager != null && fingerprintManager.isHardwareDetected()) {
            if (keyguardManager.isKeyguardSecure() && fingerprintManager.hasEnrolledFingerprints()) {
                fingerprintRow.setOnClickListener(this);
                switchFingerprint.setChecked(prefs.getBoolean("isFinger", false));
                switchFingerprint.setOnCheckedChangeListener(this);
            } else {
                // No secure screen lock or no enrolled fingerprints
                fingerprintRow.setTag(getString(StringRes.fingerprintNeedSetup));
                fingerprintRow.setOnClickListener(toastClickListener);
                switchFingerprint.setClickable(false);
                switchFingerprint.setEnabled(false);
            }
        } else {
            // No fingerprint hardware
            fingerprintRow.setVisibility(View.GONE);
        }

        // Read once here and then kept in step by confirmClockChange; both the row label and the
        // clock picker rely on it.
        currentActivityName = prefs.getString("cmpName", DEFAULT_CLOCK);
        lockTypeText = findViewById(ViewIds.lockTypeText);
        // Set the selected clock UI.
        lockTypeText.setText(getCurrentLockLabel());
        intervalText = findViewById(ViewIds.intervalText);
        transitionText = findViewById(ViewIds.transitionText);
        // "trans" is an index into transitionNames, so a stored value must lie between 0 and 16.
        transitionText.setText(transitionNames[prefs.getInt("trans", 0)]);
        // The stored number is shown with the unit string; 2 applies when nothing is saved.
        intervalText.setText(prefs.getInt("interval", 2) + " " + getString(StringRes.intervalUnit));
        // Default of 4 prompts, as in ClockAct. The key is the same string as MAX_PASS_PROMPT.
        String promptText = String.format(getString(StringRes.maxPassPromptFormat), prefs.getInt("MaxPassPrompt", 4));
        maxPassPromptText = findViewById(ViewIds.maxPassPromptText);
        maxPassPromptText.setText(promptText);

        findViewById(ViewIds.maxPromptRow).setOnClickListener(this);
        View guardBuyOverlay = findViewById(ViewIds.premiumOverlay);
        guardBuyOverlay.setOnClickListener(this::openPremiumForGuard);
        findViewById(ViewIds.premiumButton).setOnClickListener(this::openPremiumForIcon);
        // LiveData calls this with the latest value while the activity is at least started, so
        // premiumEnabled and the hidden icons follow later changes to the flag.
        PurchaseStatus.plusPurchased.observe(this, plusPurchased -> applyPremiumState(guardBuyOverlay, plusPurchased));

        // Any failure here, such as a null sensor service, leaves hasSensor false and sensor null,
        // which keeps the face-down switch from turning on.
        try {
            sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            if (sensors.size() > 0) {
                hasSensor = true;
                // Only the first accelerometer in the list is used.
                sensor = sensors.get(0);
            } else
                hasSensor = false;
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        wasInactive = false;
        // Registered while visible whenever the preference is on; later switch changes call
        // registerSensor and unregisterSensor directly.
        faceDownEnabled = prefs.getBoolean("faceDown", false);
        if (faceDownEnabled)
            registerSensor();
    }

    @Override
    protected void onStop() {
        // Called whether or not the listener was registered; unregisterSensor swallows any
        // exception.
        unregisterSensor();
        super.onStop();
    }

    /**
     * Opens the stored lock component by explicit class name in this package, adding two boolean
     * extras to the launch.
     */
    public void launchSelectedClock() {
        String cls = prefs.getString("cmpName", DEFAULT_CLOCK);
        Intent intent = new Intent();
        ComponentName cn = new ComponentName(this.getPackageName(),
                cls);
        intent.setComponent(cn);
        intent.putExtra("CHANGE", true);
        intent.putExtra("FromChangeWay", true);
        startActivity(intent);
    }

    public final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // values[2] is the z-axis acceleration in m/s²; lying screen down it reads about -9.8,
            // inside the open interval (-10, -9), while a tilted reading such as -8.5 does not
            // match.
            float z = event.values[2];
            // Device lying face down: go to the home screen once
            if (z > -10 && z < -9) {
                // homeRedirected is never cleared in this class, so only the first match on this
                // activity instance sends the user home.
                if (homeRedirected) return;
                homeRedirected = true;
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                // The home screen runs in another task, hence FLAG_ACTIVITY_NEW_TASK.
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // not doing anything here
        }
    };

    /**
     * A null sensorManager throws here and the exception is swallowed, leaving face-down detection
     * off without notice.
     */
    public void registerSensor() {
        try {
            sensorManager.registerListener(sensorListener,
                    sensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception ignored) {
        }
    }

    public void unregisterSensor() {
        try {
            sensorManager.unregisterListener(sensorListener);
        } catch (Exception ignored) {
        }
    }

    private void closeOnClick(View view) {
        finish();
    }

    /**
     * Shows the clicked view's tag as a long toast; the tag must be a String or the cast throws.
     */
    View.OnClickListener toastClickListener = this::showTagToast;

    private void showTagToast(View view) {
        Toast.makeText(this, (String) view.getTag(), Toast.LENGTH_LONG).show();
    }

    /**
     * Checked (copy allowed) writes DO_COPY false and sets FileUtils.scanning false; unchecked
     * writes true and sets it true.
     */
    private void setCopyAllowed(CompoundButton v, boolean isChecked) {
        FileUtils.scanning = !isChecked;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(DO_COPY, !isChecked);
        editor.apply();
    }

    /**
     * Saves the choice, then passes it to MyApplication.setScreenshotsAllowed.
     */
    private void setSsAllowed(CompoundButton v, boolean isChecked) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isSSAllowed", isChecked);
        editor.apply();
        MyApplication.getInstance().setScreenshotsAllowed(isChecked);
    }

    /**
     * Each of these purchase-screen launchers ignores its arguments, which exist only to match a
     * dialog or click listener signature.
     */
    private void buyPremiumForSs(DialogInterface d, int w) {
        startActivity(new Intent(this, PremiumPurchaseActivity.class));
    }

    private void buyPremiumForFaceDown(DialogInterface d, int w) {
        startActivity(new Intent(this, PremiumPurchaseActivity.class));
    }

    private void openPremiumForGuard(View v) {
        startActivity(new Intent(this, PremiumPurchaseActivity.class));
    }

    private void openPremiumForIcon(View v) {
        startActivity(new Intent(this, PremiumPurchaseActivity.class));
    }

    /**
     * Runs on each emission: true hides the guard overlay, the five premium icons and a visible
     * banner; false only updates premiumEnabled and shows nothing again.
     */
    private void applyPremiumState(View guardBuyOverlay, Boolean plusPurchased) {
        premiumEnabled = plusPurchased;
        if (plusPurchased) {
            guardBuyOverlay.setVisibility(View.GONE);
            secondIcon.setVisibility(View.GONE);
            firstIcon.setVisibility(View.GONE);
            thirdIcon.setVisibility(View.GONE);
            fourthIcon.setVisibility(View.GONE);
            fifthIcon.setVisibility(View.GONE);
            if (bannerContainer.getVisibility() == View.VISIBLE) {
                bannerContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reached from the layout listener on every pass; only the first call loads.
     */
    private void showBanner(boolean collapsible) {
        if (!adsShown) {
            adsShown = true;
            AdManager.loadBanner(this, collapsible, bannerContainer);
        }
    }

    private void showTransitionDialog() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(StringRes.transitionTitle)
                .setItems(transitionNames, (d, w) -> setTransition(d, w))
                .create()
                .show();
    }

    /**
     * w is the tapped item's index and doubles as the stored "trans" value; tapping "Cube Out",
     * for example, stores 4.
     */
    private void setTransition(DialogInterface d, int w) {
        d.dismiss();
        transitionText.setText(transitionNames[w]);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("trans", w);
        editor.apply();
    }

    /**
     * Positions are persisted under "trans", so inserting or reordering entries changes what saved
     * indices mean.
     */
    CharSequence[] transitionNames = {"None",
            "Random",
            "Accordion",
            "Background To Foreground",
            "Cube Out",
            "Depth Page",
            "Draw From Back",
            "Flip Horizontal",
            "Flip Vertical",
            "Foreground To Background",
            "Rotate Down",
            "Rotate Up",
            "Stack",
            "Tablet Transformer",
            "Zoom In",
            "ZoomOut Slide",
            "Zoom Out"
    };

    private void showIntervalDialog() {
        String message = getString(StringRes.intervalUnit);
        final CharSequence[] intervals = {
                "1 " + message,
                "2 " + message,
                "4 " + message,
                "8 " + message,
                "20 " + message,
                "40 " + message,
                "1 minute"};
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
                .setTitle(StringRes.intervalTitle);
        // values[i] is the number saved for the label intervals[i], the last pair storing 60 for
        // "1 minute"; both arrays must keep the same length and order.
        final int[] values = new int[]{1, 2, 4, 8, 20, 40, 60};
        builder.setItems(intervals, (d, w) -> setInterval(intervals, values, d, w))
                .create()
                .show();
    }

    /**
     * Shows the tapped label and stores the number at the same index; w = 4 shows "20 " plus the
     * unit and saves 20.
     */
    private void setInterval(CharSequence[] intervals, int[] values, DialogInterface d, int w) {
        d.dismiss();
        intervalText.setText(intervals[w]);
        prefs.edit().putInt("interval", values[w]).apply();
    }

    private void showClockPicker() {
        // One-element arrays act as holders the lambdas below can change; selected starts at the
        // stored component and changes only when a clock frame is tapped.
        final String[] selected = new String[]{currentActivityName};
        final BottomSheetDialog dialog = new BottomSheetDialog(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(ResourceIdsSetTwo.clockPickerSheet, null);
        dialog.setContentView(dialogView);
        // Only the sheet's own observer is removed; the one registered in onCreate stays.
        dialog.setOnDismissListener(SettingsActivity.this::onSheetDismissed);

        // Stays false until the observer reports a purchase; while false, clock taps and Apply
        // open the purchase screen instead.
        final boolean[] showClockPicker = new boolean[1];
        final View defaultClockPicker = dialogView.findViewById(ViewIds.premiumOverlay);
        sheetPremiumObserver = plusPurchased -> applyPremiumFlag(showClockPicker, defaultClockPicker, plusPurchased);
        // Bound to the activity's lifecycle rather than the sheet's, so onSheetDismissed must
        // remove it; LiveData delivers any current value at once while the activity is started.
        PurchaseStatus.plusPurchased.observe(SettingsActivity.this, sheetPremiumObserver);
        dialogView.findViewById(ViewIds.premiumButton).setOnClickListener(SettingsActivity.this::openPremiumForCategory);

        FrameLayout defaultClockLayout = dialogView.findViewById(ViewIds.defaultClockFrame);
        FrameLayout secondLayout = dialogView.findViewById(ViewIds.secondClockFrame);
        FrameLayout thirdLayout = dialogView.findViewById(ViewIds.thirdClockFrame);
        FrameLayout newsLayout = dialogView.findViewById(ViewIds.newsClockFrame);
        FrameLayout weatherLayout = dialogView.findViewById(ViewIds.weatherClockFrame);
        FrameLayout audioClockLayout = dialogView.findViewById(ViewIds.audioClockFrame);

        ImageView defaultIcon = dialogView.findViewById(ViewIds.defaultClockCheck);
        ImageView secondIcon = dialogView.findViewById(ViewIds.secondClockCheck);
        ImageView thirdIcon = dialogView.findViewById(ViewIds.thirdClockCheck);
        ImageView newsIcon = dialogView.findViewById(ViewIds.newsClockCheck);
        ImageView weatherIcon = dialogView.findViewById(ViewIds.weatherClockCheck);
        ImageView audioIcon = dialogView.findViewById(ViewIds.audioClockCheck);

        // One listener serves all six frames and tells them apart by view id.
        View.OnClickListener listener = v -> selectClockActivity(showClockPicker, defaultIcon, secondIcon, thirdIcon, newsIcon, weatherIcon, audioIcon, selected, v);

        dialogView.findViewById(ViewIds.sheetCloseButton).setOnClickListener(v -> dismissSheet(dialog, v));
        dialogView.findViewById(ViewIds.sheetApplyButton).setOnClickListener(v -> confirmClockChange(showClockPicker, dialog, selected, v));

        // Show current selected lock as selected
        dialog.show();

        defaultClockLayout.setOnClickListener(listener);
        secondLayout.setOnClickListener(listener);
        thirdLayout.setOnClickListener(listener);
        newsLayout.setOnClickListener(listener);
        weatherLayout.setOnClickListener(listener);
        audioClockLayout.setOnClickListener(listener);

        // Marks the stored choice; a name outside these six cases leaves the check icons as the
        // layout defines them.
        switch (selected[0]) {
            case "vault.timerlock.ClockActivityMain":
                defaultIcon.setVisibility(View.VISIBLE);
                secondIcon.setVisibility(View.GONE);
                thirdIcon.setVisibility(View.GONE);
                newsIcon.setVisibility(View.GONE);
                weatherIcon.setVisibility(View.GONE);
                audioIcon.setVisibility(View.GONE);
                break;
            case "vault.timerlock.ClockActivity2":
                defaultIcon.setVisibility(View.GONE);
                secondIcon.setVisibility(View.VISIBLE);
                thirdIcon.setVisibility(View.GONE);
                newsIcon.setVisibility(View.GONE);
                weatherIcon.setVisibility(View.GONE);
                audioIcon.setVisibility(View.GONE);
                break;
            case "vault.timerlock.ClockActivity3":
                defaultIcon.setVisibility(View.GONE);
                secondIcon.setVisibility(View.GONE);
                thirdIcon.setVisibility(View.VISIBLE);
                newsIcon.setVisibility(View.GONE);
                weatherIcon.setVisibility(View.GONE);
                audioIcon.setVisibility(View.GONE);
                break;
            case "vault.timerlock.ClockActivityNews":
                defaultIcon.setVisibility(View.GONE);
                secondIcon.setVisibility(View.GONE);
                thirdIcon.setVisibility(View.GONE);
                newsIcon.setVisibility(View.VISIBLE);
                weatherIcon.setVisibility(View.GONE);
                audioIcon.setVisibility(View.GONE);
                break;
            case "vault.timerlock.ClockActivityWeather":
                defaultIcon.setVisibility(View.GONE);
                secondIcon.setVisibility(View.GONE);
                thirdIcon.setVisibility(View.GONE);
                newsIcon.setVisibility(View.GONE);
                weatherIcon.setVisibility(View.VISIBLE);
                audioIcon.setVisibility(View.GONE);
                break;
            case "vault.timerlock.ClockActivityAudio":
                defaultIcon.setVisibility(View.GONE);
                secondIcon.setVisibility(View.GONE);
                thirdIcon.setVisibility(View.GONE);
                newsIcon.setVisibility(View.GONE);
                weatherIcon.setVisibility(View.GONE);
                audioIcon.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Detaches the sheet's purchase observer so it does not outlive the sheet.
     */
    private void onSheetDismissed(DialogInterface dialog) {
        PurchaseStatus.plusPurchased.removeObserver(sheetPremiumObserver);
    }

    private void confirmClockChange(boolean[] showClockPicker, BottomSheetDialog dialog, String[] selected, View v) {
        // Same premium gate as the frame taps; the sheet stays open.
        if (!showClockPicker[0]) {
            startActivity(new Intent(this, PremiumPurchaseActivity.class));
            return;
        }
        dialog.dismiss();
        // Choosing the clock already in use changes nothing beyond a toast.
        if (selected[0].equals(currentActivityName)) {
            Toast.makeText(this, StringRes.sameClockToast, Toast.LENGTH_LONG).show();
            dialog.dismiss();
            return;
        }

        // Disables the current component and enables the chosen one, both in the fixed package
        // vault.timerlock; DONT_KILL_APP keeps this process running through the change.
        getPackageManager().setComponentEnabledSetting(new ComponentName("vault.timerlock", currentActivityName),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        getPackageManager().setComponentEnabledSetting(new ComponentName("vault.timerlock", selected[0]),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        Toast.makeText(this, StringRes.clockChangedToast, Toast.LENGTH_LONG).show();
        // Written after the swap so launchSelectedClock and the next onCreate use the new class.
        prefs.edit().putString("cmpName", selected[0]).apply();
        Dialog d = new MaterialAlertDialogBuilder(this)
                .setTitle(StringRes.clockChangedToast)
                .setMessage(StringRes.clockChangedMessage)
                .setPositiveButton(StringRes.okLabel, (o, m) -> dismissDialog(o, m))
                .create();
        // The acknowledgement dialog's OK button stays disabled during the countdown that
        // CountdownOnShowListener starts.
        d.setOnShowListener(new CountdownOnShowListener(this));
        // Must be updated for the next sheet and the next swap, which disables whatever class this
        // holds.
        currentActivityName = selected[0];
        lockTypeText.setText(getCurrentLockLabel());
        d.show();
    }

    private static void dismissDialog(DialogInterface o, int m) {
        o.dismiss();
    }

    private static void dismissSheet(BottomSheetDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Only moves the check icon and updates selected[0]; nothing is saved or swapped until
     * confirmClockChange.
     */
    private void selectClockActivity(boolean[] showClockPicker, ImageView defaultIcon, ImageView secondIcon, ImageView thirdIcon, ImageView newsIcon, ImageView weatherIcon, ImageView audioIcon, String[] selected, View v) {
        if (!showClockPicker[0]) {
            startActivity(new Intent(this, PremiumPurchaseActivity.class));
            return;
        }

        int id = v.getId();
        if (id == ViewIds.defaultClockFrame) {
            defaultIcon.setVisibility(View.VISIBLE);
            secondIcon.setVisibility(View.GONE);
            thirdIcon.setVisibility(View.GONE);
            newsIcon.setVisibility(View.GONE);
            weatherIcon.setVisibility(View.GONE);
            audioIcon.setVisibility(View.GONE);
            selected[0] = "vault.timerlock.ClockActivityMain";
        } else if (id == ViewIds.secondClockFrame) {
            defaultIcon.setVisibility(View.GONE);
            secondIcon.setVisibility(View.VISIBLE);
            thirdIcon.setVisibility(View.GONE);
            newsIcon.setVisibility(View.GONE);
            weatherIcon.setVisibility(View.GONE);
            audioIcon.setVisibility(View.GONE);
            selected[0] = "vault.timerlock.ClockActivity2";
        } else if (id == ViewIds.thirdClockFrame) {
            defaultIcon.setVisibility(View.GONE);
            secondIcon.setVisibility(View.GONE);
            thirdIcon.setVisibility(View.VISIBLE);
            newsIcon.setVisibility(View.GONE);
            weatherIcon.setVisibility(View.GONE);
            audioIcon.setVisibility(View.GONE);
            selected[0] = "vault.timerlock.ClockActivity3";
        } else if (id == ViewIds.newsClockFrame) {
            defaultIcon.setVisibility(View.GONE);
            secondIcon.setVisibility(View.GONE);
            thirdIcon.setVisibility(View.GONE);
            newsIcon.setVisibility(View.VISIBLE);
            weatherIcon.setVisibility(View.GONE);
            audioIcon.setVisibility(View.GONE);
            selected[0] = "vault.timerlock.ClockActivityNews";
        } else if (id == ViewIds.weatherClockFrame) {
            defaultIcon.setVisibility(View.GONE);
            secondIcon.setVisibility(View.GONE);
            thirdIcon.setVisibility(View.GONE);
            newsIcon.setVisibility(View.GONE);
            weatherIcon.setVisibility(View.VISIBLE);
            audioIcon.setVisibility(View.GONE);
            selected[0] = "vault.timerlock.ClockActivityWeather";
        } else if (id == ViewIds.audioClockFrame) {
            defaultIcon.setVisibility(View.GONE);
            secondIcon.setVisibility(View.GONE);
            thirdIcon.setVisibility(View.GONE);
            newsIcon.setVisibility(View.GONE);
            weatherIcon.setVisibility(View.GONE);
            audioIcon.setVisibility(View.VISIBLE);
            selected[0] = "vault.timerlock.ClockActivityAudio";
        }
    }

    private void openPremiumForCategory(View v) {
        startActivity(new Intent(this, PremiumPurchaseActivity.class));
    }

    /**
     * Static, so it captures only its arguments; true allows picking and hides the sheet's
     * overlay, false only clears the flag.
     */
    private static void applyPremiumFlag(boolean[] showClockPicker, View defaultClockPicker, Boolean plusPurchased) {
        showClockPicker[0] = plusPurchased;
        if (plusPurchased) {
            defaultClockPicker.setVisibility(View.GONE);
        }
    }

    private void showRecoveryDialog(boolean hasEmail) {
        // One editor shared by the submit and save handlers; its changes reach preferences only
        // when they call apply.
        final SharedPreferences.Editor editor = prefs.edit();
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
        // The positive button gets no dialog handler; after show its click listener is replaced,
        // so tapping it no longer dismisses automatically and an invalid email keeps the dialog
        // open.
        builder.setPositiveButton(StringRes.okLabel, null)
                .setNegativeButton(StringRes.cancelLabel, SettingsActivity::onNegativeClicked);
        LayoutInflater inflater = LayoutInflater.from(this);
        dialogView = inflater.inflate(ResourceIdsSetTwo.recoveryDialogLayout, null);
        builder.setView(dialogView);
        // Not cancelable, so only the buttons close it.
        builder.setCancelable(false);
        builder.setTitle(StringRes.passwordRecoveryTitle);

        TextView editPattern = dialogView.findViewById(ViewIds.editPatternLabel);
        editPattern.setPaintFlags(editPattern.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        final TextView editSecQues = dialogView.findViewById(ViewIds.editQuestionLabel);
        editSecQues.setPaintFlags(editSecQues.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        final MaterialCardView patternCard,
                recoveryCard,
                emailCard;
        AppCompatButton changePatternButton = dialogView.findViewById(ViewIds.changePatternButton);
        emailCard = dialogView.findViewById(ViewIds.emailCard);
        recoveryCard = dialogView.findViewById(ViewIds.questionCard);
        patternCard = dialogView.findViewById(ViewIds.patternCard);
        // Card outlines are red while an item is missing and white once stored; the question card
        // needs both question and answer, the email card needs "regEmail".
        if (prefs.getBoolean("isPatternSet", false)) {
            changePatternButton.setText(StringRes.changePatternLabel);
            patternCard.setStrokeColor(Color.WHITE);
        } else {
            patternCard.setStrokeColor(Color.RED);
        }
        if ((prefs.getString("question", "").equals("") ||
                prefs.getString("answer", "").equals(""))) {
            recoveryCard.setStrokeColor(Color.RED);
        } else {
            recoveryCard.setStrokeColor(Color.WHITE);
        }

        if (prefs.getString("regEmail", "").equals("")) {
            emailCard.setStrokeColor(Color.RED);
        } else {
            emailCard.setStrokeColor(Color.WHITE);
        }

        emailInput = dialogView.findViewById(ViewIds.emailInput);
        questionInput = dialogView.findViewById(ViewIds.questionInput);
        answerInput = dialogView.findViewById(ViewIds.answerInput);
        // Watches only the answer field but reads both, refreshing the shared question and answer
        // and enabling OK once both are non-empty after trimming.
        answerInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                question = questionInput
                        .getText()
                        .toString()
                        .trim();
                answer = answerInput
                        .getText()
                        .toString()
                        .trim();
                if (question.length() > 0 &&
                        answer.length() > 0) {
                    positiveButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // getButton returns null until the dialog is shown, so the button is fetched and rewired
        // only after show.
        recoveryDialog = builder.create();
        recoveryDialog.show();
        changePatternButton.setOnClickListener(this::onChangePatternClicked);
        positiveButton = recoveryDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(v -> onRecoverySubmit(editor, v));

        questionInput = dialogView.findViewById(ViewIds.questionInput);
        answerInput = dialogView.findViewById(ViewIds.answerInput);

        // The shared fields are reset from preferences, overwriting any typed values left from an
        // earlier pass.
        question = prefs.getString("question", "");
        answer = prefs.getString("answer", "");

        // With an email, it is filled in and each saved item shown on its own; without one, the
        // email variable is cleared and question and answer appear only as a pair.
        if (hasEmail) {
            emailInput.setText(email);
            emailInput.setSelection(email.length());
            positiveButton.setEnabled(true);
            if (question.length() > 0) {
                questionInput.setText(question);
            }
            if (answer.length() > 0) {
                // Setting the answer fires the watcher, which uses positiveButton, so these calls
                // must stay after it is assigned.
                answerInput.setText(answer);
            }
        } else {
            email = "";
            if (question.length() > 0 &&
                    answer.length() > 0) {
                questionInput.setText(question);
                answerInput.setText(answer);
                recoveryFilled = true;
            }
        }

        final View signinButton = dialogView.findViewById(ViewIds.googleSignInButton);
        signinButton.setOnClickListener(this::pickGoogleAccount);
    }

    private void onChangePatternClicked(View v) {
        launchPatternSetup();
    }

    /**
     * Starts the pattern screen for a result; onActivityResult recognises it by PATTERN_REQUEST
     * and saves the flag on success.
     */
    private void launchPatternSetup() {
        Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, this, LockPatternActivity.class);
        intent.putExtra("colorCode", ContextCompat.getColor(this, ColorIds.patternLockColor));
        startActivityForResult(intent, PATTERN_REQUEST);
    }

    private void onRecoverySubmit(SharedPreferences.Editor editor, View v) {
        email = emailInput.getText().toString().trim();
        // An empty email is allowed; a non-empty one must pass FileUtils.isValidEmail, and on
        // failure the dialog stays open behind the toast.
        if (email.length() > 0 && !FileUtils.isValidEmail(email)) {
            Toast.makeText(this, StringRes.invalidEmailToast, Toast.LENGTH_LONG).show();
            return;
        }
        question = questionInput.getText().toString().trim();
        answer = answerInput.getText().toString().trim();
        // After an account pick the values are saved at once; an empty question or answer keeps
        // the stored one rather than clearing it.
        if (emailPicked) {
            // User has picked email -> just save to prefs
            editor.putString("regEmail", email);
            if (question.length() > 0) {
                editor.putString("question", question);
            }
            if (answer.length() > 0) {
                editor.putString("answer", answer);
            }
            editor.apply();
            emailText.setText(email);
            if (!email.isEmpty()) {
                emailText.setVisibility(View.VISIBLE);
            } else {
                emailText.setVisibility(View.GONE);
            }
            recoveryDialog.dismiss();
        } else {
            // Otherwise a summary dialog lists the non-empty values in the highlight colour; Save
            // writes all three and Skip reopens the form.
            LayoutInflater inflater = this.getLayoutInflater();
            View aboutDialogView = inflater.inflate(ResourceIdsSetTwo.recoverySummaryLayout, null);

            if (!email.isEmpty()) {
                // emailInput.getText() isn't empty
                TextView tv = aboutDialogView.findViewById(ViewIds.summaryEmailText);
                tv.setTextColor(ContextCompat.getColor(this, ColorIds.recoveryValueText));
                tv.setText(email);
            }
            if (question.length() > 0) {
                TextView tv = aboutDialogView.findViewById(ViewIds.summaryQuestionText);
                tv.setText(question);
                tv.setTextColor(ContextCompat.getColor(this, ColorIds.recoveryValueText));
            }
            if (answer.length() > 0) {
                TextView tv = aboutDialogView.findViewById(ViewIds.summaryAnswerText);
                tv.setText(answer);
                tv.setTextColor(ContextCompat.getColor(this, ColorIds.recoveryValueText));
            }

            new MaterialAlertDialogBuilder(this)
                    .setTitle(StringRes.recoverySetupTitle)
                    .setMessage(StringRes.recoverySetupMessage)
                    .setView(aboutDialogView)
                    .setPositiveButton(StringRes.saveLabel, (d, w) -> saveRecoveryInfo(editor, d, w))
                    .setNeutralButton(StringRes.skipLabel, (d, w) -> onRecoverySkipped(d, w))
                    .create()
                    .show();
            // The form closes once the summary is up; Skip builds a fresh form rather than
            // reopening this one.
            recoveryDialog.dismiss();
        }
    }

    /**
     * Limits the chooser to accounts of the one listed type; if starting it throws, such as when
     * no activity handles the intent, a toast is shown instead.
     */
    private void pickGoogleAccount(View v) {
        Intent intent = AccountPicker.newChooseAccountIntent(new AccountPicker.AccountChooserOptions.Builder().setAllowableAccountsTypes(Collections.singletonList("com.google")).build());
        try {
            startActivityForResult(intent, EMAIL_REQUEST);
        } catch (Exception e) {
            Toast.makeText(this, StringRes.chooseAccountToast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The email comes from the field; the typed question and answer replace the ones that
     * showRecoveryDialog reloads from preferences.
     */
    private void onRecoverySkipped(DialogInterface d, int w) {
        // Reopen the recovery dialog with the entered values
        String typedQuestion = question, typedAnswer = answer;
        // hasEmail is passed as true even when email is empty, so the email field is filled from
        // the shared field and saved values appear before the lines below overwrite them.
        showRecoveryDialog(true);
        // Question goes first: setting the answer fires the watcher, which then reads this new
        // question into the shared field.
        questionInput.setText(typedQuestion);
        answerInput.setText(typedAnswer);
    }

    /**
     * Unlike the picked-email path, all three keys are written unconditionally, so an empty
     * question or answer clears the saved one.
     */
    private void saveRecoveryInfo(SharedPreferences.Editor editor, DialogInterface d, int w) {
        editor.putString("regEmail", email);
        editor.putString("question", question);
        editor.putString("answer", answer);
        editor.apply();
        emailText.setText(email);
        if (!email.isEmpty()) {
            emailText.setVisibility(View.VISIBLE);
        } else {
            emailText.setVisibility(View.GONE);
        }
    }

    private void showPromptCountDialog() {
        // Labels run 2 to 10 and then 20; setMaxPassPrompt turns the tapped index back into that
        // number.
        final String[] sa = {"2", "3", "4", "5", "6", "7", "8", "9", "10", "20"};
        new MaterialAlertDialogBuilder(this)
                .setTitle(StringRes.promptCountTitle)
                .setItems(sa, (DialogInterface d, int w) -> setMaxPassPrompt(sa, d, w))
                .create()
                .show();
    }

    private void setMaxPassPrompt(String[] sa, DialogInterface d, int w) {
        // Items are 2..10, the last one is 20
        int value = (w == sa.length - 1) ? 20 : w + 2;
        String promptText = String.format(getString(StringRes.maxPassPromptFormat), value);
        maxPassPromptText.setText(promptText);
        // Saved under the key onCreate reads, so the label survives a restart; tapping "5", index
        // 3, stores 5.
        prefs.edit().putInt(MAX_PASS_PROMPT, value).apply();
    }
}
