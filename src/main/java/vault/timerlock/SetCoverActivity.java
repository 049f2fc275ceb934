/*
 * Lets the user pick a cover image for the album folder passed in the "albumPath" extra. onCreate
 * lists the folder on a single worker thread, sorts the entries with FileComparators.sortOrder and
 * posts the path list to populateGrid on the main thread. populateGrid shows the list in a
 * three-column grid, in reverse sort order unless "isOldFirst" is set. A tap stores the chosen
 * path in AlbumDatabase under the folder's name and returns it to the caller as
 * "newAlbumThumbPath". An opt-in accelerometer listener sends the user home when the phone is
 * turned face down while this screen is visible.
 */
package vault.timerlock;

import app.db.AlbumDatabase;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gallery.CoverAdapter;

import com.precacheAds.AdManager;

import sorting.FileComparators;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SetCoverActivity extends BasePermissionActivity {


    SharedPreferences prefs;
    SensorManager sensorManager;
    Sensor sensor;
    boolean homeLaunched;
    /**
     * Fires once per visible period: on a z-axis reading between -9 and -10 (screen facing down)
     * it opens the home screen and sets homeLaunched until onStart clears it.
     */
    private final SensorEventListener faceDownListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                float y = event.values[2];
                if (!(y > 9 && y < 10) && y > -10 && y < -9) {
                    if (homeLaunched)

                        return;
                    homeLaunched = true;
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);

                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceIdsSetTwo.activitySetCover);

        Toolbar mToolbar = findViewById(ViewIds.toolbar);
        mToolbar.setTitle(StringRes.selectCoverTitle);

        setSupportActionBar(mToolbar);

        final RecyclerView mAlbumPicsGrid = findViewById(ViewIds.coverGrid);

        String pathDecrypt = getIntent().getStringExtra("albumPath");
        File mPasswordEntryAddress = new File(pathDecrypt);
        // A single background thread keeps the file listing off the UI thread, and the Handler on
        // the main looper brings the result back.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        final boolean isOldFirst =
                PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isOldFirst", false);


        // Filled on the worker thread and handed over only through handler.post after the loop, so
        // populateGrid receives the complete list.
        ArrayList mAlbumPics = new ArrayList<>();


        executor.execute(() -> {
            File[] mAlbumFiles;
            try {
                // listFiles returns null when the path is not a readable directory; the sort then
                // throws NullPointerException, which is caught, so the grid is still shown with no
                // entries.
                mAlbumFiles = mPasswordEntryAddress.listFiles();

                // Sort the files.
                Arrays.sort(mAlbumFiles, FileComparators.sortOrder);

                for (File mAlbumFile : mAlbumFiles)
                    mAlbumPics.add(mAlbumFile.getPath());
            } catch (NullPointerException ignored) {
            }

            handler.post(() -> populateGrid(mAlbumPics, mPasswordEntryAddress, mAlbumPicsGrid,
                    isOldFirst));

        });
        // The worker ends once the listing is done.
        executor.shutdown();

        // Face-down detection is opt-in through "faceDown", and any exception here, such as get(0)
        // with no accelerometer present, is swallowed.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            if (prefs.getBoolean("faceDown", false)) {
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Receives taps through the adapter's callback; itemPosition indexes mAlbumPics after any
     * reversal that populateGrid applied.
     */
    private void onCoverSelected(
            ArrayList mAlbumPics, File mPasswordEntryAddress, Context context, View view,
            ImageView imageView,
            int itemPosition) {
        String coverPath = (String) mAlbumPics.get(itemPosition);

        // Stores the cover under the album folder's name, not its full path.
        AlbumDatabase.getInstance(getApplicationContext())
                .insertAlbum(mPasswordEntryAddress.getName(), coverPath);

        Intent mReturnIntent = new Intent();
        mReturnIntent.putExtra("newAlbumThumbPath", coverPath);
        // The caller reads the new cover from "newAlbumThumbPath" when the result is RESULT_OK.
        setResult(RESULT_OK, mReturnIntent);

        finish();

        Toast.makeText(context, StringRes.coverUpdated, Toast.LENGTH_SHORT).show();

        AdManager.showInterstitialWithInterval(this, null);
    }

    private void populateGrid(
            ArrayList mAlbumPics, File mPasswordEntryAddress, RecyclerView mAlbumPicsGrid,
            boolean isOldFirst
    ) {
        CoverAdapter adapter = new CoverAdapter(this,
                mAlbumPics, (context, view, imageView, itemPosition) ->
                onCoverSelected(
                        mAlbumPics,
                        mPasswordEntryAddress,
                        context,
                        view,
                        imageView,
                        itemPosition
                )
        );

        // Three images per row.
        mAlbumPicsGrid.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));

        // Reverses, in place, the same list object the adapter was built with and that
        // onCoverSelected indexes. For example, a sorted [a, b, c] becomes [c, b, a], so position
        // 0 selects c; isOldFirst keeps the sorted order.
        if (!isOldFirst && !mAlbumPics.isEmpty())
            Collections.reverse(mAlbumPics);

        mAlbumPicsGrid.setAdapter(adapter);

        // The loading indicator stays up until the listing comes back from the worker thread.
        findViewById(ViewIds.coverLoading).setVisibility(View.GONE);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                SetCoverActivity.this.finish();
                break;

        }

        // Runs for every menu item, including after the home case has already called finish.
        AdManager.showInterstitialWithInterval(this, null);
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        // Back on screen, a new face-down turn sends the user home again.
        homeLaunched = false;

        // Registered only from onStart to onStop, so the listener is active only while the screen
        // is visible.
        try {
            if (sensorManager != null)
                sensorManager.registerListener(faceDownListener, sensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception ignored) {
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        try {
            if (sensorManager != null)

                sensorManager.unregisterListener(faceDownListener);

        } catch (Exception ignored) {
        }

        super.onStop();
    }
}
