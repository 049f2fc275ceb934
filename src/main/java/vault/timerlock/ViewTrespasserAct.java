/*
 * Reads the photo path, capture time, app name and list position from the launching intent in
 * onCreate. When the "faceDown" preference is set, it listens to the accelerometer between onStart
 * and onStop and sends the user to the home screen once the phone is turned face down. Deleting
 * removes the database row, the file and the matching entry of TrespassersAct.instance, then
 * closes with an ad. Copying goes through DialogHelper's folder picker; on success either callback
 * copies the file into the chosen folder, records its name in MediaPathDatabase and informs
 * MainAct.instance when it exists.
 */
package vault.timerlock;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import io.getstream.photoview.PhotoView;
import com.precacheAds.AdManager;

import app.db.MediaPathDatabase;
import app.db.SelfieDatabase;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.ui.DialogHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import files.FileCopier;

import com.bumptech.glide.request.RequestOptions;

/**
 * Shows one captured intruder photo with the time and app name from the launching intent. The menu
 * deletes it after a timed confirmation, or copies it to a folder chosen in the folder picker, which
 * calls back here.
 */
public class ViewTrespasserAct extends BasePermissionActivity implements DialogHelper.FolderPickListener {

    /**
     * Photo path from the "path" extra; it is the image shown, the file deleted and the copy
     * source.
     */
    String filePath;
    /**
     * Index of this photo in the list screen, from the "pos" extra (0 if absent), passed to
     * removeItem on delete.
     */
    int position;
    SharedPreferences prefs;
    /**
     * Set only when the "faceDown" preference is on; while it is null, onStart and onStop skip the
     * listener entirely.
     */
    SensorManager sensorManager;
    Sensor sensor;
    /**
     * Limits the home intent to one launch per visible period; onStart clears it.
     */
    boolean homeLaunched;

    private final SensorEventListener sensorListener = new SensorEventListener() {

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            try {
                // values[2] is the z-axis acceleration in m/s², about -9.8 when the screen faces
                // the ground, so -9.6 counts as face down and -8.5 does not.
                float z = event.values[2];
                // device lies face down: go to the home screen once
                boolean faceDown = z > -10 && z < -9;
                if (!faceDown || homeLaunched) return;

                // Set before the launch so further face-down readings do nothing until onStart
                // resets it.
                homeLaunched = true;

                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIdsSetTwo.activityViewTrespasser);

        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // setSupportActionBar just installed the toolbar, so the action bar is present here.
        actionBar.setDisplayHomeAsUpEnabled(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String time = getIntent().getStringExtra("time");
        String appName = getIntent().getStringExtra("appName");
        filePath = getIntent().getStringExtra("path");
        position = getIntent().getIntExtra("pos", 0);

        ((TextView) findViewById(ViewIds.intruderTimeText)).setText(time);
        // A missing "appName" extra is concatenated as the word null.
        String txt = getString(StringIds.intruderAppPrefix) + " " + appName + ".";
        ((TextView) findViewById(ViewIds.intruderAppText)).setText(txt);

        PhotoView imageView = (PhotoView) findViewById(ViewIds.intruderPhotoView);
        Context context = getApplicationContext();
        // Loading with the application context ties the request to the app rather than to this
        // activity's lifecycle.
        Glide.with(context).load(filePath).apply(new RequestOptions()).into(imageView);

        try {
            if (prefs.getBoolean("faceDown", false)) {
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                // A device without an accelerometer makes get(0) throw; the empty catch then
                // leaves sensor null while sensorManager is already set.
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(ResourceIdsSetThree.menuViewTrespasser, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Delete first asks for confirmation; the positive button stays disabled until the
        // countdown started in onShow ends.
        if (item.getItemId() == ViewIds.actionDeleteIntruder) {

            Dialog dialog = new MaterialAlertDialogBuilder(ViewTrespasserAct.this)
                    .setTitle(StringIds.delete)
                    .setPositiveButton(StringIds.delete, (dialogInterface, i) -> {
                                ViewTrespasserAct.this.onDeleteConfirmed(dialogInterface, i);
                            })
                    .setMessage(StringIds.deleteConfirmation)
                    .setNegativeButton(StringIds.cancel, null)
                    .create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // keep the delete button disabled for a short countdown
                    Button button = ((androidx.appcompat.app.AlertDialog) dialogInterface)
                            .getButton(DialogInterface.BUTTON_POSITIVE);
                    button.setEnabled(false);
                    final CharSequence originalText = button.getText();
                    // Runs 5,000 ms with 100 ms ticks. The label shows whole seconds left plus
                    // one, so it counts (5) down to (1): 4,950 ms left gives 4 + 1, 300 ms gives 0
                    // + 1.
                    new CountDownTimer(5000, 100) {
                        public void onTick(long millisUntilFinished) {
                            button.setText(String.format(Locale.getDefault(), "%s (%d)",
                                    originalText, TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1));
                        }

                        // Restores the original label and enables the button, allowing the delete.
                        public void onFinish() {
                            button.setEnabled(true);
                            button.setText(originalText);
                        }
                    }.start();
                }
            });

            // Showing the dialog fires onShow, which starts the countdown.
            dialog.show();

        } else if (item.getItemId() == ViewIds.actionCopyIntruder) {
            // Copy asks once, with no delay; confirming opens the folder picker.
            Dialog dialog = new MaterialAlertDialogBuilder(ViewTrespasserAct.this)
                    .setTitle(StringIds.sendTitle)
                    .setPositiveButton(StringIds.send, (dialogInterface, i) -> {
                                ViewTrespasserAct.this.onSendConfirmed(dialogInterface, i);
                            })
                    .setMessage(StringIds.sendMessage)
                    .setNegativeButton(StringIds.cancel, null)
                    .create();

            dialog.show();

        } else if (item.getItemId() == android.R.id.home) {
            // finish closes the viewer; the super call below still runs for every item.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        // Back on screen, a new face-down turn sends the user home again.
        homeLaunched = false;
        try {
            if (sensorManager != null) {
                // Paired with the unregistration in onStop, so readings arrive only while the
                // activity is visible.
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorListener);
            }
        } catch (Exception e) {
        }
        super.onStop();
    }

    /**
     * The folder picker takes a list, so the single path is wrapped. The result arrives in
     * onFolderCreated or onItemSelected.
     */
    private void onSendConfirmed(DialogInterface dialog, int which) {
        final ArrayList<String> paths = new ArrayList<>();
        paths.add(filePath);
        DialogHelper.showFolderPicker(ViewTrespasserAct.this, paths, false, this, null, false, false);
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        // Removes the database row first, then the file; the result of the file delete is not
        // checked.
        SelfieDatabase.getInstance(getApplicationContext()).deletePicture(filePath);
        final File directory = new File(filePath);
        directory.delete();
        // Drops the same photo from the list screen by the position it was opened with, keeping
        // that list in step without a reload.
        TrespassersAct.instance.removeItem(position);
        finish();
        // The ad is requested after finish has been called.
        AdManager.showAd(this, null);
    }

    @Override
    public void onFolderCreated(String path) {
        final File source = new File(filePath);
        // The target keeps the source's file name inside the newly created folder.
        final File target = new File(path, source.getName());
        try {
            FileCopier.copy(source, target);
            // On success the file name is recorded with the DCIM/IntruderSelfie folder path.
            MediaPathDatabase.getInstance(getApplicationContext()).insertPath(source.getName(),
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
                            + "/IntruderSelfie");
            Context context = getApplicationContext();
            Toast.makeText(context, StringIds.copySuccess, Toast.LENGTH_SHORT)
                    .show();
        } catch (IOException ex) {
            Context context = getApplicationContext();
            // Only an IOException from the copy or the recording step leads to the failure toast.
            Toast.makeText(context, StringIds.copyFailed, Toast.LENGTH_SHORT).show();
        }

        // Runs whether or not the copy succeeded, passing on the new folder's full path.
        if (MainAct.instance != null) {
            MainAct.instance.onFolderCreated(path);
        }
    }

    @Override
    public void onItemSelected(String path) {
        // The copy keeps the photo's file name inside the chosen folder.
        final String fullPath = path + "/" + new File(filePath).getName();
        final File destination = new File(fullPath);
        try {
            FileCopier.copy(new File(filePath), destination);
            final String relativePath = Environment.
                    getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
                    + "/IntruderSelfie";
            MediaPathDatabase.getInstance(getApplicationContext()).
                    insertPath(new File(filePath).getName(),
                            relativePath);
            // Unlike onFolderCreated, MainAct is told only after a successful copy, and it gets
            // the folder's name instead of its full path.
            if (MainAct.instance != null) {
                final File albumFolder = new File(path);
                MainAct.instance.onItemSelected(albumFolder.getName());
            }
            Context context = getApplicationContext();
            Toast.makeText(context, StringIds.copySuccess, Toast.LENGTH_SHORT)
                    .show();
        } catch (IOException ex) {
            Context context = getApplicationContext();
            Toast.makeText(context, StringIds.copyFailed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The ad is requested after the default back handling, which finishes this activity.
        AdManager.showAd(this, null);
    }
}
