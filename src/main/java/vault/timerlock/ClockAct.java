/*
 * Turns a clock face into a four-digit passcode pad: the user drags the hour and minute hands, the
 * digital readout HHMM becomes the code, and the OK button checks it for setup, unlock, passcode
 * change or fake-code setup. A StateUpdater posted on the dial reads a ClockState ordinal and
 * moves the hands to the live time, to zero or to the dragged time. Each hour-hand animation end,
 * or a pass with nothing to move, posts it again, a loop that onResume starts and onPause stops. A
 * correct code reaches MainAct through completeSetup; wrong codes count toward a recovery offer
 * and can trigger a one-time camera photo.
 */
package vault.timerlock;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.precacheAds.AdManager;
import com.precacheAds.NativeAdHolder;
import com.precacheAds.NativeAdViews;

import app.model.AngleConversions;
import app.db.AppBlocker;
import app.db.SelfieDatabase;
import app.ui.CameraPreview;
import app.ui.ImageUtils;
import helpers.LockHelper;
import integrity.AppIdentity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import bellatro.lockapps.lockpattern.LockPatternActivity;

public class ClockAct extends BasePermissionActivity {

    /**
     * Preference keys for the fake code, whether it is enabled, how many times it was saved, and
     * whether a real passcode has been set up.
     */
    public static String fakePasscodeKey = "fake_passcode";
    public static String fakePasscodeEnableKey = "fake_passcode_enable";
    public static String fakePasscodeCounterKey = "fake_passcode_counter";
    public static String securityKey = "security";
    /**
     * Set to the latest created ClockAct in onCreate, after the intro redirect, and returned by
     * getInstance; it is not cleared in onDestroy.
     */
    public static ClockAct instance;

    /**
     * Maximum simultaneous streams for the SoundPool built in initSoundPool; onCreate loads five
     * samples into it.
     */
    protected static final int SOUND_POOL_MAX = 6;

    /**
     * Real passcode read from preferences, defaulting to "0030" when none is stored; compared
     * against enteredPasscode when OK is pressed.
     */
    public String passcode;
    public String fakePasscode;
    /**
     * Degrees the captured photo is rotated by in savePicture; set in onWrongAttempt from the
     * camera's mounting orientation.
     */
    int cameraRotation;
    /**
     * First code entered during setup, change or fake-code setup; updateDigits overwrites it from
     * the readout until firstEntryDone freezes it.
     */
    public String passcodeEntry;
    /**
     * Wrong unlock attempts before the recovery dialog is offered, from the "MaxPassPrompt"
     * preference, default 4.
     */
    public int maxPassPrompt;
    /**
     * Second code that must match passcodeEntry; updateDigits keeps copying the readout into it
     * until confirmStarted is set.
     */
    public String passcodeConfirm;
    /**
     * Counts wrong attempts for the photo; it is only ever incremented, so the test selfieCounter
     * == maxTries can succeed once per activity instance.
     */
    private int selfieCounter;
    /**
     * Code on the unlock path; updateDigits refreshes it on every digit change, including while
     * the live clock still runs before input starts.
     */
    public String enteredPasscode;
    /**
     * Times a fake code was saved, persisted under fakePasscodeCounterKey; above zero, fake-mode
     * entry only shows a locked message.
     */
    int fakeCodeCount;
    int soundTick;
    int soundClick;
    int soundAlert;
    int soundError;
    int soundSuccess;
    /**
     * Read only by returnToZero: a positive value while not interactive switches the state to
     * Finish, and it is set to -1 so this fires once.
     */
    int pendingFinish;
    /**
     * ClockState ordinal that postCurrentState hands to the StateUpdater; setState only stores it,
     * so it takes effect on the next post.
     */
    int currentState;
    /**
     * Counted wrong attempt at which the photo is taken, from the "tryCount" preference, default
     * 3.
     */
    int maxTries;
    FingerprintAuthenticator fingerprintHelper;
    int screenWidth;
    int screenHeight;
    /**
     * Set from the "byFake" extra; in this mode OK collects and confirms a fake code instead of
     * unlocking, and saveFakePasscode clears it.
     */
    public boolean fakeMode;
    public boolean soundEnabled;
    Drawable[] digitDrawables;
    public boolean soundLoaded;
    /**
     * Lazily created ClockTime holders: zeroTime is 0:00:00, lastTime is what the hands currently
     * show, nowTime the live clock and dragTime the time being dragged.
     */
    private ClockTime zeroTime;
    /**
     * True while the hands show the live time; change mode and startPasscodeEntry set it false,
     * and configureBlink and StateUpdater branch on it.
     */
    public boolean clockRunning;
    private ClockTime lastTime;
    /**
     * Which hand the current drag moves, picked on ACTION_DOWN as the hand nearest the finger.
     */
    public boolean isHourHand;
    private ClockTime nowTime;
    /**
     * Gate for postCurrentState: true between onResume and onPause, so the hand loop stops posting
     * while paused.
     */
    public boolean timeUpdating;
    private ClockTime dragTime;
    public SharedPreferences prefs;
    /**
     * AndroidKeyStore handle filled by initKeystore and read by initCipher; the two must run in
     * that order before fingerprint authentication.
     */
    private KeyStore keyStore;
    public Vibrator vibrator;
    private Cipher cipher;
    /**
     * Timer replaying the hint-arrow animation; a cancelled java.util.Timer cannot schedule again,
     * so each start cancels the old one and creates a new Timer.
     */
    private Timer hintTimer;
    FingerprintManager fingerprintManager;
    /**
     * Finger angle at ACTION_DOWN, on computeAngle's clockwise-from-top scale.
     */
    public float touchStartAngle;
    FingerprintManager.CryptoObject cryptoObject;
    /**
     * Angle of the grabbed hand at ACTION_DOWN; the drag adds the finger's angular travel to it.
     */
    public float dragStartAngle;
    /**
     * Set at the end of each OK press that does not return early; until then a wrong code or
     * "1010" only resets input without counting or opening recovery.
     */
    boolean okPressed;
    /**
     * Hand angle during a drag, kept in the range 0 inclusive to 360 exclusive.
     */
    public float currentAngle;
    SoundPool soundPool;
    private boolean welcomeDone;
    private boolean showDemoDialog;
    private boolean changeMode;
    private StateUpdater updateRunnable;
    /**
     * Ring-stream volume as a fraction of its maximum, halved in onCreate; used for both channels
     * of every sound.
     */
    float volume;
    TextView dayNameView;
    TextView dateView;
    TextView hintView;
    TextView messageView;
    ImageButton okButton;
    ImageView dialView;
    ImageView minuteHand;
    private ConsentInformation consentInformation;
    ImageView hourHand;
    ImageView secondHand;
    ImageView hourTensView;
    ImageView hourOnesView;
    ImageView minuteTensView;
    ImageView minuteOnesView;
    ImageView hintArrow;
    RelativeLayout messagePanel;
    TranslateAnimation hintAnimation;
    VideoView videoView;
    ImageView colonView;
    CameraPreview cameraPreview;
    Camera camera;

    /**
     * Drawable ids indexed by digit value, so index 7 is the image for 7; getDigitDrawables loads
     * them in the same order.
     */
    final int[] digitResIds = new int[]{
            R.drawable.digit_0, R.drawable.digit_1, R.drawable.digit_2,
            R.drawable.digit_3, R.drawable.digit_4, R.drawable.digit_5,
            R.drawable.digit_6, R.drawable.digit_7, R.drawable.digit_8,
            R.drawable.digit_9
    };

    public boolean isChangingPasscode = false;
    /**
     * Lookup tables filled once by initDurations, which shows their contents.
     */
    public HashMap hour12Map = new HashMap<>();
    public HashMap hour24Map = new HashMap<>();
    public HashMap tickMap = new HashMap<>();
    public boolean fakeEnabled = false;
    /**
     * Set by startDragging and cleared by stopDragging.
     */
    public boolean isDragging = false;
    /**
     * Both are set on every touch event and cleared by OK; together with interactive they allow
     * the tick sound when a digit changes.
     */
    public boolean touched = false;
    public boolean touchReleased = false;
    public boolean timeFrozen = false;
    /**
     * Makes startPasscodeEntry do its setup work once; that work clears it at the end.
     */
    public boolean firstPress = true;
    /**
     * True when a passcode change must first be authorised by entering the current passcode; set
     * in startPasscodeEntry.
     */
    public boolean confirmingPasscode = false;
    /**
     * True while the dial accepts hand drags; the second hand is hidden and ticks may play.
     * startDialInput and resetState set it, onPause clears it.
     */
    public boolean interactive = false;
    public boolean hintArrowEnabled = true;
    /**
     * Dial pivot in pixels, -1 until computed; getCenterX and getCenterY recompute while the value
     * is not positive, such as before layout gives the views a size.
     */
    public float centerX = -1.0F;
    public float centerY = -1.0F;
    boolean resumed = false;
    /**
     * Two-step entry flags: firstEntryDone freezes passcodeEntry after the first OK,
     * confirmStarted freezes passcodeConfirm once the confirmation is checked; a mismatch clears
     * both.
     */
    boolean firstEntryDone = false;
    boolean confirmStarted = false;
    /**
     * OK presses while confirmingPasscode; startPasscodeEntry sets it to 1, so the first press
     * already reaches the check at 2.
     */
    int confirmAttempts = 0;
    /**
     * Set to -1 or 0 from the "byChange" preference; StateUpdater shows the live time during a
     * drag when it equals 2.
     */
    int changeStage = 0;
    /**
     * Last drawn digit per position; -1 forces the first updateDigits call to draw all four.
     */
    int lastHourTens = -1;
    int lastHourOnes = -1;
    int lastMinuteTens = -1;
    int lastMinuteOnes = -1;

    /**
     * Dial touch handler: picks the hand nearest the finger on press, turns it by the finger's
     * angular travel on move, and on release writes the result and asks the updater to snap it.
     */
    public final View.OnTouchListener dialTouchListener = new View.OnTouchListener() {
        // Stops the hint arrow once the user touches the dial: hides it, cancels its repeat timer
        // and its animation.
        private void hideHint() {
            if (hintArrow.getVisibility() == View.VISIBLE) {
                hintArrow.clearAnimation();
                hintArrow.setVisibility(View.GONE);
                hintTimer.cancel();
                Animation animation = hintAnimation;
                if (animation != null) {
                    animation.cancel();
                }
            }
        }

        // Returns true to consume the events it handles; a press not within 15 degrees of either
        // hand returns false, so no hand is taken.
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Any touch arms the tick sound; OK disarms it again.
            touched = true;
            touchReleased = true;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                secondHand.setVisibility(View.INVISIBLE);
                // Angle of the touch point on the dial's clockwise-from-top scale.
                float angle = computeAngle(event.getX() - getCenterX(), event.getY() - getCenterX());
                touchStartAngle = angle;
                if (interactive) {
                    runOnUiThread(this::hideHint);
                    float hourAngle = AngleConversions.hoursToDegrees(getLastTime().hour);
                    float minuteAngle = AngleConversions.minutesToDegrees(getLastTime().minute);
                    float hourDiff = hourAngle - angle;
                    // Angular gap between hand and finger, also trying the gap shifted by a full
                    // turn: hand at 5 degrees, finger at 355 gives -350, and -350 + 360 = 10, so
                    // the gap is 10.
                    float hourDistance = Math.min(Math.abs(hourDiff), Math.abs(hourDiff + 360.0F));
                    float minuteDiff = minuteAngle - angle;
                    float minuteDistance = Math.min(Math.abs(minuteDiff), Math.abs(minuteDiff + 360.0F));
                    // The nearer hand wins, and it must lie within 15 degrees of the finger.
                    if (hourDistance < minuteDistance) {
                        if (hourDistance > 15.0F) {
                            return false;
                        }
                        isHourHand = true;
                        dragStartAngle = hourAngle;
                    } else {
                        if (minuteDistance > 15.0F) {
                            return false;
                        }
                        isHourHand = false;
                        dragStartAngle = minuteAngle;
                    }
                    // From here the hands show a set time, not the live one, and the drag starts
                    // from what is on screen.
                    getLastTime().isNow = false;
                    getDragTime().copyFrom(getLastTime());
                    // Moving state makes the updater redraw dragTime on each pass.
                    setState(ClockState.RequestCurrentTimeMoving.ordinal());
                } else {
                    // Outside input mode a press only asks the colon to stop blinking.
                    updateBlink(false);
                }
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                secondHand.setVisibility(View.INVISIBLE);
                float angle = computeAngle(event.getX() - getCenterX(), event.getY() - getCenterX());
                // New hand angle is where the hand started plus how far the finger turned: hand at
                // 90, finger from 100 to 130 gives 120.
                currentAngle = angle - touchStartAngle + dragStartAngle;
                // The subtraction and addition above can leave the range, so this wraps it back
                // into 0 to 360.
                while (currentAngle < 0.0F) {
                    currentAngle = currentAngle + 360.0F;
                }
                while (currentAngle >= 360.0F) {
                    currentAngle = currentAngle - 360.0F;
                }
                // During a move only dragTime changes; lastTime stays as the position the updater
                // compares against.
                if (interactive) {
                    boolean hourHandDragged = isHourHand;
                    ClockTime time = getDragTime();
                    if (hourHandDragged) {
                        time.hour = AngleConversions.degreesToHours(currentAngle);
                    } else {
                        time.minute = AngleConversions.degreesToMinutes(currentAngle);
                    }
                }
                return true;
            }
            // Other actions, such as cancel, are not consumed.
            if (event.getActionMasked() != MotionEvent.ACTION_UP) {
                return false;
            }
            float angle = computeAngle(event.getX() - getCenterX(), event.getY() - getCenterX());
            currentAngle = angle - touchStartAngle + dragStartAngle;
            while (currentAngle < 0.0F) {
                currentAngle = currentAngle + 360.0F;
            }
            while (currentAngle >= 360.0F) {
                currentAngle = currentAngle - 360.0F;
            }
            // On release the raw angle goes into lastTime, so snapDragTime animates from this
            // release position to the rounded time.
            if (interactive) {
                boolean hourHandDragged = isHourHand;
                ClockTime time = getLastTime();
                if (hourHandDragged) {
                    time.hour = AngleConversions.degreesToHours(currentAngle);
                } else {
                    time.minute = AngleConversions.degreesToMinutes(currentAngle);
                }
                // TouchUp state makes the next updater pass call snapDragTime.
                setState(ClockState.RequestCurrentTimeTouchUp.ordinal());
            }
            return true;
        }
    };

    /**
     * Attached only to the hour-hand animation; its end posts the StateUpdater again, which keeps
     * the hand loop running.
     */
    private final Animation.AnimationListener animationEndListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            scheduleStateUpdate();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    };

    /**
     * Whether finishing setup shows the setup-done dialog and the ad wait; recomputed in
     * showBanner from purchase status and remote config.
     */
    private boolean showAdDialog = true;
    LinearLayout adContainer;
    /**
     * Guards showBanner so the banner ad loads once per activity.
     */
    private boolean bannerLoaded = false;
    /**
     * From the "fromRecent" extra; a successful unlock then only marks the detector service
     * unlocked and closes instead of opening MainAct.
     */
    private boolean fromRecent = false;
    /**
     * True when onCreate had no saved state; onResume shows the app-open ad only on such a start.
     */
    boolean freshStart = false;
    boolean fromIntro = false;
    boolean bannerShown = false;
    boolean needsReauth = false;
    /**
     * Milliseconds counted by advanceAfterDelay, growing by 500 per check.
     */
    int delayCounter = 0;
    /**
     * Cleared when the interstitial starts, which stops scheduleDelayedCheck from posting further
     * checks.
     */
    boolean delayEnabled = true;
    /**
     * Set once an interstitial is shown; onResume then takes its ad branch only when needsReauth
     * is also set.
     */
    boolean adPending = false;
    /**
     * Guards launchMain so the several paths that end setup open MainAct once.
     */
    boolean mainLaunched = false;
    boolean resultOk = false;
    /**
     * Starts the passcode recovery screen; registered while the activity is constructed, as the
     * result API requires registration before the activity starts, and a RESULT_OK return reaches
     * onRecoverResult.
     */
    ActivityResultLauncher<Intent> recoverLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> onRecoverResult(result));
    /**
     * Wrong unlock codes since the last recovery offer; reset to 0 when it reaches maxPassPrompt.
     */
    private int wrongAttempts = 0;

    /**
     * Receives the JPEG from the camera opened after wrong attempts and saves it off the
     * callback's thread.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        // Writes the raw JPEG under files/selfieVault, then overwrites it with a downscaled,
        // rotated, quality-30 copy and records it in SelfieDatabase under the label "Clock".
        private void savePicture(byte[] data) {
            String dir = getFilesDir() + "/selfieVault/";
            File folder = new File(dir);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // File name is the capture time to the second, so two photos in the same second share
            // a path and the later overwrites the earlier.
            String name = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(Calendar.getInstance().getTime());
            String path = dir + name + ".jpg";
            try {
                FileOutputStream stream = new FileOutputStream(path);
                stream.write(data);
                stream.close();
                stream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the image size first so inSampleSize can be chosen to fit within the
            // screen less 100 by 400 pixels before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = ImageUtils.calculateInSampleSize(options, screenWidth - 100, screenHeight - 400);
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // If rotation fails, the unrotated bitmap is kept.
            try {
                bitmap = flipBitmap(bitmap, cameraRotation);
            } catch (Exception e) {
            }
            try {
                FileOutputStream stream = new FileOutputStream(path);
                // Overwrites the same file with the smaller recompressed image.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream);
                stream.close();
                stream.flush();
                SelfieDatabase.getInstance(getApplicationContext()).insertPicture(path, name, "Clock");
                // Flags that a new photo is waiting to be seen.
                prefs.edit().putBoolean("isNew", true).apply();
                bitmap.recycle();
            } catch (IOException e) {
            }
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Decoding and writing run on a new single-thread executor so the work leaves the
            // callback's thread.
            Executors.newSingleThreadScheduledExecutor().execute(() -> savePicture(data));
        }
    };

    Camera.AutoFocusCallback autoFocusCallback;

    /**
     * The autofocus callback is built here because it calls an instance method; focusCamera passes
     * it to the camera.
     */
    public ClockAct() {
        autoFocusCallback = (success, focusedCamera) -> onAutoFocus(success, focusedCamera);
    }

    /**
     * Opens MainAct over a cleared stack, finishes this screen and shows any pending ad;
     * mainLaunched makes repeat calls from AdCallback, advanceAfterDelay or completeSetup do
     * nothing.
     */
    void launchMain() {
        if (mainLaunched) {
            return;
        }
        mainLaunched = true;
        Intent intent = new Intent(getApplicationContext(), MainAct.class);
        intent.putExtra("value", true);
        intent.putExtra("fromFake", false);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        AdManager.showPendingAd(this, null);
    }

    /**
     * Both cases end with the view GONE; when not hidden, its running animation is cleared first,
     * which also drops its fill-after rotation.
     */
    private void hideView(boolean hidden, View v) {
        if (hidden) {
            v.setVisibility(View.GONE);
            return;
        }
        v.clearAnimation();
        v.setVisibility(View.GONE);
    }

    /**
     * Asks the consent SDK for an update and shows the form if one is required; if consent from an
     * earlier run already allows ads, ads load at once.
     */
    private void initConsent() {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(this, params, () -> loadConsentForm(), error -> {
        });
        // loadAds guards itself, so calling it here and from the form callback initialises ads
        // once.
        if (consentInformation.canRequestAds()) {
            loadAds();
        }
    }

    private void loadConsentForm() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, error -> {
            if (consentInformation.canRequestAds()) {
                loadAds();
            }
        });
    }

    /**
     * updateBlink and applyBlink only forward to configureBlink.
     */
    private void updateBlink(boolean shouldBlink) {
        applyBlink(shouldBlink);
    }

    void applyBlink(boolean shouldBlink) {
        configureBlink(shouldBlink);
    }

    /**
     * While the live clock runs, true starts an endless fade of the colon, 400 ms each way, and
     * false stops it; when the clock is not running the colon is left as it is.
     */
    private void configureBlink(boolean shouldBlink) {
        if (clockRunning) {
            if (shouldBlink) {
                Animation animation = new AlphaAnimation(1.0F, 0.0F);
                animation.setRepeatMode(Animation.REVERSE);
                animation.setRepeatCount(Animation.INFINITE);
                animation.setDuration(400);
                colonView.startAnimation(animation);
                return;
            }
            colonView.clearAnimation();
        }
    }

    /**
     * Fills the three maps: hour12Map maps 1..11 to 13..23 and 12 to 0, hour24Map maps 13..24 to
     * 1..12, and tickMap doubles from 60, so key 1 is 60, key 2 is 120 and key 15 is 983040.
     */
    private void initDurations() {
        int hour = 12;
        int key;
        for (key = 1; key < 13; key++) {
            if (key == 12) {
                hour = 0;
            } else {
                hour++;
            }
            hour12Map.put(key, hour);
        }
        int mappedHour = 0;
        for (key = 13; key < 25; key++) {
            mappedHour++;
            hour24Map.put(key, mappedHour);
        }
        int tick = 60;
        for (key = 1; key < 16; key++) {
            tickMap.put(key, tick);
            tick *= 2;
        }
    }

    /**
     * The shared atomic flag lets only the first caller across the app initialise ads; when that
     * completes, the banner is shown unless it already was or the container is not yet bound.
     */
    private void loadAds() {
        if (MyApplication.getInstance().adsInitialized.getAndSet(true)) {
            return;
        }
        MyApplication.getInstance().initializeAds(status -> {
            if (!bannerShown && adContainer != null) {
                bannerShown = true;
                showBanner();
            }
        });
    }

    /**
     * Via showDialogButton, setViewVisibility and hideView this ends with the second hand GONE;
     * false also clears its animation.
     */
    private void hideSecondHand(boolean hidden) {
        showDialogButton(hidden, secondHand);
    }

    /**
     * Draws time, animating from previousTime when given, then records it as lastTime. When
     * nothing would change (time equals lastTime, and previousTime too if given) it only re-posts
     * the updater, which keeps the loop going without an animation to end.
     */
    private void moveHands(ClockTime time, ClockTime previousTime) {
        if (time != null) {
            if (previousTime == null) {
                if (getLastTime().sameAs(time)) {
                    scheduleStateUpdate();
                    return;
                }
                previousTime = null;
            } else if (getLastTime().sameAs(time) && time.sameAs(previousTime)) {
                scheduleStateUpdate();
                return;
            }
            // A null previousTime makes buildHandAnimations jump with a zero-length animation.
            displayTime(time, previousTime);
            getLastTime().copyFrom(time);
        }
    }

    /**
     * On a camera error the preview is detached and the camera released and nulled, so onDestroy
     * does not release it again.
     */
    private void onCameraError(int error, Camera errorCamera) {
        try {
            cameraPreview.setCamera(null);
            camera.release();
            camera = null;
        } catch (Exception e) {
        }
    }

    /**
     * Runs sizeLayout on the UI thread; called from onCreate, which is already on that thread, so
     * it runs at once.
     */
    void postSizeLayout() {
        runOnUiThread(this::sizeLayout);
    }

    private void tryAutoFocus() {
        try {
            focusCamera();
        } catch (Exception e) {
        }
    }

    /**
     * Polled every 500 ms after the setup-done dialog. With delayCounter at 0, 500 and 1000 it
     * only reschedules; from 1500 it shows a ready interstitial, whose AdCallback then opens
     * MainAct; at 3500 without a ready ad, about 4 s after the first post, it opens MainAct
     * itself.
     */
    private void advanceAfterDelay() {
        if (delayCounter > 1000 && AdManager.isInterstitialReady()) {
            adPending = true;
            AdManager.showInterstitial(this, new AdCallback(this));
        } else if (delayCounter <= 3000) {
            scheduleDelayedCheck();
        } else {
            launchMain();
        }
        delayCounter += 500;
    }

    /**
     * Builds the small or full native-ad view, as chosen from remote config in showBanner, and
     * places it in the ad container.
     */
    private void showNativeAd(boolean small, NativeAd ad, NativeAdHolder holder) {
        View view = small ? NativeAdViews.createSmallView(this, ad) : NativeAdViews.createView(this, ad, true);
        AdManager.showNativeView(adContainer, view);
    }

    /**
     * A successful recovery sets resultOk and clears needsReauth, so the next onResume returns
     * before the app-open ad.
     */
    private void onRecoverResult(ActivityResult result) {
        if (result.getResultCode() != RESULT_OK) {
            return;
        }
        resultOk = true;
        needsReauth = false;
    }

    /**
     * Takes the photo whether focus succeeded or not and hands it to pictureCallback; errors, such
     * as a released camera, are ignored.
     */
    private void onAutoFocus(boolean success, Camera focusedCamera) {
        try {
            focusedCamera.takePicture(() -> {
            }, null, pictureCallback);
        } catch (Exception e) {
        }
    }

    /**
     * Help dialog without video, posted from onCreate when the demo dialog is due.
     */
    private void showStaticIntroDialog() {
        showIntroDialog(false);
    }

    /**
     * Help button handler; shows the dialog with the intro video.
     */
    private void openHelpDialog(View view) {
        showIntroDialog(true);
    }

    /**
     * Handles OK by mode, in this priority: fake-code setup, passcode change, unlock once a
     * passcode exists, else first-time setup. Each two-step flow freezes the first code on the
     * first press and compares the confirmation on the second. The hands go back to zero later
     * through the updater, not within this call, so the codes read here are not overwritten before
     * use.
     */
    private void onOkClicked(View view) {
        // Disarms tick sounds until the next touch.
        touched = false;
        touchReleased = false;
        boolean fromSecurityWay = getIntent().getBooleanExtra("FromSecurityWay", false);
        boolean fromChangeWay = getIntent().getBooleanExtra("FromChangeWay", false);
        // Screens opened to set or change security go straight into change mode on every press.
        if (fromSecurityWay || fromChangeWay) {
            enterChangeMode();
        }
        // Fake-code setup: rejects "1010", which unlock uses for recovery, a code equal to the
        // real passcode, and all zeros, then asks for confirmation.
        if (fakeMode) {
            resetState();
            if (!firstEntryDone) {
                setState(ClockState.RequestZeroTimeAnimation.ordinal());
                // Literal 2 is the ordinal of RequestZeroTimeAnimation; writing it into the
                // updater directly makes a pass already queued return to zero too.
                updateRunnable.setState(2);
                if (passcodeEntry.equals("1010")) {
                    playErrorSound();
                    Toast.makeText(getApplicationContext(), R.string.msgFakeCodeReserved, Toast.LENGTH_LONG).show();
                    firstEntryDone = false;
                    return;
                }
                if (passcodeEntry.equals(passcode)) {
                    playErrorSound();
                    Toast.makeText(getApplicationContext(), R.string.msgFakeSameAsPasscode, Toast.LENGTH_LONG).show();
                    firstEntryDone = false;
                    return;
                }
                if (passcodeEntry.equals("0000")) {
                    playErrorSound();
                    Toast.makeText(getApplicationContext(), R.string.msgFakeCodeZero, Toast.LENGTH_LONG).show();
                    firstEntryDone = false;
                    return;
                }
                firstEntryDone = true;
                // When a fake code already exists only a notice is shown, but the next press still
                // goes to confirmation.
                if (!fakeEnabled) {
                    showPrompt(2, fakeMode);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.msgFakeCodeExists, Toast.LENGTH_LONG).show();
                }
            } else if (!confirmStarted) {
                setState(ClockState.RequestZeroTimeAnimation.ordinal());
                updateRunnable.setState(2);
                confirmStarted = true;
                if (passcodeEntry.equals(passcodeConfirm)) {
                    saveFakePasscode(passcodeConfirm);
                } else {
                    playErrorSound();
                    Toast.makeText(getApplicationContext(), R.string.msgCodesDoNotMatch, Toast.LENGTH_LONG).show();
                    firstEntryDone = false;
                    confirmStarted = false;
                    showPrompt(1, fakeMode);
                }
            }
            return;
        }
        // Change mode, also entered after the current-passcode check below. Neither code may be
        // all zeros or equal the fake code; the first press only shows the confirm message.
        if (isChangingPasscode) {
            resetState();
            if (!firstEntryDone) {
                setState(ClockState.RequestZeroTimeAnimation.ordinal());
                updateRunnable.setState(2);
                firstEntryDone = true;
                // Both codes are checked because passcodeConfirm still follows the dial at this
                // point.
                if (!passcodeEntry.equals("0000") && !passcodeConfirm.equals("0000")) {
                    if (passcodeEntry.equals(fakePasscode) || passcodeConfirm.equals(fakePasscode)) {
                        Toast.makeText(getApplicationContext(), R.string.msgPasscodeSameAsFake, Toast.LENGTH_LONG).show();
                        playErrorSound();
                        firstEntryDone = false;
                        confirmStarted = false;
                        return;
                    }
                    messagePanel.setVisibility(View.VISIBLE);
                    messageView.setText(R.string.msgConfirmNewPasscode);
                } else {
                    playErrorSound();
                    Toast.makeText(this, R.string.msgZeroNotAllowed, Toast.LENGTH_SHORT).show();
                    firstEntryDone = false;
                    confirmStarted = false;
                }
            } else if (!confirmStarted) {
                setState(ClockState.RequestZeroTimeAnimation.ordinal());
                updateRunnable.setState(2);
                confirmStarted = true;
                if (passcodeEntry.equals(passcodeConfirm)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.msgPasscodeSetPrefix) + " '" + passcodeConfirm + "' "
                            + getString(R.string.msgPasscodeChangedSuffix), Toast.LENGTH_LONG).show();
                    // Saving the new passcode also re-arms the demo dialog.
                    prefs.edit().putString("passcode", passcodeConfirm).putBoolean("doShowDemoDialog", true).apply();
                    // From the security flow setup completes; a plain change only closes the
                    // screen.
                    if (fromSecurityWay) {
                        completeSetup();
                    } else {
                        finish();
                    }
                } else {
                    playErrorSound();
                    messagePanel.setVisibility(View.VISIBLE);
                    messageView.setText(R.string.msgCodesDoNotMatch);
                    firstEntryDone = false;
                    confirmStarted = false;
                }
            }
        } else if (prefs.getBoolean(securityKey, false)) {
            // Authorising a change: the entered code must match the current passcode before change
            // mode starts; a wrong code keeps this mode so the user can retry.
            if (confirmingPasscode) {
                resetState();
                if (++confirmAttempts >= 2) {
                    if (enteredPasscode.equals(passcode)) {
                        playClickSound();
                        confirmingPasscode = false;
                        confirmAttempts = 0;
                        enterChangeMode();
                        messagePanel.setVisibility(View.VISIBLE);
                        messageView.setText(R.string.msgEnterPasscode);
                    } else {
                        playErrorSound();
                        Toast.makeText(getApplicationContext(), R.string.msgWrongCurrentPasscode, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
            } else {
                // Real passcode is checked before the fake one, so with both at the default "0030"
                // that code opens the real vault.
                if (enteredPasscode.equals(passcode)) {
                    completeSetup();
                    return;
                }
                // All zeros is never accepted here; it only shows the hint arrow.
                if (enteredPasscode.equals("0000")) {
                    Toast.makeText(this, R.string.msgZeroHint, Toast.LENGTH_LONG).show();
                    showHintArrow();
                    return;
                }
                // The fake code opens the decoy vault only when enabled; otherwise it counts as
                // wrong but not toward recovery or the photo.
                if (enteredPasscode.equals(fakePasscode)) {
                    if (fakeEnabled) {
                        openFakeVault();
                        return;
                    }
                    playErrorSound();
                    Toast.makeText(getApplicationContext(), R.string.msgWrongPasscode, Toast.LENGTH_SHORT).show();
                    resetState();
                } else if (enteredPasscode.equals("1010")) {
                    // "1010" opens passcode recovery after the first OK press
                    if (okPressed) {
                        // Recovery receives the stored question and e-mail; openRecovery checks
                        // that some option exists.
                        openRecovery(prefs.getString("question", ""), prefs.getString("regEmail", ""));
                    } else {
                        resetState();
                    }
                } else if (okPressed) {
                    resetState();
                    playErrorSound();
                    onWrongAttempt();
                    Toast.makeText(getApplicationContext(), R.string.msgWrongPasscode, Toast.LENGTH_SHORT).show();
                } else {
                    resetState();
                }
            }
        } else if (passcodeEntry.equals("0000") || passcodeConfirm.equals("0000")) {
            playErrorSound();
            Toast.makeText(this, R.string.msgZeroNotAllowed, Toast.LENGTH_LONG).show();
            FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("CenterPressedAtZero", null);
            if (hintArrow.getVisibility() != View.VISIBLE) {
                showHintArrow();
            }
        } else if (!firstEntryDone) {
            setState(ClockState.RequestZeroTimeAnimation.ordinal());
            updateRunnable.setState(2);
            firstEntryDone = true;
            showPrompt(2, fakeMode);
        } else if (!confirmStarted) {
            setState(ClockState.RequestZeroTimeAnimation.ordinal());
            updateRunnable.setState(2);
            confirmStarted = true;
            if (!passcodeEntry.equals(passcodeConfirm)) {
                playErrorSound();
                Toast.makeText(getApplicationContext(), R.string.msgCodesDoNotMatch, Toast.LENGTH_LONG).show();
                firstEntryDone = false;
                confirmStarted = false;
                showPrompt(1, fakeMode);
            } else {
                LockHelper.initialize(this);
                LockHelper.refresh(this);
                Toast.makeText(getApplicationContext(), getString(R.string.msgPasscodeSetPrefix) + " '" + passcodeConfirm + "' "
                        + getString(R.string.msgPasscodeSetSuffix), Toast.LENGTH_LONG).show();
                prefs.edit().putString("passcode", passcodeConfirm).apply();
                prefs.edit().putBoolean("welcome", true).apply();
                // The pattern screen's result arrives in onActivityResult with code 114, which
                // completes setup.
                if (FirebaseRemoteConfig.getInstance().getBoolean("setUpBackUpPatternAfterSignUp")) {
                    setUpBackupPattern();
                } else {
                    completeSetup();
                }
            }
        }
        // Reached by every press that did not return early, including the first wrong unlock.
        okPressed = true;
    }

    /**
     * Hides the app-open ad overlay when the ad flow ends, whether or not an ad was shown.
     */
    private void hideAdView(View view, boolean shown) {
        view.setVisibility(View.GONE);
    }

    /**
     * Replay button: restarts the intro video and hides the button.
     */
    private void replayVideo(View venue) {
        videoView.start();
        venue.setVisibility(View.GONE);
    }

    /**
     * After the first completion the video restarts once; after the second the replay button
     * appears. The counter is a one-slot array so the lambda can change it.
     */
    private void onVideoCompleted(int[] counter, ImageView replay, MediaPlayer mp) {
        if (counter[0] < 1) {
            counter[0] += 1;
            videoView.start();
        } else replay.setVisibility(View.VISIBLE);
    }

    /**
     * Closes the intro dialog and stops a visible video; errors from the video view are ignored.
     */
    private void closeIntroDialog(Dialog dialog, View view) {
        dialog.dismiss();
        try {
            View video = this.videoView;
            if (video != null && video.getVisibility() == View.VISIBLE) {
                this.videoView.stopPlayback();
                this.videoView.suspend();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sound helpers play their sample at the shared volume only when sound is enabled in
     * preferences.
     */
    private void playClickSound() {
        if (soundEnabled) {
            soundPool.play(soundClick, volume, volume, 1, 0, 1f);
        }
    }

    /**
     * Sizes the digital readout to the screen. margin is floor(shortSide / densityDpi * 10); scale
     * fits the short side, less two margins and, when width is not the short side, the status bar,
     * to a 640-pixel design. E.g. 1080x2340 at 440 dpi: margin 24, scale (1080 - 48) / 640 =
     * 1.6125, tallest branch: digits 48x79 px, top margin 58 px.
     */
    private void sizeLayout() {
        // Status bar height comes from the platform dimension; 0 when the resource is not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        float margin = (float) Math.floor((widthPixels < heightPixels ? (float) widthPixels : heightPixels)
                / metrics.densityDpi * 10.0F);
        float scale = (widthPixels < heightPixels ? widthPixels - margin * 2.0F
                : heightPixels - margin * 2.0F - statusBarHeight) / 640.0F;
        // Three buckets: small screens, large screens split by height into three, and everything
        // else.
        if (widthPixels <= 480 && heightPixels <= 900) {
            float digitWidth = 33.0F * scale;
            float digitHeight = 55.5F * scale;
            margins(findViewById(R.id.digits_container), scale * 39.0F, 0.0F, 0.0F, 0.0F);
            resize(this.hourTensView, digitWidth, digitHeight);
            resize(this.hourOnesView, digitWidth, digitHeight);
            resize(this.colonView, 22.0F, digitHeight);
            resize(this.minuteTensView, digitWidth, digitHeight);
            resize(this.minuteOnesView, digitWidth, digitHeight);
        } else if (widthPixels >= 1080 && heightPixels >= 1700) {
            float digitWidth;
            float digitHeight;
            float topMargin;
            if (heightPixels <= 1800) {
                digitWidth = 32.0F * scale;
                digitHeight = 53.0F * scale;
                topMargin = scale * 40.0F;
            } else if (heightPixels > 2020) {
                digitWidth = 30.0F * scale;
                digitHeight = 49.0F * scale;
                margins(findViewById(R.id.digits_container), scale * 36.0F, 0.0F, 0.0F, 0.0F);
                resize(this.hourTensView, digitWidth, digitHeight);
                resize(this.hourOnesView, digitWidth, digitHeight);
                // Colon width here is a fixed pixel count, not scaled.
                resize(this.colonView, 38.5F, digitHeight);
                resize(this.minuteTensView, digitWidth, digitHeight);
                resize(this.minuteOnesView, digitWidth, digitHeight);
                this.dialView.setBackgroundResource(R.drawable.clock_dial);
                this.colonView.setBackgroundResource(R.drawable.clock_colon);
                return;
            } else {
                digitWidth = 32.0F * scale;
                digitHeight = 53.0F * scale;
                topMargin = scale * 43.0F;
            }
            margins(findViewById(R.id.digits_container), topMargin, 0.0F, 0.0F, 0.0F);
            resize(this.hourTensView, digitWidth, digitHeight);
            resize(this.hourOnesView, digitWidth, digitHeight);
            resize(this.colonView, 36.0F, digitHeight);
            resize(this.minuteTensView, digitWidth, digitHeight);
            resize(this.minuteOnesView, digitWidth, digitHeight);
        } else {
            float digitWidth = scale * 33.0F;
            float digitHeight = 54.0F * scale;
            margins(findViewById(R.id.digits_container), scale * 43.0F, 0.0F, 0.0F, 0.0F);
            resize(this.hourTensView, digitWidth, digitHeight);
            resize(this.hourOnesView, digitWidth, digitHeight);
            resize(this.colonView, 33.0F, digitHeight);
            resize(this.minuteTensView, digitWidth, digitHeight);
            resize(this.minuteOnesView, digitWidth, digitHeight);
        }
        // Dial and colon images are set after sizing in every branch.
        this.dialView.setBackgroundResource(R.drawable.clock_dial);
        this.colonView.setBackgroundResource(R.drawable.clock_colon);
    }

    /**
     * Shows an ad when remote "signUpAd" is on, or when welcome is done and the live clock runs;
     * otherwise the container is hidden. "ClockBanner" off selects a native ad with a 187 or 125
     * dp minimum height; on selects a banner, and with ads off or purchased the container is
     * hidden.
     */
    private void showBanner() {
        boolean signUpAd = FirebaseRemoteConfig.getInstance().getBoolean("signUpAd");
        // Also decides whether completeSetup shows the setup-done dialog.
        this.showAdDialog = !FileUtils.isPlusPurchased() && !FirebaseRemoteConfig.getInstance().getBoolean("doesLoadDialog");
        if ((welcomeDone || signUpAd) && (signUpAd || clockRunning)) {
            if (!FirebaseRemoteConfig.getInstance().getBoolean("ClockBanner")) {
                if (!MyApplication.adsEnabled || FileUtils.isPlusPurchased()) {
                    adContainer.setVisibility(View.GONE);
                }
                boolean small = FirebaseRemoteConfig.getInstance().getBoolean("smallOneClock");
                adContainer.setMinimumHeight(FileUtils.dpToPx(this, small ? 187 : 125));
                AdManager.loadNativeAd(this, (ad, holder) -> showNativeAd(small, ad, holder));
                return;
            }
            if (MyApplication.adsEnabled && !FileUtils.isPlusPurchased()) {
                boolean collapsible = FirebaseRemoteConfig.getInstance().getBoolean("doesClockCollapse");
                // The banner loads once per activity.
                if (!bannerLoaded) {
                    bannerLoaded = true;
                    AdManager.loadBanner(this, collapsible, this.adContainer);
                }
                return;
            }
        }
        adContainer.setVisibility(View.GONE);
    }

    /**
     * Forward to postCurrentState, used by animation ends and by moveHands.
     */
    private void scheduleStateUpdate() {
        postCurrentState();
    }

    /**
     * Final step of the successful paths. In fake mode it stores the fake code; otherwise it
     * records that security is set, then closes when opened from the recent-app detector, shows
     * the setup-done dialog and starts the ad wait, or opens MainAct directly.
     */
    private void completeSetup() {
        if (fakeMode) {
            saveFakePasscode(prefs.getString(fakePasscodeKey, "0030"));
            finish();
        } else {
            playSuccessSound();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(securityKey, true);
            editor.putBoolean("security_exist", true);
            if (showDemoDialog) {
                // Turns off the demo dialog that was pending at launch.
                editor.putBoolean("doShowDemoDialog", false);
            }
            editor.apply();
            if (fromRecent) {
                // Sets the detector service's static unlocked flag before closing.
                com.services.CurrentAppDetectServ.unlocked = true;
                finish();
                return;
            }
            if (showAdDialog && !FileUtils.isPlusPurchased()) {
                View view = getLayoutInflater().inflate(R.layout.setup_done_dialog, null);
                AlertDialog dialog = new MaterialAlertDialogBuilder(this).create();
                dialog.setView(view.getRootView());
                dialog.show();
                scheduleDelayedCheck();
            } else {
                launchMain();
            }
        }
    }

    private void playTickSound() {
        if (soundEnabled) {
            soundPool.play(soundTick, volume, volume, 1, 0, 1f);
        }
    }

    /**
     * Posts one advanceAfterDelay check after 500 ms, unless an interstitial has started.
     */
    private void scheduleDelayedCheck() {
        if (!delayEnabled) return;
        new Handler().postDelayed(() -> advanceAfterDelay(), 500);
    }

    private void playErrorSound() {
        if (soundEnabled) {
            soundPool.play(soundError, volume, volume, 1, 0, 1f);
        }
    }

    private void playSuccessSound() {
        if (soundEnabled) {
            soundPool.play(soundSuccess, volume, volume, 1, 0, 1f);
        }
    }

    /**
     * Copies currentState into the updater and posts it on the dial view; does nothing while
     * paused or before the updater exists.
     */
    private void postCurrentState() {
        if (timeUpdating) {
            StateUpdater updater = this.updateRunnable;
            if (updater != null) {
                updater.setState(currentState);
                dialView.post(this.updateRunnable);
            }
        }
    }

    /**
     * Turns the short way round when going backwards is longer than wrapping forward: from 444 to
     * 90, backwards is 354 and forwards 6, so the start becomes 84 and the hand turns 6 degrees.
     */
    private Animation getClockAnimation(float angleFrom, float angleTo, float pX, float pY, int animTime) {
        if (angleFrom - angleTo > angleTo + 360 - angleFrom) {
            angleFrom -= 360;
        }

        return createRotation(angleFrom, angleTo, pX, pY, animTime);
    }

    /**
     * Rotates by angle degrees with filtering and returns a new bitmap.
     */
    private Bitmap flipBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Pivot is in absolute pixels; fillAfter keeps the hand at its end angle once the animation
     * ends, otherwise it would return to its layout angle.
     */
    private Animation createRotation(float angleFrom, float angleTo, float pivotX,
                                     float pivotY, int animTime) {

        RotateAnimation rotation = new RotateAnimation(angleFrom,
                angleTo, pivotX, pivotY);
        rotation.setFillAfter(true);
        rotation.setDuration(animTime);
        return rotation;
    }

    /**
     * Requires the view's layout params to be MarginLayoutParams; values are truncated to whole
     * pixels.
     */
    private static void margins(View view, float top, float left, float bottom, float right) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.topMargin = (int) top;
        layoutParams.leftMargin = (int) left;
        layoutParams.bottomMargin = (int) bottom;
        layoutParams.rightMargin = (int) right;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Starts the hand animations and updates the digital readout for the same time.
     */
    private void displayTime(ClockTime time, ClockTime previousTime) {
        if (time != null) {
            startHandAnimations(time, previousTime);

            showTimeDigits(time);
        }
    }

    private void startHandAnimations(ClockTime time, ClockTime previousTime) {
        buildHandAnimations(time, previousTime);
    }

    /**
     * Truncates to whole pixels and reapplies the params so the size takes effect.
     */
    private static void resize(View v, float width, float height) {
        ViewGroup.LayoutParams par = v.getLayoutParams();
        par.width = (int) width;
        par.height = (int) height;
        v.setLayoutParams(par);
    }

    /**
     * Builds three rotations to time. Targets add 90 degrees to the AngleConversions result; for a
     * live time the minute hand includes seconds and the hour hand includes minutes. Starts use 6
     * degrees per second or minute and 30 per hour, plus the same fractions if previousTime was
     * live.
     */
    private void buildHandAnimations(ClockTime time, ClockTime previousTime) {
        if (time == null) {
            return;
        }

        float toSecondAngle = AngleConversions.secondToDegrees(time.second) + 90f;
        float toMinuteAngle = AngleConversions.minutesToDegrees(time.minute) + 90f;
        float toHourAngle = AngleConversions.hoursToDegrees(time.hour) + 90f;
        if (time.isNow) {
            toMinuteAngle = AngleConversions.minuteWithSecondsToDegrees(time.minute, time.second) + 90f;
            toHourAngle = AngleConversions.hourMinutesToDegrees(time.hour, time.minute) + 90f;
        }

        float fromSecondAngle;
        float fromMinuteAngle;
        float fromHourAngle;
        int animTime;
        // Only a changed previous time animates, over 300 ms: a live 3:30:00 starts the hour hand
        // at 3*30 + 90 + 30/60*30 = 195. Otherwise start equals target and the zero-length
        // animation just places the hands.
        if (previousTime != null && !previousTime.sameAs(time)) {
            float previousSecond = previousTime.second;
            fromSecondAngle = previousSecond * 6f + 90f;
            float previousMinute = previousTime.minute;
            fromMinuteAngle = previousMinute * 6f + 90f;
            fromHourAngle = previousTime.hour * 5f * 6f + 90f;
            if (previousTime.isNow) {
                fromMinuteAngle += previousSecond / 60f * 6f;
                fromHourAngle += previousMinute / 60f * 5f * 6f;
            }
            animTime = 300;
        } else {
            fromMinuteAngle = toMinuteAngle;
            fromSecondAngle = toSecondAngle;
            fromHourAngle = toHourAngle;
            animTime = 0;
        }

        Animation secondAnimation = getClockAnimation(fromSecondAngle, toSecondAngle, getCenterX(), getCenterY(), animTime);
        Animation minuteAnimation = getClockAnimation(fromMinuteAngle, toMinuteAngle, getCenterX(), getCenterY(), animTime);
        Animation hourAnimation = getClockAnimation(fromHourAngle, toHourAngle, getCenterX(), getCenterY(), animTime);

        // Only the hour animation carries the listener, so one loop pass follows each redraw.
        hourAnimation.setAnimationListener(this.animationEndListener);

        // Second hand runs only on the live clock; during input it is hidden.
        if (!interactive) {
            secondHand.setVisibility(View.VISIBLE);
            secondHand.startAnimation(secondAnimation);
        } else {
            secondHand.setVisibility(View.GONE);
        }
        minuteHand.startAnimation(minuteAnimation);
        hourHand.startAnimation(hourAnimation);
    }

    /**
     * Shows the help dialog. withVideo false swaps in the help image and text; true plays the
     * bundled video unless the screen is under 1200 pixels tall, when the video view is hidden.
     */
    private void showIntroDialog(boolean withVideo) {
        // Showing a dialog on a finishing or destroyed activity is skipped.
        if (isFinishing() || FileUtils.isActivityDestroyed(this)) {
            return;
        }
        Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        View view = getLayoutInflater().inflate(R.layout.intro_dialog, null);
        VideoView video = view.findViewById(R.id.intro_video);
        videoView = video;
        if (!withVideo) {
            video.setVisibility(View.GONE);
            ((ImageView) view.findViewById(R.id.intro_image)).setImageResource(R.drawable.help_image);
            ((TextView) view.findViewById(R.id.intro_text)).setText(R.string.msgHelpText);
        } else if (screenHeight < 1200) {
            video.setVisibility(View.GONE);
        } else {
            // android.resource URI for the raw video in this package.
            Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro_video);
            videoView.setVideoURI(uri);
            ImageView replayButton = view.findViewById(R.id.replay_button);
            int[] playCount = new int[1];
            replayButton.setOnClickListener(this::replayVideo);
            videoView.setOnCompletionListener(player -> onVideoCompleted(playCount, replayButton, player));
            videoView.start();
        }
        view.findViewById(R.id.close_button).setOnClickListener(v -> closeIntroDialog(dialog, v));
        dialog.setContentView(view);
        // The window token may already be gone; then the dialog is not shown.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
        }
    }

    private void setUpBackupPattern() {
        launchPatternActivity();
    }

    /**
     * Shows the arrow and plays its animation: 100 px right and 40 px down over 1 s, played three
     * times, restarted every 3.5 s by the timer. Returns early if it is already visible.
     */
    private void showHintArrow() {
        if (hintArrow.getVisibility() == View.VISIBLE) {
            return;
        }
        hintArrow.setVisibility(View.VISIBLE);
        hintAnimation = new TranslateAnimation(0.0F, 100.0F, 0.0F, 40.0F);
        hintAnimation.setDuration(1000L);
        hintAnimation.setRepeatCount(2);
        hintAnimation.setRepeatMode(Animation.RESTART);
        hintArrow.startAnimation(hintAnimation);
        hintTimer.cancel();
        hintTimer = new Timer();
        hintTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on the timer's own thread, so the view work is sent to the UI
                // thread.
                runOnUiThread(() -> hintArrow.startAnimation(hintAnimation));
            }
        }, 0L, 3500L);
    }

    /**
     * Puts the dial into input mode: touch listener on, colon blink off, second hand hidden. The
     * stored state is RequestUpdateTime when timeFrozen, else zero, but the updater itself is set
     * to zero for its next pass. Requires updateRunnable to exist.
     */
    private void startDialInput() {
        boolean keepTime = timeFrozen;
        interactive = true;
        ClockState state;
        if (keepTime) {
            dialView.setOnTouchListener(dialTouchListener);
            updateBlink(false);
            hideSecondHand(false);
            state = ClockState.RequestUpdateTime;
        } else {
            dialView.setOnTouchListener(dialTouchListener);
            updateBlink(false);
            hideSecondHand(false);
            state = ClockState.RequestZeroTimeAnimation;
        }
        setState(state.ordinal());
        updateRunnable.setState(2);
    }

    /**
     * Latest ClockAct set in onCreate, or null before any.
     */
    public static ClockAct getInstance() {
        return instance;
    }

    /**
     * Opens pattern creation tinted with the pattern colour; request code 114 is handled in
     * onActivityResult.
     */
    private void launchPatternActivity() {
        Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, this, LockPatternActivity.class);

        int color = ContextCompat.getColor(this, R.color.pattern_color);
        intent.putExtra("colorCode", color);

        startActivityForResult(intent, 114);
    }

    /**
     * Lazy getters create their ClockTime on first use, so callers never receive null.
     */
    private ClockTime getLastTime() {
        if (this.lastTime == null) {
            this.lastTime = new ClockTime();
        }
        return this.lastTime;
    }

    /**
     * Restarts the loop: allow posts, select the live-time state and post once.
     */
    private void enableUpdates() {
        this.timeUpdating = true;
        currentState = ClockState.RequestUpdateTime.ordinal();
        this.postCurrentState();
    }

    private ClockTime getNowTime() {
        if (nowTime == null) {
            this.nowTime = new ClockTime();
        }
        return nowTime;
    }

    /**
     * Posts stop, so the loop ends after the pass in progress.
     */
    private void disableUpdates() {
        timeUpdating = false;
    }

    /**
     * Enters input mode and, when the live clock was running, hides the second hand once more.
     */
    private void resetInput() {
        boolean wasRunning = clockRunning;
        startDialInput();
        if (wasRunning) {
            hideSecondHand(false);
        }
    }

    /**
     * Angle of a point from the centre, 0 straight up and rising clockwise, in [0, 360). E.g. (10,
     * -10) gives 45, (10, 10) gives 135, (-10, 10) gives 225, (-10, -10) gives 315; points on the
     * axes give 0, 90, 180 or 270, and (0, 0) gives 0.
     */
    public static float computeAngle(float deltaX, float deltaY) {
        if (deltaX != 0.0F && deltaY != 0.0F) {
            if (deltaX > 0.0F && deltaY > 0.0F) {
                return (float) Math.toDegrees(Math.atan(deltaY / deltaX)) + 90.0F;
            }
            if (deltaX > 0.0F && deltaY < 0.0F) {
                return (float) Math.toDegrees(Math.atan(deltaX / -deltaY));
            }
            if (!(deltaX >= 0.0F) && !(deltaY <= 0.0F)) {
                return (float) Math.toDegrees(Math.atan(-deltaX / deltaY)) + 180.0F;
            }
            return (float) Math.toDegrees(Math.atan(-deltaY / -deltaX)) + 270.0F;
        }
        if (deltaX == 0.0F) {
            if (deltaY <= 0.0F) {
                return 0.0F;
            }
            return 180.0F;
        }
        if (deltaX >= 0.0F) {
            return 90.0F;
        }
        return 270.0F;
    }

    /**
     * Forwards to setViewVisibility, which forwards to hideView.
     */
    private void showDialogButton(boolean hidden, View v) {
        setViewVisibility(hidden, v);
    }

    private void setViewVisibility(boolean hidden, View v) {
        hideView(hidden, v);
    }

    /**
     * Listens for a fingerprint when onCreate set up the helper; a failed read vibrates 100 ms and
     * a match unlocks through completeSetup. Called from onCreate and onStart; errors are ignored.
     */
    void startFingerprint() {
        FingerprintAuthenticator helper = fingerprintHelper;
        if (helper == null) return;
        try {
            helper.startAuthentication(fingerprintManager, cryptoObject, new FingerprintAuthenticator.Callback() {
                @Override
                public void onError() {
                    if (vibrator != null) vibrator.vibrate(100);
                }

                @Override
                public void onSuccess() {
                    completeSetup();
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Jumps the hands to the wall-clock time without animation. If the clock is not running, it
     * then resets input and returns to zero.
     */
    public void displayCurrentTime() {
        this.secondHand.setVisibility(View.VISIBLE);
        this.getNowTime().setFromCalendar(Calendar.getInstance(), true);
        this.moveHands(this.getNowTime(), null);
        if (!this.clockRunning && this.updateRunnable != null) {
            this.resetState();
            this.returnToZero();
        }
    }

    /**
     * Returns the hands to 0:00, animating from lastTime when it differs, unless the
     * pending-finish case applies.
     */
    public void returnToZero() {
        if (!interactive && pendingFinish > 0) {
            pendingFinish = -1;
            setState(ClockState.Finish.ordinal());
        } else {
            moveHands(getZeroTime(), getLastTime());
            hideSecondHand(false);
        }
    }

    /**
     * Redraws dragTime without animation; while it is unchanged moveHands only reposts, so this
     * forms the per-frame loop of a drag.
     */
    public void showDragTime() {
        this.moveHands(this.getDragTime(), null);
    }

    /**
     * Rounds dragTime to whole hours and minutes, wrapping 12 to 0 and 60 to 0, animates from
     * lastTime (the release position) to it, then re-syncs dragTime with lastTime and returns to
     * the Moving state.
     */
    public void snapDragTime() {
        ClockTime time = this.getDragTime();
        time.hour = (float) Math.round(time.hour);
        if (time.hour > 11) {
            time.hour -= 12;
        }
        time.minute = (float) Math.round(time.minute);
        if (time.minute > 59) {
            time.minute -= 60;
        }
        moveHands(time, getLastTime());
        setState(ClockState.RequestCurrentTimeMoving.ordinal());
        getDragTime().copyFrom(getLastTime());
    }

    /**
     * isDragging is only stored here; stopDragging also selects the live-time state.
     */
    public void startDragging() {
        this.isDragging = true;
    }

    public void stopDragging() {
        setState(ClockState.RequestUpdateTime.ordinal());
        this.isDragging = false;
    }

    /**
     * Sets input up once per screen, after the intro animation: picks the flags and message for
     * fake, authorise-change or change flows, enters input mode, stops the live clock and sets
     * changeStage from preferences. A frozen time instead returns to zero and resets input.
     */
    public void startPasscodeEntry() {

        if (timeFrozen) {
            returnToZero();
            resetInput();
        } else if (firstPress) {

            if (fakeMode) {
                int count = fakeCodeCount;
                // A fake code saved before blocks another; the first fake setup starts with clean
                // flags.
                if (count == 0) {
                    this.firstEntryDone = false;
                    this.confirmStarted = false;
                }
                if (count > 0) {
                    Toast.makeText(getApplicationContext(), R.string.msgChangeLocked, Toast.LENGTH_LONG).show();
                }
            } else if (welcomeDone) {
                boolean fromSecurityWay = getIntent().getBooleanExtra("FromSecurityWay", false);
                boolean fromChangeWay = getIntent().getBooleanExtra("FromChangeWay", false);

                // Change screens not opened from the security flows must first confirm the current
                // passcode.
                if (!fromSecurityWay && !fromChangeWay) {
                    this.confirmingPasscode = true;
                    this.confirmAttempts = 1;
                    this.messagePanel.setVisibility(View.VISIBLE);
                    this.messageView.setText(R.string.msgSetPasscodeFirst);
                } else {
                    this.confirmingPasscode = false;
                    this.messagePanel.setVisibility(View.VISIBLE);
                    this.messageView.setText(R.string.msgEnterPasscode);
                    this.firstEntryDone = false;
                    this.confirmStarted = false;
                }
            }
            resetInput();

            secondHand.setVisibility(View.INVISIBLE);
            this.clockRunning = false;
            if (prefs.getBoolean("byChange", false)) {
                changeStage = -1;
            } else changeStage = 0;

            dialView.setOnTouchListener(dialTouchListener);

            updateBlink(false);
            hideSecondHand(false);
            firstPress = false;
        }
    }

    /**
     * Opens recovery only when a security question, e-mail or backup pattern is on file; otherwise
     * a toast says no option exists.
     */
    public void openRecovery(String question, String email) {
        boolean patternSet = prefs.getBoolean("isPatternSet", false);
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(question) && !patternSet) {
            Toast.makeText(getApplicationContext(), R.string.msgNoRecoveryOption, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, CodeRecoverAct.class);
            recoverLauncher.launch(intent);
        }
    }

    /**
     * Correct fake code: in fake mode it is re-saved; otherwise MainAct opens in decoy mode with a
     * custom transition.
     */
    public void openFakeVault() {
        if (fakeMode) {
            saveFakePasscode(prefs.getString(fakePasscodeKey, "0030"));
            finish();
        } else {
            playSuccessSound();
            LockHelper.refresh(this);
            Intent intent = new Intent(getApplicationContext(), MainAct.class);
            intent.putExtra("fromFake", true);
            intent.putExtra("fromView", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            AdManager.showPendingAd(this, null);
            overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
        }
    }

    /**
     * Zero-length rotation used for its end callback: once it ends, the updater exists, the live
     * time is drawn, input is reset and passcode entry begins.
     */
    public void startIntroAnimation() {
        Animation animation = buildRotateAnimation(0, 0, getCenterX(), getCenterY(), 0);
        hourHand.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ClockAct.this.updateRunnable = new StateUpdater();
                displayCurrentTime();
                resetInput();
                startPasscodeEntry();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Before welcome is done, stores the screen size and shows the set (step 1) or confirm prompt;
     * the hint arrow runs only until a confirm prompt has been shown. In fake mode without an
     * enabled fake code it shows the fake prompts instead; otherwise it does nothing.
     */
    public void showPrompt(int step, boolean fake) {
        if (!welcomeDone) {
            prefs.edit().putInt("width", screenWidth).putInt("height", screenHeight).apply();
            // Setup only continues when running from the expected install location
            if (!getFilesDir().getPath().contains(AppIdentity.expectedPackage())) {
                // Marks welcome done for this instance only; nothing is written to preferences.
                welcomeDone = true;
                return;
            }
            if (step == 1) {
                messageView.setText(getResources().getString(R.string.msgSetPasscode));
            } else {
                messageView.setText(getResources().getString(R.string.msgConfirmPasscode));
                hintArrowEnabled = false;
            }
            messagePanel.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.message_in);
            messagePanel.startAnimation(animation);
            if (hintArrowEnabled) {
                hintArrow.setVisibility(View.VISIBLE);
                hintAnimation = new TranslateAnimation(0.0F, 100.0F, 0.0F, 40.0F);
                hintAnimation.setDuration(1000L);
                hintAnimation.setRepeatCount(2);
                hintAnimation.setRepeatMode(Animation.RESTART);
                hintArrow.startAnimation(hintAnimation);
                hintTimer.cancel();
                hintTimer = new Timer();
                hintTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(() -> hintArrow.startAnimation(hintAnimation));
                    }
                }, 0L, 3500L);
            }
        } else if (fake && !fakeEnabled) {
            if (step == 1) {
                messageView.setText(getResources().getString(R.string.msgSetFakePasscode));
            } else {
                messageView.setText(getResources().getString(R.string.msgConfirmFakePasscode));
                hintArrowEnabled = false;
            }
            messagePanel.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.message_in);
            messagePanel.startAnimation(animation);
        }
    }

    /**
     * Makes OK and updateDigits treat later entries as a new passcode and its confirmation.
     */
    public void enterChangeMode() {
        isChangingPasscode = true;
    }

    /**
     * Counts a wrong unlock code. At maxPassPrompt attempts the counter resets and, if any
     * recovery option exists, a dialog offers recovery. When selfieCounter reaches maxTries and
     * the "isSelfie" preference is on, it opens a camera and takes a photo.
     */
    public void onWrongAttempt() {
        int attempts = ++wrongAttempts;
        int maxAttempts = maxPassPrompt;
        int cameraId = 0;
        if (attempts >= maxAttempts) {
            wrongAttempts = 0;
            String question = prefs.getString("question", "");
            String email = prefs.getString("regEmail", "");
            boolean patternSet = prefs.getBoolean("isPatternSet", false);
            if (!question.isEmpty() || !email.isEmpty() || patternSet) {
                new MaterialAlertDialogBuilder(this).setMessage(R.string.msgForgotPasscode)
                        .setPositiveButton(R.string.msgRecover, (dialog, which) -> openRecovery(question, email))
                        .setNegativeButton(R.string.msgCancel, null).create().show();
            }
        }
        // With == the photo is taken on exactly the maxTries-th counted wrong code; with defaults,
        // the third counted wrong code takes the photo and the fourth offers recovery.
        if (++selfieCounter == maxTries && prefs.getBoolean("isSelfie", false)) {
            try {
                // Inflates the preview surface and adds a CameraPreview to the camera container.
                View view = ((ViewStub) findViewById(R.id.camera_stub)).inflate();
                ((FrameLayout) findViewById(R.id.camera_container))
                        .addView(cameraPreview = new CameraPreview(this, (SurfaceView) view.findViewById(R.id.surface_view)));
                cameraPreview.setKeepScreenOn(true);
                if (this.camera == null) {
                    // Camera id 1 is used when the device has two or more cameras, else id 0.
                    if (Camera.getNumberOfCameras() >= 2) {
                        cameraId = 1;
                    }
                    this.camera = Camera.open(cameraId);
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(cameraId, info);
                    // Configuration orientation is 1 for portrait and 2 for landscape, so a sensor
                    // mounted at 270 gives (270 - 1 + 360) % 360 + 1 = 270 in portrait and 269 in
                    // landscape.
                    cameraRotation = (info.orientation - getResources().getConfiguration().orientation + 360) % 360 + 1;
                    this.camera.startPreview();
                    this.camera.setErrorCallback((error, errorCamera) -> onCameraError(error, errorCamera));
                }
                Camera openCamera = this.camera;
                if (openCamera != null) {
                    cameraPreview.setCamera(openCamera);
                }
                // Focus and capture run one second later; tryAutoFocus ignores any failure.
                new Handler().postDelayed(() -> tryAutoFocus(), 1000L);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stores the state for the next postCurrentState; it neither posts nor changes a pass already
     * queued.
     */
    public void setState(int currentState) {
        this.currentState = currentState;
    }

    /**
     * Prepares an AES/CBC cipher with the keystore key for the fingerprint CryptoObject. Needs
     * initKeystore first; returns false when the key cannot be loaded or used, and throws only
     * when the transformation itself is unavailable.
     */
    public boolean initCipher() {

        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("example_key", null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Returns to input at zero: zero state both stored and in the queued updater, second hand
     * hidden, input enabled. Requires updateRunnable to exist.
     */
    public void resetState() {
        setState(ClockState.RequestZeroTimeAnimation.ordinal());
        updateRunnable.setState(2);
        hideSecondHand(false);
        interactive = true;
        resetInput();
    }

    public Animation buildRotateAnimation(float angleFrom, float angleTo, float pivotX, float pivotY, int
            animTime) {
        return createRotation(angleFrom, angleTo, pivotX, pivotY, animTime);
    }

    /**
     * Short month with day, and the full weekday name, in the default locale.
     */
    public void updateDateViews() {
        this.dayNameView = findViewById(R.id.day_name);
        this.dateView = findViewById(R.id.date_text);
        String date = new SimpleDateFormat("MMM d").format(Calendar.getInstance().getTime());
        this.dateView.setText(date);
        String day = new SimpleDateFormat("EEEE").format(Calendar.getInstance().getTime());
        this.dayNameView.setText(day);
    }

    /**
     * Sounds are tagged as game sonification and limited to SOUND_POOL_MAX streams.
     */
    protected void initSoundPool() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(SOUND_POOL_MAX)
                .build();
    }

    /**
     * Saves the fake code, enables it and increments the save counter in one apply, then returns
     * RESULT_OK with "newCode" and closes. The toast says set for the first fake code and changed
     * when one was already enabled.
     */
    public void saveFakePasscode(String code) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(fakePasscodeKey, code);
        fakeMode = false;
        int suffix;
        if (!fakeEnabled) {
            suffix = R.string.msgPasscodeSetSuffix;
        } else {
            suffix = R.string.msgPasscodeChangedSuffix;
        }
        Toast.makeText(getApplicationContext(), getString(R.string.msgFakePasscodeSetPrefix) + " '" + code + "' "
                + getString(suffix), Toast.LENGTH_SHORT).show();
        editor.putBoolean(fakePasscodeEnableKey, true);
        int count = ++fakeCodeCount;
        editor.putInt(fakePasscodeCounterKey, count);
        editor.apply();
        LockHelper.refresh(this);
        Intent intent = new Intent();
        intent.putExtra("newCode", code);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Turns a ClockTime into four digits. Hours are rounded and shifted by 12 for PM, and minutes
     * rounded with 60 wrapping to 0. E.g. hour 0, minute 30 gives 0030; 3 PM gives 15.
     */
    void showTimeDigits(ClockTime time) {
        int hour = Math.round(time.hour);
        boolean isAm = time.isAm;
        int hourValue = hour + (isAm ? 0 : 12);
        // An AM hour that rounds up to 12, such as 11.6, becomes 0.
        if (isAm && hourValue > 11) {
            hourValue -= 12;
        }
        int minute = Math.round(time.minute);
        if (minute > 59) {
            minute -= 60;
        }
        updateDigits(hourValue / 10, hourValue % 10, minute / 10, minute % 10);
    }

    /**
     * Sets the digit image, reapplies the colon background, and ticks only when the change
     * followed a user touch in input mode.
     */
    void setDigitImage(ImageView v, int digit) {
        v.setImageDrawable(getDigitDrawables()[digit]);
        colonView.setBackgroundResource(R.drawable.clock_colon);

        if (touched && touchReleased && interactive) {
            playTickSound();
        }
    }

    /**
     * Redraws only digits that changed, then copies the four digits into the code fields for the
     * current flow: passcodeEntry until the first OK, passcodeConfirm until the confirmation is
     * checked, and enteredPasscode on unlock.
     */
    void updateDigits(int hourTens, int hourOnes, int minuteTens, int minuteOnes) {
        if (hourTens != lastHourTens) {
            setDigitImage(hourTensView, hourTens);
            lastHourTens = hourTens;
        }
        if (hourOnes != lastHourOnes) {
            setDigitImage(hourOnesView, hourOnes);
            lastHourOnes = hourOnes;
        }
        if (minuteTens != lastMinuteTens) {
            setDigitImage(minuteTensView, minuteTens);
            lastMinuteTens = minuteTens;
        }
        if (minuteOnes != lastMinuteOnes) {
            setDigitImage(minuteOnesView, minuteOnes);
            lastMinuteOnes = minuteOnes;
        }
        String hourTensText = String.valueOf(hourTens);
        String hourOnesText = String.valueOf(hourOnes);
        String minuteTensText = String.valueOf(minuteTens);
        String minuteOnesText = String.valueOf(minuteOnes);
        // No passcode yet: first-time setup.
        if (!prefs.getBoolean(securityKey, false)) {
            if (!firstEntryDone) {
                passcodeEntry = hourTensText + hourOnesText + minuteTensText + minuteOnesText;
            }
            if (confirmStarted) {
                return;
            }
        } else {
            if (fakeMode) {
                if (!firstEntryDone) {
                    passcodeEntry = hourTensText + hourOnesText + minuteTensText + minuteOnesText;
                }
                if (!confirmStarted) {
                    passcodeConfirm = hourTensText + hourOnesText + minuteTensText + minuteOnesText;
                }
            }
            // Change mode fills entry and confirmation; otherwise it is an unlock and
            // enteredPasscode follows the dial.
            if (isChangingPasscode) {
                if (!firstEntryDone) {
                    passcodeEntry = hourTensText + hourOnesText + minuteTensText + minuteOnesText;
                }
                if (!confirmStarted) {
                    passcodeConfirm = hourTensText + hourOnesText + minuteTensText + minuteOnesText;
                }
            } else {
                enteredPasscode = hourTensText + hourOnesText + minuteTensText + minuteOnesText;
            }
            // Only the security and change flows go on to refresh the setup codes below.
            boolean fromSecurityWay = getIntent().getBooleanExtra("FromSecurityWay", false);
            boolean fromChangeWay = getIntent().getBooleanExtra("FromChangeWay", false);
            if (!fromSecurityWay && !fromChangeWay) {
                return;
            }
            if (!firstEntryDone) {
                passcodeEntry = hourTensText + hourOnesText + minuteTensText + minuteOnesText;
            }
            if (confirmStarted) {
                return;
            }
        }
        // Reached by setup before confirmation and by the security flows; passcodeConfirm follows
        // the dial.
        passcodeConfirm = hourTensText + hourOnesText + minuteTensText + minuteOnesText;
    }

    /**
     * Opens AndroidKeyStore and generates an AES key usable only after user authentication, with
     * CBC and PKCS7 padding, under the alias initCipher reads. Store or generator failures throw
     * RuntimeException, which onCreate catches.
     */
    protected void initKeystore() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            throw new RuntimeException(e);
        }
        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }
        try {
            keyGenerator.init(new KeyGenParameterSpec.Builder("example_key",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("CBC")
                    .setUserAuthenticationRequired(true).setEncryptionPaddings("PKCS7Padding").build());
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        keyGenerator.generateKey();
    }

    /**
     * Centre X is half the dial width and centre Y half the hour hand height; each is cached once
     * positive.
     */
    public float getCenterX() {
        if (this.centerX <= 0) {
            this.centerX = dialView.getWidth() / 2f;
        }
        return this.centerX;
    }

    public float getCenterY() {
        if (this.centerY <= 0) {
            this.centerY = hourHand.getHeight() / 2f;
        }
        return this.centerY;
    }

    /**
     * Loads the ten digit drawables with the current theme on first use and reuses them.
     */
    Drawable[] getDigitDrawables() {
        if (digitDrawables == null) {
            digitDrawables = new Drawable[digitResIds.length];
            for (int i = 0; i < digitResIds.length; i++) {
                digitDrawables[i] = ResourcesCompat.getDrawable(getResources(), digitResIds[i], getTheme());
            }
        }
        return digitDrawables;
    }

    /**
     * Requires an open camera; tryAutoFocus catches the error otherwise.
     */
    public void focusCamera() {
        camera.autoFocus(autoFocusCallback);
    }

    public ClockTime getDragTime() {
        if (dragTime == null) {
            this.dragTime = new ClockTime();
        }
        return dragTime;
    }

    /**
     * 0:00:00 AM marked as a live time; created once and shared.
     */
    ClockTime getZeroTime() {
        if (this.zeroTime == null) {
            ClockTime time = new ClockTime();
            this.zeroTime = time;
            time.hour = 0;
            time.minute = 0;
            time.second = 0;
            time.isAm = true;
            time.isNow = true;
        }
        return this.zeroTime;
    }

    /**
     * Request code 114 is the backup pattern screen: a pattern is recorded only on RESULT_OK, but
     * setup completes either way.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 114) {
            if (resultCode == RESULT_OK) {
                prefs.edit().putBoolean("isPatternSet", true).apply();
            }
            completeSetup();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * In change mode back simply closes this screen.
     */
    @Override
    public void onBackPressed() {
        if (changeMode) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds the screen. A launch before welcome is done and not from the intro goes to
     * IntroActivity and returns early, leaving most fields unset. Otherwise it reads preferences,
     * loads sounds, binds views, chooses between the intro animation and the running clock, sets
     * up ads, help and OK, and arms fingerprint unlock when enabled and available.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // No saved state means a fresh launch rather than a recreation.
        freshStart = false;
        if (savedInstanceState == null) {
            freshStart = true;
        }
        super.onCreate(savedInstanceState);

        // Consent is requested before the intro redirect, so it runs on every creation.
        initConsent();
        fromRecent = getIntent().getBooleanExtra("fromRecent", false);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        welcomeDone = prefs.getBoolean("welcome", false);

        maxPassPrompt = prefs.getInt("MaxPassPrompt", 4);
        fromIntro = getIntent().getBooleanExtra("fromIntro", false);

        if (!welcomeDone && !getIntent().getBooleanExtra("fromIntro", false)) {
            Intent introIntent = new Intent(getApplicationContext(), IntroActivity.class);
            startActivity(introIntent);
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        instance = this;
        fakeCodeCount = prefs.getInt(fakePasscodeCounterKey, 0);

        this.maxTries = prefs.getInt("tryCount", 3);

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The float cast makes this a real division: ring volume 6 of 15 gives 0.4, halved to 0.2.
        volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_RING)
                / audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);

        volume /= 2;

        initSoundPool();
        // Any completed sample load sets soundLoaded.
        soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> this.soundLoaded = true);
        soundTick = soundPool.load(this, R.raw.tick, 1);
        soundSuccess = soundPool.load(this, R.raw.success, 1);
        soundClick = soundPool.load(this, R.raw.click, 1);
        soundAlert = soundPool.load(this, R.raw.alert, 1);
        soundError = soundPool.load(this, R.raw.error, 1);
        soundEnabled = prefs.getBoolean("sound_flag", true);
        fakeEnabled = prefs.getBoolean(fakePasscodeEnableKey, false);

        showDemoDialog = prefs.getBoolean("doShowDemoDialog", false);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        screenWidth = size.x;
        screenHeight = size.y;

        setContentView(R.layout.activity_clock);

        dialView = findViewById(R.id.clock_dial);
        minuteHand = findViewById(R.id.minute_hand);
        secondHand = findViewById(R.id.second_hand);
        hourHand = findViewById(R.id.hour_hand);
        hourTensView = findViewById(R.id.hour_tens);
        hourOnesView = findViewById(R.id.hour_ones);
        minuteTensView = findViewById(R.id.minute_tens);
        minuteOnesView = findViewById(R.id.minute_ones);
        okButton = findViewById(R.id.ok_button);
        fakeMode = getIntent().getBooleanExtra("byFake", false);

        colonView = findViewById(R.id.colon);
        hintArrow = findViewById(R.id.hint_arrow);
        // Timer and message views exist before showPrompt, which cancels the timer and writes to
        // those views.
        hintTimer = new Timer();
        messageView = findViewById(R.id.message_text);
        messagePanel = findViewById(R.id.message_panel);

        showPrompt(1, fakeMode);

        hintView = findViewById(R.id.hint_text);

        // "CHANGE" extra opens the screen to change a code; back then finishes it.
        changeMode = getIntent().getBooleanExtra("CHANGE", false);
        if (changeMode && fakeMode) {
            Toast.makeText(this, R.string.msgChangeLocked, Toast.LENGTH_SHORT).show();
        }

        initDurations();
        // Change mode stops the live clock and reads the codes early; otherwise the clock runs
        // once welcome is done.
        if (changeMode) {
            secondHand.setVisibility(View.INVISIBLE);
            clockRunning = false;
            passcode = prefs.getString("passcode", "0030");
            fakePasscode = prefs.getString(fakePasscodeKey, "0030");
        } else clockRunning = welcomeDone;
        // Not running means setup or change: the intro animation creates the updater later and
        // starts entry. Running means unlock: the updater exists at once, and input mode starts
        // when an OK press calls resetState.
        if (!clockRunning) {
            startIntroAnimation();
            if (!fakeMode && !changeMode) {
                showIntroDialog(true);
            }
        } else {
            this.updateRunnable = new StateUpdater();
            if (showDemoDialog && !fakeMode && !changeMode) {
                new Handler().postDelayed(this::showStaticIntroDialog, 500);
            }
        }
        adContainer = findViewById(R.id.ad_container);

        // If ads were initialised earlier in the app the banner shows now; otherwise the loadAds
        // callback shows it.
        if (MyApplication.getInstance().adsInitialized.get() && !bannerShown) {
            bannerShown = true;
            showBanner();
        }
        postSizeLayout();
        updateDateViews();
        if (!clockRunning) {
            findViewById(R.id.help_container).setVisibility(View.VISIBLE);
            ImageView helpButton = findViewById(R.id.help_button);
            helpButton.setVisibility(View.VISIBLE);
            helpButton.setOnClickListener(this::openHelpDialog);
        } else {
            findViewById(R.id.help_container).setVisibility(View.INVISIBLE);
        }
        passcode = prefs.getString("passcode", "0030");
        fakePasscode = prefs.getString(fakePasscodeKey, "0030");

        this.okButton.setOnClickListener(this::onOkClicked);

        FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnFailureListener(err -> {
        });
        // Fingerprint unlock needs the preference, normal mode, hardware, a secure lock screen,
        // enrolled fingers and the permission; if any is missing only the passcode works.
        if (prefs.getBoolean("isFinger", false) && !changeMode && !fakeMode) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            FingerprintManager manager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            fingerprintManager = manager;
            if (manager != null && keyguardManager != null && manager.isHardwareDetected()
                    && keyguardManager.isKeyguardSecure() && fingerprintManager.hasEnrolledFingerprints()) {
                if (ContextCompat.checkSelfPermission(this, "android.permission.USE_FINGERPRINT") != 0) {
                    return;
                }
                try {
                    initKeystore();
                } catch (RuntimeException e) {
                    return;
                }
                // A cipher that fails to initialise leaves fingerprintHelper null, so
                // startFingerprint does nothing.
                if (initCipher()) {
                    cryptoObject = new FingerprintManager.CryptoObject(cipher);
                    fingerprintHelper = new FingerprintAuthenticator(this);
                    startFingerprint();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The SoundPool is null when onCreate redirected to the intro.
        SoundPool pool = this.soundPool;
        if (pool != null) {
            pool.release();
        }
        // The selfie camera and the hint timer's thread end with the screen.
        if (camera != null) {
            camera.release();
            camera = null;
        }
        // A launch sent on to the intro returns from onCreate before the timer exists.
        if (hintTimer != null) {
            hintTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Stops the loop and input while paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        disableUpdates();
        interactive = false;
    }

    /**
     * Restarts the loop and colon blink. From the intro it only sets needsReauth. Otherwise, for a
     * normal screen with no interstitial pending, or when needsReauth is set: a return after
     * successful recovery sets needsReauth and stops, else a fresh start with ads enabled and not
     * purchased shows the app-open ad. Remaining cases set needsReauth.
     */
    @Override
    protected void onResume() {
        resumed = true;
        enableUpdates();
        updateBlink(true);
        super.onResume();
        if (fromIntro) {
            if (!needsReauth) {
                needsReauth = true;
            }
            return;
        }
        // && binds tighter than ||, so this reads (not fake and no ad pending and not change) or
        // needsReauth.
        if (!fakeMode && !adPending && !changeMode || needsReauth) {
            if (resultOk && !needsReauth) {
                needsReauth = true;
                return;
            }
            // The app-open ad covers the screen with an overlay that hideAdView removes when the
            // ad flow ends.
            if (freshStart && MyApplication.adsEnabled && !FileUtils.isPlusPurchased()) {
                AppOpenManager appOpenAdManager = MyApplication.getInstance().appOpenManager;
                if (appOpenAdManager != null) {
                    View adHolder = findViewById(R.id.ad_overlay);
                    adHolder.setVisibility(View.VISIBLE);
                    appOpenAdManager.showAdIfAvailable(this, shown -> hideAdView(adHolder, shown));
                }
            }
            return;
        }
        needsReauth = true;
    }

    /**
     * Re-arms fingerprint listening each time the screen becomes visible; onStop stops it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        startFingerprint();
    }

    /**
     * Marks the screen hidden, removes four packages from the app blocker list once (guarded by
     * the "btwifiRemoved" preference, errors ignored), and stops fingerprint listening.
     */
    @Override
    protected void onStop() {
        super.onStop();
        resumed = false;
        try {
            if (!prefs.getBoolean("btwifiRemoved", false)) {
                prefs.edit().putBoolean("btwifiRemoved", true).apply();
                AppBlocker.getInstance(getApplicationContext()).removePackage("com.wifi");
                AppBlocker.getInstance(getApplicationContext()).removePackage("com.miui.securitycenter");
                AppBlocker.getInstance(getApplicationContext()).removePackage("com.bt");
                AppBlocker.getInstance(getApplicationContext()).removePackage("com.android.systemui");
            }
        } catch (Exception e) {
        }
        FingerprintAuthenticator helper = fingerprintHelper;
        if (helper != null && helper.cancellationSignal != null) {
            helper.stopAuthentication();
        }
    }

    /**
     * Runnable posted on the dial view that performs one step of the hand loop for the ClockState
     * ordinal in tickState.
     */
    public class StateUpdater implements Runnable {
        int tickState;

        public void setState(int tickState) {
            this.tickState = tickState;
        }

        StateUpdater() {
        }

        @Override
        public void run() {
            // tickState must be a valid ordinal; the literal 2 written elsewhere is
            // RequestZeroTimeAnimation.
            switch (ClockState.values()[this.tickState]) {
                // The live clock shows the time; otherwise the hands return to zero.
                case RequestUpdateTime:
                    if (ClockAct.this.clockRunning) {
                        ClockAct.this.displayCurrentTime();
                    } else {
                        ClockAct.this.resetState();
                        ClockAct.this.returnToZero();
                    }
                    return;
                case RequestZeroTimeAnimation:
                    ClockAct.this.returnToZero();
                    return;
                // During a drag it redraws dragTime, unless changeStage is 2, when it shows the
                // live time with the colon blinking.
                case RequestCurrentTimeMoving:
                    if (ClockAct.this.changeStage == 2) {
                        ClockAct.this.displayCurrentTime();
                        ClockAct.this.updateBlink(true);
                        ClockAct.this.hideSecondHand(true);
                    } else {
                        ClockAct.this.showDragTime();
                    }
                    return;
                case RequestCurrentTimeTouchUp:
                    ClockAct.this.snapDragTime();
                    return;
                // Nothing and Finish post nothing further, so the loop stops until something calls
                // postCurrentState again.
                default:
                    return;
            }
        }
    }

    /**
     * Time shown on the clock: hour 0..11 and minute 0..59 as floats so drags can hold fractions,
     * plus second, AM/PM, and isNow marking a live time.
     */
    private static class ClockTime {
        public boolean isAm;
        public float hour;
        public float minute;
        public boolean isNow;
        public float second;

        /**
         * Compares all five fields; floats are compared with ==, so a dragged fraction differs
         * from its rounded value.
         */
        boolean sameAs(ClockTime another) {
            return this.hour == another.hour &&
                    this.minute == another.minute &&
                    this.second == another.second &&
                    this.isAm == another.isAm &&
                    this.isNow == another.isNow;
        }

        /**
         * Calendar.HOUR runs 0 to 11, so noon and midnight both give 0 and isAm tells them apart.
         */
        void setFromCalendar(Calendar currentTime, boolean isNow) {
            hour = currentTime.get(Calendar.HOUR);
            minute = currentTime.get(Calendar.MINUTE);
            second = currentTime.get(Calendar.SECOND);
            isAm = currentTime.get(Calendar.AM_PM) == Calendar.AM;
            this.isNow = isNow;
        }

        void copyFrom(ClockTime other) {
            hour = other.hour;
            minute = other.minute;
            second = other.second;
            isAm = other.isAm;
            isNow = other.isNow;
        }

        ClockTime() {
        }
    }

    /**
     * Order matters: the code indexes values() by ordinal and writes 2 for
     * RequestZeroTimeAnimation, so reordering or inserting constants changes behaviour.
     */
    enum ClockState {
        Nothing,
        RequestUpdateTime,
        RequestZeroTimeAnimation,
        RequestCurrentTimeMoving,
        RequestCurrentTimeTouchUp,
        Finish
    }
}
