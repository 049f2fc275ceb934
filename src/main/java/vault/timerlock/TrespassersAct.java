/*
 * Intruder-picture screen. It lists the pictures stored in SelfieDatabase in reverse of the
 * database's order, lets rows be dropped through the public removeItem, and edits two preferences:
 * the "isSelfie" switch, which only plus users may turn on, and "tryCount", an attempt count from
 * 1 to 5 that defaults to 3. Plus status comes from the PurchaseStatus.plusPurchased LiveData,
 * which setPremium mirrors into isPremium and uses to hide the upgrade banner; an attempt to
 * enable the switch without plus opens PremiumPurchaseActivity instead. A camera warning with a
 * grant button appears when CAMERA is not granted, and an opt-in accelerometer listener sends the
 * user home when the phone is turned face down.
 */
package vault.timerlock;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.access.PurchaseStatus;

import app.db.SelfieDatabase;

import gallery.IntruderAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class TrespassersAct extends BasePermissionActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Set in onCreate so that other code can reach this activity, for example to call removeItem
     * or updateEmptyState.
     */
    public static TrespassersAct instance;
    SensorManager sensorManager;
    Sensor sensor;
    boolean homeLaunched;
    SharedPreferences prefs;
    public boolean isStarted;
    View premiumBanner;
    /**
     * isPremium mirrors plusPurchased. isNewIntruder is true when the screen is launched with the
     * "isNewIntru" extra, and it is passed to the adapter.
     */
    boolean isPremium, isNewIntruder = false;
    TextView selfieLabel, tryCountLabel;
    SwitchCompat selfieSwitch;
    View selfieRow;
    private IntruderAdapter adapter;
    /**
     * Pictures from SelfieDatabase in reversed order; the list is also handed to IntruderAdapter,
     * and removeItem deletes from it by position.
     */
    private ArrayList items;
    LinearLayout emptyState;
    /**
     * Triggers once per visible period on a z-axis reading between -9 and -10 (screen facing down)
     * and opens the home screen.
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIdsSetTwo.activityTrespassers);
        instance = this;

        setSupportActionBar((Toolbar) findViewById(ViewIds.toolbar));
       

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
       
        premiumBanner = findViewById(ViewIds.premiumBanner);

        findViewById(ViewIds.buyPremiumButton).setOnClickListener(this);

        // LiveData delivers the latest value, if one is set, when this activity becomes active,
        // and again on each change while it stays active.
        PurchaseStatus.plusPurchased.observe(this, this::setPremium);

        if (getIntent().getBooleanExtra("isNewIntru", false)) {
            isNewIntruder = true;
            // Clears the "isNew" preference when the screen is opened from that launch.
            prefs.edit().putBoolean("isNew", false)
                    .apply();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        emptyState = findViewById(ViewIds.intruderEmptyState);

        RecyclerView mRecyclerView = findViewById(ViewIds.intruderList);
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        items = SelfieDatabase.getInstance(getApplicationContext()).getAllPictures();
        // Reverses the database's order, so the last picture it returns is listed first.
        Collections.reverse(items);

        adapter = new IntruderAdapter(getApplicationContext(), items, isNewIntruder);
        mRecyclerView.setAdapter(adapter);

        updateEmptyState();
   

        View premiumWarning = findViewById(ViewIds.cameraWarning);
        MaterialButton premiumButton = findViewById(ViewIds.grantCameraButton);

        // The warning stays hidden when the camera permission is already granted.
        if (!isPermissionGranted(Manifest.permission.CAMERA))
            premiumWarning.setVisibility(View.VISIBLE);

        premiumButton.setOnClickListener(view -> requestCameraPermission(premiumWarning, view));

        selfieLabel = findViewById(ViewIds.selfieLabel);
        selfieLabel.setText(prefs.getBoolean("isSelfie", false) ?
                StringRes.selfieOnLabel : StringRes.selfieOffLabel);

   
        tryCountLabel = findViewById(ViewIds.tryCountText);
        // The default of 3 applies until the dialog stores a choice.
        tryCountLabel.setText((prefs.getInt("tryCount", 3) + " " + getString(StringRes.attemptsWord)));
        selfieSwitch = findViewById(ViewIds.selfieSwitch);
        selfieSwitch.setChecked(prefs.getBoolean("isSelfie", false));

        selfieSwitch.setOnCheckedChangeListener(this);

        selfieRow = findViewById(ViewIds.selfieRow);

        findViewById(ViewIds.tryCountRow).setOnClickListener(this);
        selfieRow.setOnClickListener(this);
        try {
            if (prefs.getBoolean("faceDown", false)) {
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
            }
        } catch (Exception ignored) {
        }
    }

    private static void hideView(View view) {
        view.setVisibility(View.GONE);
    }


    private void requestCameraPermission(View warning, View button) {
        // Both flags are set before the permission request starts; the callback passed to
        // requestPermissions hides the warning view.
        MyApplication.isRequestingPermission = true;
        isPermissionRequestPending = true;
        requestPermissions(
                () -> hideView(warning),
                false,
                new String[]{Manifest.permission.CAMERA},
                getString(StringRes.cameraRationale)
        );
    }

    /**
     * which is the dialog index 0 to 4, mapping to counts 1 to 5. Index 0 gives "1 " with the
     * singular word; index 2 gives "3 " with the plural word and stores tryCount 3.
     */
    private void onTryCountChosen(DialogInterface dialog, int which) {
        dialog.dismiss();

        tryCountLabel.setText((which == 0 ?
                "1 " + getString(StringRes.attemptWord) :
                (which + 1) + " " + getString(StringRes.attemptsWord)));

        prefs.edit()
                .putInt("tryCount", which + 1)
                .apply();
    }

    /**
     * When the list is empty on a screen opened for a new intruder, adapter.onAllItemsRemoved is
     * also called before the empty view is shown.
     */
    public void updateEmptyState() {
        if (items.size() < 1) {
            if (isNewIntruder)
                adapter.onAllItemsRemoved();
            emptyState.setVisibility(View.VISIBLE);
        } else
            emptyState.setVisibility(View.GONE);
    }

    /**
     * Removes the entry from the list, tells the adapter which position went away, then refreshes
     * the empty view, so deleting the last picture brings up the empty state.
     */
    public void removeItem(int position) {
        items.remove(position);
        adapter.notifyItemRemoved(position);
        updateEmptyState();
    }

    public void showTryCountDialog() {
        CharSequence[] tryOptions = new CharSequence[]{
                "1 " + getString(StringRes.attemptWord), "2 " + getString(StringRes.attemptsWord),
                "3 " + getString(StringRes.attemptsWord), "4 " + getString(StringRes.attemptsWord),
                "5 " + getString(StringRes.attemptsWord)
        };
        new MaterialAlertDialogBuilder(this)
                .setTitle(StringRes.tryCountTitle)
                .setItems(tryOptions, this::onTryCountChosen)
                .create()
                .show();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton.getId() == ViewIds.selfieSwitch) {

            // The revert to false fires this listener again with isChecked false. That call takes
            // the else branch, which saves "isSelfie" as false and shows the off label.
            if (isChecked && !isPremium) {
                selfieSwitch.setChecked(false);
                startActivity(new Intent(getApplicationContext(), PremiumPurchaseActivity.class));
            } else {
                prefs.edit()
                        .putBoolean("isSelfie", isChecked).apply();

                selfieLabel.setText(isChecked ?
                        StringRes.selfieOnLabel : StringRes.selfieOffLabel);
            }
        }
    }

    /**
     * LiveData observer; a false value leaves the banner as it is, because this method can only
     * hide it.
     */
    private void setPremium(Boolean aBoolean) {
        isPremium = aBoolean;
        if (aBoolean)
            premiumBanner.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ViewIds.selfieRow) {
            boolean checked = selfieSwitch.isChecked();
            // A switch that is on can be turned off even without plus, while turning it on needs
            // plus; otherwise the purchase screen opens. setChecked fires onCheckedChanged, which
            // does the saving.
            if (checked || isPremium)
                selfieSwitch.setChecked(!checked);
            else
                startActivity(new Intent(getApplicationContext(), PremiumPurchaseActivity.class));
        } else if (view.getId() == ViewIds.tryCountRow)
            showTryCountDialog();
        else if (view.getId() == ViewIds.buyPremiumButton)
            startActivity(new Intent(getApplicationContext(), PremiumPurchaseActivity.class));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow behaves like the back key.
                onBackPressed();
                break;

        }

       
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        isStarted = false;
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
