/*
 * Edits the note file whose path arrives in the "filePath" extra. It loads the file into the
 * editor, or creates an empty file if it does not exist, and the save action overwrites the file.
 * When the "faceDown" preference is on at creation, the accelerometer is registered in onStart and
 * removed in onStop, and turning the device face down sends the user to the home screen. The
 * finish override shows an interstitial on every path that closes the editor.
 */
package vault.timerlock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.precacheAds.AdManager;

import org.apache.commons.io.FilenameUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Edits a text note stored in a file.
 */
public class NotepadAct extends AppCompatActivity {

    Toolbar toolbar;
    EditText editor;
    String filePath;
    File file;
    SharedPreferences prefs;
    SensorManager sensorManager;
    Sensor sensor;
    PowerManager powerManager;
    /**
     * Makes the home intent fire at most once per activity instance; it is never reset in this
     * class.
     */
    boolean faceDownTriggered;

    private final SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {

            try {
                // values[2] is the acceleration along the z axis. Lying face down gives about -9.8
                // m/s², which falls inside the window (-10, -9).
                float x = event.values[2];
                // Device turned face down: go to the home screen
                if (x > -10 && x < -9) {
                    if (faceDownTriggered) return;


                    faceDownTriggered = true;
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);

                }
            } catch (Exception e) {
            }

        }


        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityNotepad);
        toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView chkContent = findViewById(ViewIds.dateText);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        editor = findViewById(ViewIds.noteEditor);
        // The "filePath" extra is required, because new File(null) throws a NullPointerException.
        filePath = getIntent().getStringExtra("filePath");
        file = new File(filePath);
        String cleanName = FilenameUtils.getBaseName(file.getName());
        getSupportActionBar().setTitle("" + cleanName);

        if (file.exists()) {
            StringBuilder text = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;
                // readLine strips line endings, so '\n' is added back after each line. A file
                // without a final newline gains one, and "\r\n" endings become "\n".
                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
                editor.setText(text);
                editor.setSelection(text.length());
            } catch (IOException e) {
                Toast.makeText(this, StringRes.noteLoadFailed, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

        } else {
            try {
                // A failure to create the file is ignored, and saveNote later opens the path again
                // for writing.
                file.createNewFile();
            } catch (IOException ignored) {
            }
        }

        // Shows the current time, not the file's modification time, in a form like "Mar,5
        // 03:07:PM".
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM,d hh:mm:a");
        String formattedDate = dateFormat.format(Calendar.getInstance().getTime());
        chkContent.setText(formattedDate);
        try {
            if (prefs.getBoolean("faceDown", false)) {
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                // get(0) throws when the device has no accelerometer. The exception is swallowed,
                // and sensor stays null.
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(ResourceIdsSetThree.notepadMenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == ViewIds.actionSave) {

            // An empty editor blocks saving, so a note cannot be saved with all its text removed.
            if (editor.getText().toString().length() < 1) {
                Toast.makeText(this, StringRes.noteEmpty, Toast.LENGTH_LONG).show();
                return true;
            } else {
                // saveNote finishes on success only; after a failed write the editor stays open.
                saveNote();
                return true;
            }

        } else if (item.getItemId() == android.R.id.home) {
            // Up navigation closes the editor without saving.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Overwrites the whole file with the editor text using the platform's default charset.
     * RESULT_OK is set only after close succeeds; otherwise the toast shows and the editor stays
     * open.
     */
    private void saveNote() {
        try {
            FileOutputStream fos = new FileOutputStream(filePath);
            OutputStreamWriter osw = new OutputStreamWriter(fos);

            osw.write(editor.getText().toString());
            osw.close();
            setResult(RESULT_OK);
            finish();

        } catch (IOException e) {
            Toast.makeText(this, StringRes.noteSaveFailed, Toast.LENGTH_LONG).show();
        }


    }

    @Override
    public void finish() {
        super.finish();
        // Every close path goes through this override, including the failed-load return in
        // onCreate, a successful save and Up navigation. AdManager decides, based on an interval,
        // whether the interstitial is shown.
        AdManager.showInterstitialWithInterval(this, null);
    }

    @Override
    protected void onStart() {

        try {
            // sensorManager is only set when the "faceDown" preference was on in onCreate, so the
            // listener is registered only then.
            if (sensorManager != null)
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

        } catch (Exception ignored) {
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Unregistering here stops face-down detection while the editor is not visible.
            if (sensorManager != null)
                sensorManager.unregisterListener(sensorListener);
        } catch (Exception ignored) {
        }
    }

}
