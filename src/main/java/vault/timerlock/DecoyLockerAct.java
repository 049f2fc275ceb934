/*
 * Manages a decoy passcode that opens a fake vault. The stored enable flag decides whether the
 * enable button and promo or the revealed code and actions are shown. Purchase status arrives
 * through an observer and gates enabling. Changing the code launches the lock component with
 * request 784, and the result carries the new code for display. An optional face-down check sends
 * the user to the home screen; it is registered in onStart and removed in onStop, so it works only
 * while the activity is started.
 */
package vault.timerlock;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.precacheAds.AdManager;
import com.precacheAds.NativeAdListener;

import app.access.PurchaseStatus;
import app.ui.DialogHelper;

public class DecoyLockerAct extends BasePermissionActivity implements View.OnClickListener {
    /**
     * Set to the current activity in onCreate.
     */
    public static DecoyLockerAct instance;
    View promoView, enableView;
    View changeCodeButton, openFakeButton;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    View revealView;
    View premiumPromoView;
    TextView codeText;
    boolean purchaseAvailable;
    boolean unlocked;
    /**
     * Set when the lock screen is launched to change the code.
     */
    public boolean changingCode = false;
    Sensor faceDownSensor;
    SensorManager sensorManager;
    /**
     * Ensures the home intent is sent at most once per activity instance.
     */
    boolean homeTriggered;

    @Override
    public void onClick(View v) {
        Intent i;
        // Every branch that reaches startActivity has assigned i; unknown ids return first.
        if (v.getId() == R.id.changeCodeButton) {
            changeDecoyCode();
            return;
        }
        if (v.getId() == R.id.enableDecoyButton) {
            // Stays false until the purchase observer reports true.
            if (!purchaseAvailable) {
                Intent intent = new Intent(getApplicationContext(), PremiumPurchaseActivity.class);
                startActivity(intent);
            } else {
                // Persisting the flag makes onCreate show the revealed state on later visits.
                prefs.edit().putBoolean(ClockAct.fakePasscodeEnableKey, true).apply();
                premiumPromoView.setVisibility(View.GONE);
                enableView.setVisibility(View.GONE);
                codeText.setVisibility(View.VISIBLE);
                revealView.setVisibility(View.VISIBLE);

                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.open_fake);
                revealView.startAnimation(animation);
            }
            return;
        } else if (v.getId() == R.id.premiumButton) {
            i = new Intent(getApplicationContext(), PremiumPurchaseActivity.class);
        } else if (v.getId() == R.id.openFakeButton) {
            DialogHelper.createFVaultFolders(this);
            i = new Intent(getApplicationContext(), MainAct.class);
            i.putExtra("fromFake",true);
            i.putExtra("fromView",true);
            i.putExtra("fromDecoyOpen",true);
        }
        else return;
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decoy_locker);
        Toolbar myChildToolbar =
                (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myChildToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        promoView = findViewById(R.id.promoView);
        findViewById(R.id.premiumButton).setOnClickListener(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Tied to this activity's lifecycle, so updates stop after it is destroyed.
        PurchaseStatus.plusPurchased.observe(this, purchased -> {
            onPurchaseStateChanged((Boolean) purchased);
        });

        AdManager.showNativeAd(this, DecoyLockerAct.this, (FrameLayout) findViewById(R.id.adContainer), true,
                new NativeAdListener() {
                    @Override
                    public void onAdClosed() {
                        MyApplication.adClosed = true;
                    }
                }, FirebaseRemoteConfig.getInstance().getBoolean("smallOneDecoy"));

        enableView = findViewById(R.id.enableDecoyButton);
        revealView = findViewById(R.id.revealView);
        premiumPromoView = findViewById(R.id.premiumPromoView);

        codeText = findViewById(R.id.decoyCodeText);
        instance = this;
        prefsEditor = prefs.edit();
        boolean gone = revealView.getVisibility() == View.GONE;
        if (gone) {
            premiumPromoView.setVisibility(View.VISIBLE);
        }
        changeCodeButton = findViewById(R.id.changeCodeButton);
        changeCodeButton.setOnClickListener(this);
        openFakeButton = findViewById(R.id.openFakeButton);
        openFakeButton.setOnClickListener(this);

        // This one flag drives the visibility of four views below.
        unlocked = prefs.getBoolean(ClockAct.fakePasscodeEnableKey, false);
        revealView.setVisibility(unlocked ? View.VISIBLE : View.GONE);
        enableView.setVisibility(unlocked ? View.GONE : View.VISIBLE);
        enableView.setOnClickListener(this);
        premiumPromoView.setVisibility(unlocked ? View.GONE : View.VISIBLE);
        codeText.setVisibility(unlocked ? View.VISIBLE : View.GONE);
        // fromHtml renders the code as a green span after the label; a default is used when no
        // code is stored.
        String status = getString(R.string.decoy_code_label) + " <font color='green'>" + prefs.getString(ClockAct.fakePasscodeKey, "0030") + "</font>.";
        codeText.setText(Html.fromHtml(status), TextView.BufferType.SPANNABLE);

        try {
            // The sensor is fetched only when the preference is on; otherwise sensorManager stays
            // null and onStart and onStop skip it. An empty accelerometer list throws on get(0)
            // and is caught here.
            if (prefs.getBoolean("faceDown",false)) {
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                faceDownSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
            }
        } catch (Exception e){
        }
    }

    private void onPurchaseStateChanged(Boolean value) {
        purchaseAvailable = value;
        if (value) {
            promoView.setVisibility(View.GONE);
        }
    }

    /**
     * The byFake extra tells the lock component that the decoy code is being changed; request 784
     * is handled in onActivityResult.
     */
    public void changeDecoyCode() {
        changingCode = true;
        String name = prefs.getString("cmpName","vault.timerlock.ClockActivityMain");
        Intent i = new Intent();
        ComponentName component = new ComponentName(getPackageName(),name);
        i.setComponent(component);
        i.putExtra("CHANGE",true);
        i.putExtra("byFake",true);
        startActivityForResult(i,784);
        DecoyLockerAct.this.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 784){
            if (resultCode == RESULT_OK) {
                // On success the lock component returns the new code in the "newCode" extra.
                String codeText = data.getStringExtra("newCode");
                String status = getString(R.string.decoy_code_label) + " <font color='green'>" + codeText + "</font>.";
                this.codeText.setText(Html.fromHtml(status), TextView.BufferType.SPANNABLE);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AdManager.showInterstitialWithInterval(DecoyLockerAct.this, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home arrow goes through onBackPressed so it behaves the same as the back
        // key, including the ad.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        // Registering here and unregistering in onStop keeps sensor events flowing only while the
        // activity is started.
        try {
            if (sensorManager != null) {
                sensorManager.registerListener(faceDownListener, faceDownSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(faceDownListener);
            }
        } catch (Exception e){
        }
        super.onStop();
    }

    private final SensorEventListener faceDownListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            try {
                // The z axis reads about 9.8 m/s² from gravity when the device lies flat. Values
                // between 9 and 10 mean face up, and between -10 and -9 face down, so z = -9.7
                // triggers while a tilted device does nothing.
                float z = sensorEvent.values[2];
                if (z > 9 && z < 10){
                    //facing up
                }else if (z > -10 && z < -9){
                    //facing down: go to the home screen once
                    if (!homeTriggered) {
                        // Set before startActivity so repeated face-down events do not send more
                        // home intents.
                        homeTriggered = true;
                        Intent myIntent = new Intent(Intent.ACTION_MAIN);
                        myIntent.addCategory(Intent.CATEGORY_HOME);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(myIntent);
                    }
                }
            }catch (Exception e){
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };
}
