/*
 * Plays either one video or a queue of saved videos in an ExoPlayer, with swipe gestures, a
 * controls lock, resize modes, and actions to share the file, open it elsewhere, show its details
 * or move it back out of the locker. onCreate builds the queue from the intent, wires the views
 * and listeners, and starts playback. Share, restore, open with and details stop the player first;
 * onResume prepares it again when it is idle, and resumeAfterDialog does so when some dialogs
 * close. A restore runs from showRestoreLocations through showLocationDialog to restoreTo, which
 * either moves the file at once or first gets an SD card tree grant through onActivityResult;
 * ImportCallback then finishes the screen. The static FileUtils.rootPath carries the chosen
 * destination from restoreTo to that callback, and itemIndex and mediaPath follow the current
 * playlist item.
 */
package vault.timerlock;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import app.access.StoragePermissions;

import com.VideoPlayer.VerticalSeekBar;
import com.precacheAds.AdManager;
import com.precacheAds.NativeAdViews;

import app.copy.MoveFilesTask;

import app.db.MediaPathDatabase;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.gallery.SavedItem;

import gesture.SwipeTouchHandler;
import gesture.TimeFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.media2.MediaUtils;

import app.ui.DialogHelper;


public class MoviePlayerAct extends BasePermissionActivity implements View.OnClickListener {
    private AudioManager audioManager;
    private Window playerWindow;
    VerticalSeekBar volumeSeekBar;
    VerticalSeekBar brightnessSeekBar;
    FrameLayout volumeOverlay;
    FrameLayout progressOverlay;
    FrameLayout brightnessOverlay;
    ImageView progressIcon;
    TextView progressText;
    TextView resizeText;
    FrameLayout resizeOverlay;
    /**
     * Path of the video now shown. It is currentPath when the screen was opened from the browser
     * and the queue entry otherwise, and onMediaItemTransition updates it later; share, open with,
     * restore, details and the title all read it.
     */
    String mediaPath;
    private Animation showControlsAnimation;
    private Animation hideControlsAnimation;
    LinearLayout controlsLayout;
    SensorManager sensorManager;
    Sensor faceDownSensor;
    boolean sensorTriggered;
    SharedPreferences prefs;
    /**
     * Intent extra. It is the only source of the video when fromBrowser is set, and it is also
     * handed to MoveFilesTask when a file is restored.
     */
    String currentPath;
    /**
     * True while the tree picker started by requestSdCardAccess is open; onStart and
     * onActivityResult clear it.
     */
    boolean awaitingTreeResult;
    TextView titleText;
    LinearLayout topLayout;
    private ExoPlayer videoPlayer;
    private PlayerView playerView;
    private View controlsView;
    LinearLayout contentLayout;
    /**
     * Set when the user leaves by back or by the back button; from then on onIsPlayingChanged
     * returns before it touches resumePending.
     */
    boolean stopped;
    /**
     * Set when an action stops the player before leaving the screen or opening a dialog;
     * onIsPlayingChanged clears it on the next change in playing state.
     */
    boolean resumePending;
    Dialog introDialog;
    /**
     * Size of the video texture, set by its SurfaceTextureListener. Touches are ignored while
     * either value is below 1, and the swipe maths scales distances by them.
     */
    int screenWidth = 0;
    int screenHeight = 0;
    /**
     * Checked only in onGestureStart; while it is false, a vertical swipe loads no starting
     * brightness or volume.
     */
    boolean gesturesEnabled = true;
    /**
     * Index into mediaItems, which holds videos only, not into the intent's full list.
     * ImportCallback passes it to the album screen after a restore.
     */
    int itemIndex = 0;
    /**
     * The SavedItem entries from the intent list that FileUtils.isVideoFile accepts, in list
     * order. It stays empty when no list came with the intent.
     */
    ArrayList mediaItems = new ArrayList();
    /**
     * While true, every swipe callback returns at once and the controller is disabled; only the
     * lock and unlock buttons change it.
     */
    private boolean locked = false;
    /**
     * PlayerView resize mode from 0 to 4 (media3's FIT, FIXED_WIDTH, FIXED_HEIGHT, FILL and ZOOM,
     * in that order). The resize button and a double tap both cycle it.
     */
    private int resizeMode = 0;

    // Adjusts the side margins when the display rotates.
    BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
            // getOrientation() returns the display rotation: 1 and 3 are the two landscape
            // rotations (90 and 270 degrees), and 0 and 2 the portrait ones. applyLandscapeMargins
            // sets the same 48 dp margins for either flag value.
            if (rotation == 1) {
                applyLandscapeMargins(false);
            } else if (rotation == 3) {
                applyLandscapeMargins(true);
            } else if (rotation == 0 || rotation == 2) {
                resetMargins();
            }
        }
    };
    /**
     * Registered in onResume and unregistered in onPause, so rotation is tracked only while this
     * screen is in front.
     */
    private final IntentFilter screenFilter = new IntentFilter("android.intent.action.CONFIGURATION_CHANGED");

    // Horizontal swipes seek, vertical swipes change brightness (left half) or volume (right half).
    SwipeTouchHandler touchHandler = new SwipeTouchHandler() {
        // Volume and brightness when the vertical swipe began. Each move adds its change to these
        // values, not to the last one, so the result follows the total finger travel since the
        // swipe started.
        int startVolume;
        int maxVolume;
        int maxBrightness;
        // Seek offset and target, in milliseconds. seekTarget stays -1 until a horizontal move
        // sets it, and onGestureEnd seeks only when it is 0 or more.
        long seekDelta = -1L;
        long seekTarget = -1L;
        // lastBrightness keeps the level, 0 to 100, left by the last swipe, so the next swipe
        // starts there rather than from the window attribute; -1 means no swipe has set one yet.
        int startBrightness = -1;
        int lastBrightness = -1;
        // An overlay appears only from the second move of a swipe, because the first move just
        // sets its flag; onGestureEnd clears both flags.
        private boolean brightnessShown = false;
        private boolean volumeShown = false;

        // Posted from onGestureEnd to turn the controller back on 100 ms after a swipe.
        private void enableController() {
            MoviePlayerAct.this.playerView.setUseController(true);
        }

        @Override
        public void onGestureEnd() {
            if (MoviePlayerAct.this.locked) {
                return;
            }
            // The controller stays off for 100 ms after the gesture, so touch events that arrive
            // in that window do not reach it.
            MoviePlayerAct.this.playerView.setUseController(false);
            new Handler().postDelayed(() -> enableController(), 100L);
            MoviePlayerAct.this.progressOverlay.setVisibility(View.GONE);
            MoviePlayerAct.this.volumeOverlay.setVisibility(View.GONE);
            MoviePlayerAct.this.brightnessOverlay.setVisibility(View.GONE);
            MoviePlayerAct.this.progressIcon.setImageResource(android.R.color.transparent);
            // A horizontal swipe seeks only once, at its end. Vertical moves reset seekTarget to
            // -1, so they cause no seek here.
            if (seekTarget >= 0L) {
                MoviePlayerAct.this.videoPlayer.seekTo(seekTarget);
            }
            brightnessShown = false;
            volumeShown = false;
        }

        @Override
        public void onGestureStart(Direction direction) {
            if (MoviePlayerAct.this.locked) {
                return;
            }
            if (!MoviePlayerAct.this.gesturesEnabled) {
                return;
            }
            // Only vertical swipes load starting values. A horizontal swipe only re-applies the
            // current playWhenReady.
            if (direction != Direction.LEFT && direction != Direction.RIGHT) {
                maxBrightness = 100;
                if (MoviePlayerAct.this.playerWindow != null) {
                    // The window's screenBrightness is -1 (no override) until something sets it,
                    // which gives -100 here, so the branch below falls back to the system setting.
                    startBrightness = lastBrightness == -1
                            ? (int) (MoviePlayerAct.this.getWindow().getAttributes().screenBrightness * 100.0F)
                            : lastBrightness;
                    if (startBrightness < 0) {
                        try {
                            // The system setting runs from 0 to 255 and is scaled to 0 to 100: 128
                            // gives 128*100/255 = 50. The value is also written to the window, so
                            // later reads of the attribute find it.
                            startBrightness = Settings.System.getInt(MoviePlayerAct.this.getContentResolver(), "screen_brightness", -1) * 100 / 255;
                            WindowManager.LayoutParams attributes = MoviePlayerAct.this.playerWindow.getAttributes();
                            attributes.screenBrightness = startBrightness / 100.0F;
                            MoviePlayerAct.this.playerWindow.setAttributes(attributes);
                        } catch (Exception e) {
                            // If the setting cannot be read, the raw window value is used, which
                            // may still be negative.
                            startBrightness = (int) (MoviePlayerAct.this.getWindow().getAttributes().screenBrightness * 100.0F);
                        }
                    }
                    MoviePlayerAct.this.brightnessSeekBar.setProgress(startBrightness);
                }
                // Stream 3 is AudioManager.STREAM_MUSIC. The bar shows volume as a percentage: 7
                // of 15 gives 7*100/15 = 46.
                startVolume = MoviePlayerAct.this.audioManager.getStreamVolume(3);
                maxVolume = MoviePlayerAct.this.audioManager.getStreamMaxVolume(3);
                MoviePlayerAct.this.volumeSeekBar.setProgress(startVolume * 100 / maxVolume);
            } else {
                MoviePlayerAct.this.videoPlayer.setPlayWhenReady(MoviePlayerAct.this.videoPlayer.getPlayWhenReady());
            }
        }

        @Override
        public void onTap() {
        }

        @Override
        public void onGestureMove(Direction direction, float distance) {
            if (MoviePlayerAct.this.locked) {
                return;
            }
            if (direction != Direction.LEFT && direction != Direction.RIGHT) {
                // A vertical move drops any seek target set earlier in the same gesture.
                seekTarget = -1L;
                View overlay;
                // touchX below half the width selects brightness. Any other position, or a missing
                // window, makes the swipe change volume instead.
                if (!(touchX >= MoviePlayerAct.this.screenWidth / 2) && MoviePlayerAct.this.playerWindow != null) {
                    if (!(touchX < MoviePlayerAct.this.screenWidth / 2)) {
                        return;
                    }
                    // Half the screen height covers the full range. With maxBrightness 100, a
                    // distance of 270 and a height of 1080, the change is 100*270/540 = 50; it is
                    // added on an up swipe, subtracted on DOWN, and the result is clamped to 0 to
                    // 100.
                    float delta = maxBrightness * distance / (MoviePlayerAct.this.screenHeight / 2.0F);
                    float change = direction == Direction.DOWN ? -delta : delta;
                    int brightness = startBrightness + (int) change;
                    if (brightness < 0) {
                        brightness = 0;
                    } else if (brightness > maxBrightness) {
                        brightness = maxBrightness;
                    }
                    // With maxBrightness at 100 this equals the level itself. The window takes the
                    // level as a fraction from 0 to 1, so 50 becomes 0.5.
                    lastBrightness = brightness * 100 / maxBrightness;
                    MoviePlayerAct.this.brightnessSeekBar.setProgress(lastBrightness);
                    WindowManager.LayoutParams attributes = MoviePlayerAct.this.playerWindow.getAttributes();
                    attributes.screenBrightness = brightness / 100.0F;
                    MoviePlayerAct.this.playerWindow.setAttributes(attributes);
                    if (!brightnessShown) {
                        brightnessShown = true;
                        return;
                    }
                    // The overlay is made visible only when it is not visible already.
                    if (MoviePlayerAct.this.brightnessOverlay.getVisibility() == View.VISIBLE) {
                        return;
                    }
                    overlay = MoviePlayerAct.this.brightnessOverlay;
                } else {
                    // Volume uses the same scale: maxVolume 15, distance 270 and height 1080 give
                    // 15*270/540 = 7.5, truncated to 7, so volume 7 becomes 14 on an up swipe. The
                    // result is clamped to 0 to 15.
                    float delta = maxVolume * distance / (MoviePlayerAct.this.screenHeight / 2.0F);
                    float change = direction == Direction.DOWN ? -delta : delta;
                    int volume = startVolume + (int) change;
                    if (volume < 0) {
                        volume = 0;
                    } else if (volume > maxVolume) {
                        volume = maxVolume;
                    }
                    MoviePlayerAct.this.volumeSeekBar.setProgress(volume * 100 / maxVolume);
                    // Flag 0 changes the volume without showing the system volume panel or playing
                    // a sound.
                    MoviePlayerAct.this.audioManager.setStreamVolume(3, volume, 0);
                    if (!volumeShown) {
                        volumeShown = true;
                        return;
                    }
                    if (MoviePlayerAct.this.volumeOverlay.getVisibility() == View.VISIBLE) {
                        return;
                    }
                    overlay = MoviePlayerAct.this.volumeOverlay;
                }
                overlay.setVisibility(View.VISIBLE);
            } else {
                if (MoviePlayerAct.this.progressOverlay.getVisibility() != View.VISIBLE) {
                    MoviePlayerAct.this.progressOverlay.setVisibility(View.VISIBLE);
                }
                // Longer videos seek 60 seconds per full screen width: a width of 1920 and a
                // distance of 480 give 480*60000/1920 = 15000 ms. Durations of 60 or less scale
                // the swipe by the duration instead.
                seekDelta = MoviePlayerAct.this.videoPlayer.getDuration() <= 60L
                        ? (long) (MoviePlayerAct.this.videoPlayer.getDuration() * distance / MoviePlayerAct.this.screenWidth)
                        : (long) (distance * 60000.0F / MoviePlayerAct.this.screenWidth);
                if (direction == Direction.LEFT) {
                    seekDelta *= -1L;
                }
                // The target is clamped to the range from 0 to the duration, and seekDelta is then
                // recomputed from the clamped target so the text shows the real jump. At 5000 ms,
                // a 15000 ms left swipe gives target 0 and delta -5000.
                long target = MoviePlayerAct.this.videoPlayer.getCurrentPosition() + seekDelta;
                seekTarget = target;
                if (target < 0L) {
                    seekTarget = 0L;
                } else if (target > MoviePlayerAct.this.videoPlayer.getDuration()) {
                    seekTarget = MoviePlayerAct.this.videoPlayer.getDuration();
                }
                seekDelta = seekTarget - MoviePlayerAct.this.videoPlayer.getCurrentPosition();
                // Shows the target and the absolute offset, with the sign taken from the swipe
                // direction.
                String text = TimeFormat.format(seekTarget, false) + " /" + (direction == Direction.LEFT ? "-" : "+")
                        + TimeFormat.format(Math.abs(seekDelta), false);
                MoviePlayerAct.this.progressIcon.setImageResource(direction == Direction.LEFT ? DrawableIds.seekBackward : DrawableIds.seekForward);
                MoviePlayerAct.this.progressText.setText(text);
            }
        }
    };

    // Sends the app to the home screen when the device is laid face down.
    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // values[2] is the z axis of the type 1 (accelerometer) sensor that onStart
                // registers. A value near -9.8 means gravity points out of the screen, so the
                // device lies screen down.
                float z = event.values[2];
                if ((!(z > 9.0F) || !(z < 10.0F)) && z > -10.0F && z < -9.0F) {
                    // sensorTriggered allows one launch per visit; onStop clears it one second
                    // later.
                    if (sensorTriggered) {
                        return;
                    }
                    sensorTriggered = true;
                    // Starting the home screen as a new task moves this app into the background.
                    Intent intent = new Intent("android.intent.action.MAIN");
                    intent.addCategory("android.intent.category.HOME");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Runs 4 seconds after toggleControls shows the side controls.
     */
    private void hideControls() {
        this.controlsView.setVisibility(View.INVISIBLE);
    }

    /**
     * Asks through DialogHelper whether to open the system folder picker. On yes it starts
     * OPEN_DOCUMENT_TREE with request code 142, which onActivityResult handles; on no it shows a
     * toast and returns to the location list.
     */
    private void requestSdCardAccess() {
        DialogHelper.showTreeAccessDialog(this, granted -> {
            if (granted) {
                this.awaitingTreeResult = true;
                // skipAppLock is set before each hand-off to another activity in this class: the
                // picker, share, open with and the ad click.
                MyApplication.skipAppLock = true;
                startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT_TREE"), 142);
            } else {
                FileUtils.showToastText(getApplicationContext(), getString(StringRes.sdAccessDenied));
                showRestoreLocations();
            }
        }, true);
    }

    /**
     * A dialog does not pause the screen, so once one that stopped playback closes, the player is
     * prepared again here and goes on as it was (playing, or paused by the user).
     */
    private void resumeAfterDialog() {
        ExoPlayer player = this.videoPlayer;
        if (player != null) {
            player.prepare();
        }
    }

    /**
     * Stops playback, then offers a chooser for a VIEW intent on a FileProvider uri of mediaPath.
     * The playback error dialog also calls this.
     */
    private void openInExternalPlayer() {
        ExoPlayer player = this.videoPlayer;
        if (player != null) {
            this.resumePending = true;
            player.stop();
        }
        MyApplication.skipAppLock = true;
        // FileProvider.getUriForFile throws unless a provider with this authority is declared and
        // covers the file's folder.
        Uri uri = FileProvider.getUriForFile(this, "vault.timerlock.MoviePlayerAct", new File(this.mediaPath));
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setDataAndType(uri, "video/*");
        // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the chosen app read the uri.
        intent.addFlags(1);
        // Request code 1122 has no branch in onActivityResult; when the user comes back, onResume
        // prepares the stopped player and plays again.
        startActivityForResult(Intent.createChooser(intent, getString(StringRes.openWith)), 1122);
    }

    /**
     * Flips the side controls. Showing them also posts a hide 4 seconds later.
     */
    private void toggleControls() {
        if (this.controlsView.getVisibility() == View.VISIBLE) {
            this.controlsView.setVisibility(View.INVISIBLE);
        } else {
            this.controlsView.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    hideControls();
                }
            }, 4000L);
        }
    }

    /**
     * Builds labels and paths side by side and passes them to showLocationDialog, with their size
     * as the row count, which is 1 to 3.
     */
    private void showRestoreLocations() {
        // From API 29, neither the database's original path nor the SD card is offered, and the
        // locker row has no folder suffix.
        boolean scopedStorage = MediaUtils.isAtLeastSdk(29);
        MediaPathDatabase db = MediaPathDatabase.getInstance(getApplicationContext());
        ArrayList labels = new ArrayList();
        ArrayList paths = new ArrayList();
        String parent = new File(this.mediaPath).getParent();
        // Last segment of the file's parent folder: for /x/Locker/Holiday/a.mp4 it is Holiday.
        String folderName = parent.substring(parent.lastIndexOf("/") + 1);
        if (!scopedStorage) {
            // Looks up the original path by file name; a result of 5 characters or fewer is not
            // offered.
            String realPath = db.getRealPath(new File(this.mediaPath).getName());
            if (realPath != null && realPath.length() > 5) {
                labels.add(getString(StringRes.originalPath));
                paths.add(realPath);
            }
        }
        labels.add("Locker " + getString(StringRes.internalStorage));
        String lockerDirectory = MediaUtils.getLockerDirectory();
        paths.add(!scopedStorage ? lockerDirectory + "/" + folderName : lockerDirectory);
        // Index 0 is primary storage, so a second entry means removable storage is present.
        File[] externalDirs = ContextCompat.getExternalFilesDirs(getApplicationContext(), "Vault");
        if (!scopedStorage && externalDirs.length > 1) {
            // Strips the app-specific part of the path:
            // /storage/1A2B-3C4D/Android/data/<package>/files/Vault becomes
            // /storage/1A2B-3C4D/Vault.
            String sdRoot = new File(externalDirs[1], "").getAbsolutePath()
                    .replace("/Android/data/" + getPackageName() + "/files", "");
            // A root that still contains the package name, or that has 2 characters or fewer, is
            // not offered.
            if (sdRoot.length() > 2 && !sdRoot.contains(getPackageName())) {
                labels.add("Locker " + getString(StringRes.sdCard));
                paths.add(sdRoot + "/" + folderName);
            }
        }
        showLocationDialog(labels.size(), labels, paths, null);
    }

    /**
     * Moves one file once the media permissions are granted. ImportCallback finishes this screen
     * when the task ends, and toSdCard goes straight through to MoveFilesTask.
     */
    public void restoreFile(String path, boolean toSdCard) {
        requestPermissions(() -> {
            ArrayList arrayList = new ArrayList();
            arrayList.add(path);
            // THREAD_POOL_EXECUTOR runs the task off the UI thread, in parallel with other
            // AsyncTasks rather than queued behind them.
            new MoveFilesTask(this, arrayList, toSdCard, new ImportCallback(this), this.currentPath, "", false, true)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }, false, StoragePermissions.mediaPermissions);
    }

    /**
     * Clears the preference before showing, so onCreate opens the intro only on the first visit. A
     * second call while the dialog is showing does nothing. The dialog is full screen and
     * transparent, and closes from its close view.
     */
    void showIntroDialog() {
        this.prefs.edit().putBoolean("showVideoDialog", false).apply();
        Dialog dialog = this.introDialog;
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        View introView = LayoutInflater.from(this).inflate(ResourceIdsSetTwo.dialogVideoIntro, null);
        this.introDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.introDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.introDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        this.introDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.introDialog.setContentView(introView);
        this.introDialog.getWindow().setGravity(Gravity.CENTER);
        this.introDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.introDialog.getWindow().setWindowAnimations(ResourceIds.dialogAnimation);
        introView.findViewById(ViewIds.introClose).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                introDialog.dismiss();
            }
        });
        this.introDialog.show();
    }

    /**
     * This shows rowCount rows (1 to 3), each a label from names with its path from paths. Both lists are
     * reversed in place first, so rows appear in reverse build order. The reversed paths list
     * stays index-aligned with the rows when handed to restoreTo. Built as [original, locker, SD],
     * row one shows SD.
     */
    public void showLocationDialog(int rowCount, ArrayList names, ArrayList paths, ArrayList ignored) {
        RelativeLayout relativeLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        View content = getLayoutInflater().inflate(ResourceIdsSetTwo.dialogLocationPicker, null);
        Collections.reverse(names);
        Collections.reverse(paths);
        FrameLayout rowOne = (FrameLayout) content.findViewById(ViewIds.locationRowOne);
        FrameLayout rowTwo = (FrameLayout) content.findViewById(ViewIds.locationRowTwo);
        FrameLayout rowThree = (FrameLayout) content.findViewById(ViewIds.locationRowThree);
        TextView nameOne = (TextView) content.findViewById(ViewIds.locationNameOne);
        TextView pathOne = (TextView) content.findViewById(ViewIds.locationPathOne);
        final RadioButton radioOne = (RadioButton) content.findViewById(ViewIds.locationRadioOne);
        TextView nameTwo = (TextView) content.findViewById(ViewIds.locationNameTwo);
        TextView pathTwo = (TextView) content.findViewById(ViewIds.locationPathTwo);
        final RadioButton radioTwo = (RadioButton) content.findViewById(ViewIds.locationRadioTwo);
        TextView nameThree = (TextView) content.findViewById(ViewIds.locationNameThree);
        TextView pathThree = (TextView) content.findViewById(ViewIds.locationPathThree);
        final RadioButton radioThree = (RadioButton) content.findViewById(ViewIds.locationRadioThree);
        // Row one starts checked for each of the three counts.
        if (rowCount == 1) {
            // With one row the other two are hidden, and row one stays checked; its click handlers
            // below skip the rowCount 1 case so it cannot be unchecked.
            rowTwo.setVisibility(View.GONE);
            rowThree.setVisibility(View.GONE);
            nameOne.setText((CharSequence) names.get(0));
            pathOne.setText((CharSequence) paths.get(0));
            radioOne.setChecked(true);
        } else if (rowCount == 2) {
            radioOne.setChecked(true);
            rowOne.setVisibility(View.VISIBLE);
            rowTwo.setVisibility(View.VISIBLE);
            nameOne.setText((CharSequence) names.get(0));
            pathOne.setText((CharSequence) paths.get(0));
            nameTwo.setText((CharSequence) names.get(1));
            pathTwo.setText((CharSequence) paths.get(1));
        } else if (rowCount == 3) {
            radioOne.setChecked(true);
            rowOne.setVisibility(View.VISIBLE);
            rowTwo.setVisibility(View.VISIBLE);
            rowThree.setVisibility(View.VISIBLE);
            nameOne.setText((CharSequence) names.get(0));
            pathOne.setText((CharSequence) paths.get(0));
            nameTwo.setText((CharSequence) names.get(1));
            pathTwo.setText((CharSequence) paths.get(1));
            nameThree.setText((CharSequence) names.get(2));
            pathThree.setText((CharSequence) paths.get(2));
        }
        // The three buttons are kept exclusive by hand: each click checks one and clears the other
        // two. The row click handlers below do the same for taps outside the buttons.
        radioOne.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (rowCount != 1) {
                    radioOne.setChecked(true);
                    radioTwo.setChecked(false);
                    radioThree.setChecked(false);
                }
            }
        });
        radioTwo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                radioTwo.setChecked(true);
                radioOne.setChecked(false);
                radioThree.setChecked(false);
            }
        });
        radioThree.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                radioOne.setChecked(false);
                radioTwo.setChecked(false);
                radioThree.setChecked(true);
            }
        });
        rowOne.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (rowCount != 1) {
                    radioOne.setChecked(true);
                    radioTwo.setChecked(false);
                    radioThree.setChecked(false);
                }
            }
        });
        rowTwo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                radioTwo.setChecked(true);
                radioOne.setChecked(false);
                radioThree.setChecked(false);
            }
        });
        rowThree.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                radioOne.setChecked(false);
                radioTwo.setChecked(false);
                radioThree.setChecked(true);
            }
        });
        relativeLayout.addView(content, layoutParams);
        new MaterialAlertDialogBuilder(this).setTitle(StringRes.selectLocation).setView(relativeLayout).setPositiveButton(StringRes.restore, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                // Maps the checked button to 0, 1 or 2, an index into the reversed paths list.
                // Built as [original, locker, SD], row two gives index 1, the locker path.
                restoreTo(paths, radioOne.isChecked() ? 0 : radioTwo.isChecked() ? 1 : 2);
            }
        }).setNegativeButton(StringRes.cancel, null).create().show();
    }

    public void showSystemUi() {
        // Keeps the layout stable and draws content behind the status and navigation bars without
        // hiding them.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Sets 48 dp left and right margins on contentLayout, converted to pixels by FileUtils.dpToPx.
     * The flag does not change the margins.
     */
    public void applyLandscapeMargins(boolean landscape) {
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) this.contentLayout.getLayoutParams();
        int margin = FileUtils.dpToPx(getApplicationContext(), 48);
        marginLayoutParams.setMargins(margin, 0, margin, 0);
        this.contentLayout.setLayoutParams(marginLayoutParams);
    }

    /**
     * Used for portrait: clears the side margins that applyLandscapeMargins sets.
     */
    public void resetMargins() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.contentLayout.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 0);
        this.contentLayout.setLayoutParams(layoutParams);
    }

    /**
     * Stores the chosen destination in the shared FileUtils.rootPath, which ImportCallback resets
     * to the locker directory when the move ends. It then either moves the file at once or first
     * asks for SD card access.
     */
    public void restoreTo(ArrayList paths, int index) {
        FileUtils.rootPath = (String) paths.get(index);
        // A null entry falls back to the locker directory.
        if (FileUtils.rootPath == null) {
            FileUtils.rootPath = MediaUtils.getLockerDirectory();
        }
        File file = new File(FileUtils.rootPath);
        // Any path outside primary external storage counts as SD card: a path under
        // /storage/emulated/0 is internal, while /storage/1A2B-3C4D/Vault/Holiday is not.
        boolean onSdCard = !FileUtils.rootPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
        if (!onSdCard) {
            // An internal target is created with mkdirs before the move if it does not exist yet.
            if (!file.exists()) {
                file.mkdirs();
            }
            restoreFile(this.mediaPath, onSdCard);
        } else {
            Uri uri = null;
            // An SD move needs the tree uri that onActivityResult saved, and FileUtils.existsAt
            // must confirm the target under it; otherwise the folder picker is offered.
            String treeUriValue = this.prefs.getString("treeUri", null);
            if (treeUriValue != null) {
                uri = Uri.parse(treeUriValue);
            }
            if (uri != null && FileUtils.existsAt(file.getPath(), uri)) {
                try {
                    restoreFile(this.mediaPath, onSdCard);
                } catch (Exception unused) {
                }
            } else {
                requestSdCardAccess();
            }
        }
    }

    /**
     * Reads the platform dimen status_bar_height. It returns 0 when the resource is missing, and
     * onCreate replaces that with 25 dp.
     */
    public int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public void hideSystemUi() {
        // Adds low profile, hiding of both bars and immersive mode to the layout flags.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    /**
     * Only request code 142, the SD tree picker, is handled here; results for other codes go
     * straight to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result ends the wait for the picker.
        this.awaitingTreeResult = false;
        if (requestCode == 142) {
            if (resultCode == RESULT_OK) {
                Uri data = intent.getData();
                // A tree that FileUtils.isSdCardTreeUri rejects gets the same retry dialog as a
                // cancelled picker.
                if (FileUtils.isSdCardTreeUri(data)) {
                    // Keeps only the read and write grant bits, the ones
                    // takePersistableUriPermission accepts.
                    int flags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(data, flags);
                    // The persisted grant survives restarts. treeUri is what restoreTo checks on
                    // later SD moves, and it is stored together with FileUtils.selectedPath.
                    this.prefs.edit().putString("treeUri", "" + data).putString("extSdCardPath", FileUtils.selectedPath).apply();
                    try {
                        // The move then runs with toSdCard true, to the FileUtils.rootPath that
                        // restoreTo already set.
                        restoreFile(this.mediaPath, true);
                    } catch (Exception unused) {
                    }
                } else {
                    new AlertDialog.Builder(this, StyleIds.playerDialogTheme).setTitle(StringRes.permissionTitle).setMessage(StringRes.permissionDenied).setPositiveButton(StringRes.retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            requestSdCardAccess();
                        }
                    }).setNegativeButton(StringRes.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            Toast.makeText(getApplicationContext(), getString(StringRes.permissionDenied), Toast.LENGTH_LONG).show();
                        }
                    }).create().show();
                }
            } else {
                // A cancelled picker offers a retry, which opens the picker again, or a cancel
                // that only shows a toast.
                new AlertDialog.Builder(this, StyleIds.playerDialogTheme).setTitle(StringRes.permissionTitle).setMessage(StringRes.permissionDenied).setPositiveButton(StringRes.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        requestSdCardAccess();
                    }
                }).setNegativeButton(StringRes.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Toast.makeText(getApplicationContext(), getString(StringRes.permissionDenied), Toast.LENGTH_LONG).show();
                    }
                }).create().show();
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * In landscape (orientation 2), back only requests portrait (1). In portrait it stops playback
     * and leaves the screen, and an interstitial may then show.
     */
    @Override
    public void onBackPressed() {
        if (getResources().getConfiguration().orientation == 2) {
            setRequestedOrientation(1);
        } else {
            this.stopped = true;
            this.videoPlayer.stop();
            super.onBackPressed();
            AdManager.showInterstitialWithInterval(this, (Runnable) null);
        }
    }

    /**
     * Handles the four action buttons registered in onCreate. Share, restore and details stop the
     * player and set resumePending first.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ViewIds.shareButton) {
            ExoPlayer player = this.videoPlayer;
            if (player != null) {
                this.resumePending = true;
                player.stop();
            }
            MyApplication.skipAppLock = true;
            Uri uri = FileProvider.getUriForFile(this, "vault.timerlock.MoviePlayerAct", new File(this.mediaPath));
            Intent intent = new Intent();
            intent.setAction("android.intent.action.SEND");
            intent.putExtra("android.intent.extra.STREAM", uri);
            intent.setType("video/*");
            // Flag 1 grants the receiving app read access to the shared uri.
            intent.addFlags(1);
            // Uses the same request code as open with, so playback restarts in onResume on return.
            startActivityForResult(Intent.createChooser(intent, getString(StringRes.share)), 1122);
        } else if (id == ViewIds.restoreButton) {
            ExoPlayer player = this.videoPlayer;
            if (player != null) {
                this.resumePending = true;
                player.stop();
            }
            // The dialog cannot be cancelled, so only its two buttons close it: restore goes on to
            // the location list, and cancel prepares the player again.
            new AlertDialog.Builder(this, StyleIds.playerDialogTheme).setTitle((CharSequence) getString(StringRes.restore)).setMessage((CharSequence) getString(StringRes.restoreConfirm)).setPositiveButton(StringRes.restore, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    showRestoreLocations();
                    dialogInterface.dismiss();
                }
            }).setNegativeButton(StringRes.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                    resumeAfterDialog();
                }
            }).setCancelable(false).create().show();
        } else if (id == ViewIds.openWithButton) {
            openInExternalPlayer();
        } else if (id == ViewIds.infoButton) {
            ExoPlayer player = this.videoPlayer;
            if (player != null) {
                this.resumePending = true;
                player.stop();
            }
            // Details describe the entry at itemIndex in mediaItems, or the browser's one video.
            String videoPath = mediaItems.isEmpty() ? mediaPath : ((SavedItem) mediaItems.get(itemIndex)).name;
            File f = new File(videoPath);
            String name = f.getName();
            String dateTime = FileUtils.formatDate(f.lastModified(), "dd/MM/yyyy hh:mm:ss");
            // The database, keyed by file name, gives the path the file came from; a null or the
            // text "null" is shown as NA.
            String v = MediaPathDatabase.getInstance(getApplicationContext()).getRealPath(name);
            String resolution = "NA";
            if (v == null || v.equals("null")) {
                v = "NA";
            }
            try {
                // Keys 18 and 19 are MediaMetadataRetriever's video width and height, so the
                // resolution reads like 1920*1080. Any failure leaves it at NA.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(videoPath);
                String height = retriever.extractMetadata(19);
                resolution = retriever.extractMetadata(18) + "*" + height;
                retriever.release();
            } catch (Exception unused) {
            }
            // Blank lines separate the four fields; the size text comes from
            // FileUtils.getFileSizeText.
            String details = "\n" +
                    "Name: " +
                    name +
                    "\n\n" +
                    "\n" +
                    "Size: " +
                    FileUtils.getFileSizeText(f) +
                    "\n\n" +
                    "\n" +
                    "Resolution: " +
                    resolution +
                    "\n\n" +
                    "\n" +
                    "Modified: " +
                    dateTime +
                    "\n\n" +
                    "\n" +
                    "Real Path: " +
                    v +
                    "\n";
            // Dismissing the dialog in any way, by OK or otherwise, calls resumeAfterDialog.
            new AlertDialog.Builder(this, StyleIds.playerDialogTheme).setTitle(StringRes.details).setMessage(details).setPositiveButton(StringRes.ok, null)
                    .setOnDismissListener(dialogInterface -> resumeAfterDialog()).create().show();
        }
    }

    /**
     * Sets up the window, reads the intent, builds the player queue and wires every view and
     * listener. The lifecycle methods below rely on the player and views created here.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        // Semi-transparent black system bars (alpha 0x66, about 40%) are set before
        // super.onCreate, and the content is laid out behind them.
        getWindow().setStatusBarColor(0x66000000);
        getWindow().setNavigationBarColor(0x66000000);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        super.onCreate(bundle);
        // From API 28, content may extend into display cutouts on the short edges.
        if (Build.VERSION.SDK_INT >= 28) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // fromBrowser plays only the file at currentPath and hides the action bar.
        boolean fromBrowser = getIntent().getBooleanExtra("fromBrowser", false);
        this.currentPath = getIntent().getStringExtra("currentPath");
        setContentView(ResourceIdsSetTwo.activityMoviePlayer);
        final FrameLayout frameLayout = (FrameLayout) findViewById(ViewIds.nativeAdContainer);
        // When the native ad loads, it replaces the container's contents; a click on it sets
        // skipAppLock.
        AdManager.requestNativeAd(this, (nativeAd, clickHandler) -> {
            View adView = NativeAdViews.create(this, nativeAd, true);
            frameLayout.removeAllViews();
            frameLayout.addView(adView);
            clickHandler.setCallback(() -> MyApplication.skipAppLock = true);
        });
        this.titleText = (TextView) findViewById(ViewIds.titleText);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.controlsLayout = (LinearLayout) findViewById(ViewIds.topBar);
        this.controlsView = findViewById(ViewIds.sideControls);
        this.topLayout = (LinearLayout) findViewById(ViewIds.actionBar);
        if (fromBrowser) {
            this.topLayout.setVisibility(View.GONE);
        }
        this.contentLayout = (LinearLayout) findViewById(ViewIds.contentLayout);
        // Leaving this way sets stopped and stops the player before finish, the same as back in
        // portrait.
        findViewById(ViewIds.backButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                stopped = true;
                videoPlayer.stop();
                finish();
            }
        });
        // locked starts false here, so the lock button shows and the unlock button is hidden.
        final AppCompatImageView appCompatImageView = (AppCompatImageView) findViewById(ViewIds.lockButton);
        final AppCompatImageView unlockButton = (AppCompatImageView) findViewById(ViewIds.unlockButton);
        if (this.locked) {
            appCompatImageView.setVisibility(View.GONE);
            unlockButton.setVisibility(View.VISIBLE);
        } else {
            appCompatImageView.setVisibility(View.VISIBLE);
            unlockButton.setVisibility(View.GONE);
        }
        // Locking disables the controller and blocks swipes until unlock, which also shows the
        // controller again.
        appCompatImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                playerView.setUseController(false);
                locked = true;
                appCompatImageView.setVisibility(View.GONE);
                unlockButton.setVisibility(View.VISIBLE);
            }
        });
        unlockButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                playerView.setUseController(true);
                locked = false;
                appCompatImageView.setVisibility(View.VISIBLE);
                unlockButton.setVisibility(View.GONE);
                playerView.showController();
            }
        });
        ((TextureView) findViewById(ViewIds.textureView))
                .setSurfaceTextureListener(
                        new TextureView.SurfaceTextureListener() {
                            @Override
                            public void onSurfaceTextureAvailable(
                                    SurfaceTexture surfaceTexture, int width, int height) {
                                // The texture's size serves as the screen size for the swipe maths
                                // and for the touch guard.
                                screenHeight = height;
                                screenWidth = width;
                            }

                            @Override
                            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                                // Returning false means the view does not release the
                                // SurfaceTexture itself.
                                return false;
                            }

                            @Override
                            public void onSurfaceTextureSizeChanged(
                                    SurfaceTexture surfaceTexture, int width, int height) {
                                screenHeight = height;
                                screenWidth = width;
                            }

                            @Override
                            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                            }
                        });

        // Maps the intent's index, counted over the whole list, to an index among the videos. For
        // [image, video, image, video] and index 3, itemIndex becomes 1. An index that points at a
        // non-video leaves itemIndex at 0.
        int startIndex = getIntent().getIntExtra("index", 0);
        ArrayList list = getIntent().getParcelableArrayListExtra("list");
        if (list != null) {
            int listIndex = 0;
            int videoIndex = 0;
            for (SavedItem savedItem : (ArrayList<SavedItem>) list) {
                if (FileUtils.isVideoFile(this, savedItem.name)) {
                    if (listIndex == startIndex) {
                        this.itemIndex = videoIndex;
                    }
                    this.mediaItems.add(savedItem);
                    videoIndex++;
                }
                listIndex++;
            }
        }
        // With neither a currentPath nor any video in the list, there is nothing to play.
        if (this.currentPath == null && this.mediaItems.size() <= 0) {
            Toast.makeText(this, StringRes.noVideoFound, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (fromBrowser) {
            this.mediaPath = this.currentPath;
        } else {
            // An itemIndex outside the list falls back to the first video.
            try {
                this.mediaPath = ((SavedItem) this.mediaItems.get(this.itemIndex)).name;
            } catch (Exception unused) {
                this.mediaPath = ((SavedItem) this.mediaItems.get(0)).name;
            }
        }
        this.playerView = (PlayerView) findViewById(ViewIds.playerView);
        // One player serves the whole activity and is released in onDestroy.
        ExoPlayer player = videoPlayer = new ExoPlayer.Builder(this).build();
        if (fromBrowser) {
            player.setMediaItem(MediaItem.fromUri(this.mediaPath));
        } else {
            List queue = new ArrayList();
            for (int i = 0; i < this.mediaItems.size(); i++) {
                queue.add(MediaItem.fromUri(((SavedItem) this.mediaItems.get(i)).name));
            }
            // The queue starts at itemIndex from position 0, so next and previous step through the
            // filtered videos only.
            videoPlayer.setMediaItems(queue, this.itemIndex, 0L);
        }
        this.videoPlayer.addListener(new Player.Listener() {
            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                // Only items with a local uri path update mediaPath, itemIndex and the title; any
                // other transition closes the screen with a toast.
                if (mediaItem != null) {
                    MediaItem.LocalConfiguration o = mediaItem.localConfiguration;
                    if (o != null && o.uri.getPath() != null) {
                        MoviePlayerAct.this.mediaPath = mediaItem.localConfiguration.uri.getPath();
                        // Info and restore read mediaItems at itemIndex, so it follows the playlist.
                        MoviePlayerAct.this.itemIndex = MoviePlayerAct.this.videoPlayer.getCurrentMediaItemIndex();
                        String name = new File(MoviePlayerAct.this.mediaPath).getName();
                        MoviePlayerAct.this.titleText.setText("" + name);
                        return;
                    }
                }
                MoviePlayerAct.this.finish();
                Toast.makeText(MoviePlayerAct.this, StringRes.unableToPlay, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // On any playback error, the user may hand the file to another app through
                // openInExternalPlayer.
                new AlertDialog.Builder(MoviePlayerAct.this).setTitle(StringRes.error).setMessage(StringRes.playbackError).setPositiveButton(StringRes.openWith, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        openInExternalPlayer();
                    }
                }).setNegativeButton(StringRes.cancel, null).create().show();
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // The screen stays on only while video is playing.
                MoviePlayerAct.this.playerView.setKeepScreenOn(isPlaying);
                if (MoviePlayerAct.this.stopped) {
                    return;
                }
                if (MoviePlayerAct.this.resumePending) {
                    MoviePlayerAct.this.resumePending = false;
                }
            }
        });
        this.playerView.setPlayer(this.videoPlayer);
        // prepare followed by setPlayWhenReady(true) starts playback as soon as the media is
        // loaded.
        this.videoPlayer.prepare();
        this.videoPlayer.setPlayWhenReady(true);
        findViewById(ViewIds.resizeButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Cycles through modes 0 to 4 and wraps, so 4 becomes 0. The label names the new
                // mode and hides again after 3 seconds.
                resizeMode = resizeMode + 1 > 4 ? 0 : resizeMode + 1;
                playerView.setResizeMode(resizeMode);
                if (resizeMode == 0) {
                    resizeText.setText("FIT");
                }
                if (resizeMode == 1) {
                    resizeText.setText("FIX WIDTH");
                }
                if (resizeMode == 2) {
                    resizeText.setText("FIX HEIGHT");
                }
                if (resizeMode == 3) {
                    resizeText.setText("FILL");
                }
                if (resizeMode == 4) {
                    resizeText.setText("ZOOM");
                }
                if (MoviePlayerAct.this.resizeOverlay.getVisibility() != View.VISIBLE) {
                    MoviePlayerAct.this.resizeOverlay.setVisibility(View.VISIBLE);
                }
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        MoviePlayerAct.this.resizeOverlay.setVisibility(View.GONE);
                    }
                }, 3000L);
            }
        });
        this.playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> {
            // Visibility 0 is View.VISIBLE: the bars animate in and the system bars show. Any
            // other value animates them out and switches the system UI to immersive mode.
            if (visibility == 0) {
                controlsLayout.startAnimation(showControlsAnimation);
                controlsView.startAnimation(showControlsAnimation);
                showSystemUi();
            } else {
                controlsLayout.startAnimation(hideControlsAnimation);
                controlsView.startAnimation(hideControlsAnimation);
                hideSystemUi();
            }
        });

        String name = new File(this.mediaPath).getName();
        this.titleText.setText("" + name);
        findViewById(ViewIds.controlsToggle).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                toggleControls();
            }
        });
        // GestureListener handles double taps only.
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureListener());
        this.playerView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Until the texture reports a size, the swipe maths has nothing to scale by, so
                // touches are not handled here.
                if (screenWidth < 1 || screenHeight < 1) {
                    return false;
                }
                // Both handlers see every event, and only the double-tap detector's result decides
                // whether the touch is consumed.
                touchHandler.onTouch(view, motionEvent);
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });
        // The animations only play; their end listeners set the final visibility of both control
        // groups.
        this.showControlsAnimation = AnimationUtils.loadAnimation(getApplicationContext(), AttrIds.controlsShow);
        this.showControlsAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                controlsLayout.setVisibility(View.VISIBLE);
                controlsView.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        this.hideControlsAnimation = AnimationUtils.loadAnimation(getApplicationContext(), AttrIds.controlsHide);
        this.hideControlsAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                controlsLayout.setVisibility(View.INVISIBLE);
                controlsView.setVisibility(View.INVISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        try {
            // With the faceDown preference on, the first sensor of type 1 (TYPE_ACCELEROMETER) is
            // kept, and onStart registers the listener for it. Any exception here is ignored.
            if (this.prefs.getBoolean("faceDown", false)) {
                this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                this.faceDownSensor = this.sensorManager.getSensorList(1).get(0);
            }
        } catch (Exception e) {
        }
        findViewById(ViewIds.shareButton).setOnClickListener(this);
        findViewById(ViewIds.restoreButton).setOnClickListener(this);
        findViewById(ViewIds.openWithButton).setOnClickListener(this);
        findViewById(ViewIds.infoButton).setOnClickListener(this);
        // Shows the intro while the preference is still true; showIntroDialog sets it to false.
        if (this.prefs.getBoolean("showVideoDialog", true)) {
            showIntroDialog();
        }
        // The swipe handler reads these services and views.
        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        this.playerWindow = getWindow();
        this.volumeSeekBar = (VerticalSeekBar) findViewById(ViewIds.volumeSeekBar);
        this.volumeOverlay = (FrameLayout) findViewById(ViewIds.volumeOverlay);
        this.brightnessSeekBar = (VerticalSeekBar) findViewById(ViewIds.brightnessSeekBar);
        this.volumeOverlay = (FrameLayout) findViewById(ViewIds.volumeOverlay);
        this.progressOverlay = (FrameLayout) findViewById(ViewIds.progressOverlay);
        this.brightnessOverlay = (FrameLayout) findViewById(ViewIds.brightnessOverlay);
        this.progressText = (TextView) findViewById(ViewIds.progressText);
        this.progressIcon = (ImageView) findViewById(ViewIds.progressIcon);
        this.resizeText = (TextView) findViewById(ViewIds.resizeText);
        this.resizeOverlay = (FrameLayout) findViewById(ViewIds.resizeOverlay);
        try {
            // Orientation 1 is portrait; in any other orientation the side margins are applied.
            if (getResources().getConfiguration().orientation == 1) {
                resetMargins();
            } else {
                applyLandscapeMargins(getRequestedOrientation() == 8);
            }
        } catch (Exception unused2) {
        }
        // Moves the top bar below the status bar, using 25 dp when the height is unknown. The -1
        // width is MATCH_PARENT, and the bar's own height is kept.
        int statusBarHeight = getStatusBarHeight();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, this.controlsLayout.getLayoutParams().height);
        int topMargin = statusBarHeight;
        if (statusBarHeight == 0) {
            topMargin = FileUtils.dpToPx(this, 25);
        }
        layoutParams.setMargins(
                0, topMargin, 0, 0);
        this.controlsLayout.setLayoutParams(layoutParams);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ExoPlayer player = this.videoPlayer;
        if (player != null) {
            // Releases the decoder and its resources; the player cannot be used after this.
            player.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Wrapped because unregisterReceiver throws when the receiver is not registered.
            unregisterReceiver(this.screenReceiver);
        } catch (Exception unused) {
        }
        ExoPlayer player = this.videoPlayer;
        if (player != null) {
            // Pauses playback but keeps the position, so onResume can carry on from the same
            // point.
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= 33) {
            // Flag 4 is Context.RECEIVER_NOT_EXPORTED, available from API 33; it stops other apps
            // from sending to this receiver, while system broadcasts still arrive.
            registerReceiver(this.screenReceiver, this.screenFilter, 4);
        } else {
            registerReceiver(this.screenReceiver, this.screenFilter);
        }
        ExoPlayer player = this.videoPlayer;
        if (player != null) {
            // stop() (before share, open with, details, restore, or in onStop) leaves the player
            // idle; it plays again only once prepared anew.
            if (player.getPlaybackState() == Player.STATE_IDLE) {
                player.prepare();
            }
            // Playback resumes each time the screen returns, even if it was paused before it left.
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Registers the face-down listener at rate 3 (SENSOR_DELAY_NORMAL), but only when onCreate
     * obtained a sensor manager.
     */
    @Override
    protected void onStart() {
        this.awaitingTreeResult = false;
        try {
            if (this.sensorManager != null) {
                this.sensorManager.registerListener(this.sensorListener, this.faceDownSensor, 3);
            }
        } catch (Exception unused) {
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Unregisters the sensor and stops the player, which onResume prepares again.
        // sensorTriggered resets a second later, so the next face-down can act again.
        super.onStop();
        try {
            if (this.sensorManager != null) {
                this.sensorManager.unregisterListener(this.sensorListener);
            }
            ExoPlayer player = this.videoPlayer;
            if (player != null) {
                player.stop();
            }
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    sensorTriggered = false;
                }
            }, 1000L);
        } catch (Exception unused) {
        }
    }

    /**
     * Handles only double taps, which cycle the resize mode the same way as the resize button and
     * show the label for 3 seconds.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Posted 3 seconds after a double tap to hide the resize label.
         */
        private void hideOverlay() {
            MoviePlayerAct.this.resizeOverlay.setVisibility(View.GONE);
        }

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            MoviePlayerAct moviePlayerAct = MoviePlayerAct.this;
            moviePlayerAct.resizeMode = (moviePlayerAct.resizeMode + 1 > 4 ? 0 : MoviePlayerAct.this.resizeMode + 1);
            MoviePlayerAct.this.playerView.setResizeMode(MoviePlayerAct.this.resizeMode);
            if (MoviePlayerAct.this.resizeMode == 0) {
                MoviePlayerAct.this.resizeText.setText("FIT");
            }
            if (MoviePlayerAct.this.resizeMode == 1) {
                MoviePlayerAct.this.resizeText.setText("FIX WIDTH");
            }
            if (MoviePlayerAct.this.resizeMode == 2) {
                MoviePlayerAct.this.resizeText.setText("FIX HEIGHT");
            }
            if (MoviePlayerAct.this.resizeMode == 3) {
                MoviePlayerAct.this.resizeText.setText("FILL");
            }
            if (MoviePlayerAct.this.resizeMode == 4) {
                MoviePlayerAct.this.resizeText.setText("ZOOM");
            }
            if (MoviePlayerAct.this.resizeOverlay.getVisibility() != View.VISIBLE) {
                MoviePlayerAct.this.resizeOverlay.setVisibility(View.VISIBLE);
            }
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    hideOverlay();
                }
            }, 3000L);
            return true;
        }
    }
}
