/*
 * Sells and restores the one-time "timerlock_plus" Play Billing product and unlocks the plus tier
 * once a purchase is seen. onCreate shows a cached price on the buy button, or opens a billing
 * connection just to fetch that price. The buy and restore taps go through startPurchase and
 * restorePurchases; each reuses a ready BillingClient or calls connectBilling, whose setup
 * callback re-enters the requested action. Purchase results arrive at handlePurchaseResult through
 * the client's listener and restore results at onPurchaseHistoryRestored, and both success paths
 * end in grantPlusAccess, which records the unlock and closes the screen. While the screen is
 * visible, an optional accelerometer listener sends the user to the home screen when the phone is
 * turned face down.
 */
package vault.timerlock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.google.android.material.button.MaterialButton;

import app.access.PurchaseStatus;

import com.precacheAds.AdManager;

import java.util.List;

public class PremiumPurchaseActivity extends AppCompatActivity {

    /**
     * Set once in the constructor and handed to every BillingClient that connectBilling builds, so
     * each purchase update lands in handlePurchaseResult.
     */
    private final PurchasesUpdatedListener billingResultListener;
    private final SensorEventListener faceDownListener;
    MaterialButton priceButton;
    private BillingClient billingClient;
    /**
     * Formatted price text, read from the "plusPrice" preference or filled in from product
     * details; null means no price has been cached yet.
     */
    String price;
    SharedPreferences prefs;
    SensorManager sensorManager;
    Sensor sensor;
    /**
     * homeLaunched limits the face-down listener to one home launch per visible period;
     * purchaseStarted is set on a buy tap and cleared in onResume.
     */
    boolean homeLaunched, purchaseStarted;

    public PremiumPurchaseActivity() {
        billingResultListener = (billingResult, purchases) ->
                handlePurchaseResult(billingResult, purchases);

        faceDownListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                try {
                    // values[2] is the accelerometer's z axis, which reads about -9.8 m/s² when
                    // the screen faces the floor, so a reading of -9.6 passes and 9.6 (screen up)
                    // does not.
                    float y = event.values[2];
                    if (!(y > 9 && y < 10) && y > -10 && y < -9) {
                        // The sensor keeps reporting while the phone lies face down, so without
                        // this guard every event would start the home screen again.
                        if (homeLaunched)
                            return;
                        homeLaunched = true;
                        // A MAIN intent in the HOME category opens the launcher; NEW_TASK starts
                        // it in its own task, leaving this activity behind it.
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

    }

    /**
     * Builds a new client on every call and replaces the field. The two flags pick what runs once
     * setup reports OK: a purchase, a restore, or, when both are false, a price lookup.
     */
    private void connectBilling(boolean shouldPurchase, boolean shouldRestore) {
        billingClient = BillingClient.newBuilder(PremiumPurchaseActivity.this)
                .setListener(billingResultListener)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // This is how startPurchase and restorePurchases finish after a cold start:
                    // they come back here with their flag set and now find isReady() true.
                    if (shouldPurchase) {
                        startPurchase();
                    } else if (shouldRestore)
                        restorePurchases();
                    else
                        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
                                .setProductList(SingletonLists.toSingletonList(QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId("timerlock_plus")
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build()))
                                .build(), (result, productDetailsList) -> {
                            // Only the first product is used, since the query asked for a single
                            // id.
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && !productDetailsList.isEmpty()) {
                                ProductDetails product = (ProductDetails) productDetailsList.get(0);

                                if (product.getOneTimePurchaseOfferDetails() != null) {
                                    price = product.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                    // Caching the price lets the next onCreate show it without
                                    // opening a billing connection.
                                    prefs.edit()
                                            .putString("plusPrice", price)
                                            .apply();

                                    // append adds to the button's existing label, so a label of
                                    // "Upgrade" becomes "Upgrade €2.99"; onCreate takes this path
                                    // only when no price is cached, so the label gets a single
                                    // price.
                                    priceButton.append(" " + price);
                                }
                            }
                        });
                } else if (shouldPurchase) {
                    // Posted to the main looper so the toast is created on the UI thread, whatever
                    // thread delivers this callback.
                    new Handler(Looper.getMainLooper()).post(this::showBillingError);
                }
            }

            private void showBillingError() {
                Toast.makeText(PremiumPurchaseActivity.this, StringRes.billingError, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * A fresh purchase (OK with a non-null list) and ITEM_ALREADY_OWNED both count as success and
     * unlock plus; any other code shows a cancel or failure toast.
     */
    private void handlePurchaseResult(BillingResult billingResult, List purchases) {
        Toast mToast;


        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ||
                (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
        ) {

            // grantPlusAccess also finishes the activity; the toast below uses the application
            // context, so it can still show after the screen closes.
            grantPlusAccess();
            mToast = Toast.makeText(getApplicationContext(), StringRes.purchaseSuccess, Toast.LENGTH_LONG
            );
        } else
        {


            // USER_CANCELED gets its own message; every other failure code, including OK with a
            // null list, shares the generic failure text.
            int message = billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED
                    ? StringRes.purchaseCancelled
                    : StringRes.purchaseFailed;

            mToast = Toast.makeText(PremiumPurchaseActivity.this, message, Toast.LENGTH_SHORT);
        }

        mToast.show();
    }

    private void onCloseClicked(View view) {
        finish();
    }

    private void onPurchaseClicked(View view) {

        // The shared flag is set to false before the billing flow starts; purchaseStarted is
        // cleared again in onResume.
        purchaseStarted = true;
        MyApplication.isRequestingPermission = false;
        startPurchase();
    }

    private void onRestoreClicked(View view) {
        restorePurchases();
    }


    private void showPurchaseError() {
        Toast.makeText(
                PremiumPurchaseActivity.this,
                StringRes.billingError,
                Toast.LENGTH_LONG
        ).show();
    }

    private void showLaunchFlowError() {
        Toast.makeText(
                PremiumPurchaseActivity.this,
                StringRes.purchaseFailed,
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Callback of the product query in startPurchase. On OK it opens the Play purchase sheet for
     * the first returned product; a failed query and a refused launch each end in a toast on the
     * main thread.
     */
    private void launchPurchaseFlow(BillingResult billingResult, List productDetailsList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            List productDetailsParamsList =
                    SingletonLists.toSingletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                            // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                            .setProductDetails((ProductDetails) productDetailsList.get(0))
                            .build()
                    );

            // Launch the billing flow
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            // launchBillingFlow only reports whether the sheet could open; the outcome of the
            // purchase itself arrives later through billingResultListener.
            if (billingClient.launchBillingFlow(this, billingFlowParams).getResponseCode() != BillingClient.BillingResponseCode.OK)
                new Handler(Looper.getMainLooper()).post(this::showLaunchFlowError);

        } else
            new Handler(Looper.getMainLooper()).post(this::showPurchaseError);
    }


    private void showNoPurchaseFound() {
        Toast.makeText(
                PremiumPurchaseActivity.this,
                StringRes.noPurchaseFound,
                Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * Handles the INAPP purchase history. A failed query shows a billing error, and an empty or
     * null list shows "no purchase found". A first record whose token is longer than five
     * characters restores plus.
     */
    private void onPurchaseHistoryRestored(
            BillingResult billingResult, List purchasesList
    ) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
            new Handler(Looper.getMainLooper()).post(this::showRestoreError);
        else if (purchasesList != null && !purchasesList.isEmpty()) {
            // Only the first history record is examined.
            PurchaseHistoryRecord purchase = (PurchaseHistoryRecord) purchasesList.get(0);
            // A token of five characters or fewer leads to neither a grant nor a message.
            if (purchase.getPurchaseToken().length() > 5) {
                // grant plus
                new Handler(Looper.getMainLooper()).post(this::onPlusRestored);
            }

        } else
            new Handler(Looper.getMainLooper()).post(this::showNoPurchaseFound);
    }

    private void showRestoringToast() {
        Toast.makeText(this, StringRes.restoringPurchases,
                Toast.LENGTH_SHORT).show();
    }

    private void showRestoreError() {
        Toast.makeText(
                this,
                StringRes.billingError,
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Runs on the main thread through the post in onPurchaseHistoryRestored; it grants plus first,
     * then confirms the restore with a long toast.
     */
    private void onPlusRestored() {
        grantPlusAccess();

        Toast.makeText(this, StringRes.purchaseRestored,
                Toast.LENGTH_LONG).show();
    }

    /**
     * Shared by the purchase and restore paths. The "hasPlusPurchased" preference persists the
     * unlock, and plusPurchased pushes it to live observers such as TrespassersAct.setPremium. The
     * cached interstitial is then cleared before the screen closes.
     */
    private void grantPlusAccess() {
        prefs.edit().putBoolean("hasPlusPurchased", true)
                .apply();

        PurchaseStatus.plusPurchased.setValue(true);

        AdManager.clearCachedInterstitial();

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(ResourceIdsSetTwo.activityPremium);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // A cached price skips the billing connection entirely; otherwise connectBilling(false,
        // false) fetches the price and caches it.
        price = prefs.getString("plusPrice", null);
        priceButton = findViewById(ViewIds.buyPremiumButton);
        if (price == null)
            connectBilling(false, false);
        else priceButton.append(" " + price);

        findViewById(ViewIds.premiumCloseButton)
                .setOnClickListener(this::onCloseClicked);

        priceButton.setOnClickListener(this::onPurchaseClicked);

        TextView restoreButton = findViewById(ViewIds.restorePurchaseText);

        restoreButton.setPaintFlags(restoreButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        restoreButton.setOnClickListener(this::onRestoreClicked);

        try {
            // Face-down detection is opt-in through the "faceDown" preference, and sensorManager
            // stays null otherwise, which lets onStart and onStop skip registration. Any
            // exception, such as get(0) on a device with no accelerometer, is swallowed.
            if (prefs.getBoolean("faceDown", false)) {
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
       
        // Clears the flag set by onPurchaseClicked each time the screen returns to the foreground,
        // for example after the purchase sheet closes.
        purchaseStarted = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Back on screen, a new face-down turn sends the user home again.
        homeLaunched = false;
        try {
            // Registering here and unregistering in onStop keeps the accelerometer listener active
            // only while the screen is visible.
            if (sensorManager != null)
                sensorManager.registerListener(faceDownListener, sensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (sensorManager != null)
                sensorManager.unregisterListener(faceDownListener);
        } catch (Exception ignored) {
        }

    }

    /**
     * Needs a connected client. When there is none, or it is not ready, connectBilling(true,
     * false) connects, and its setup callback calls this method again.
     */
    public void startPurchase() {
        if (billingClient != null && billingClient.isReady())
            billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
                    .setProductList(SingletonLists.toSingletonList(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("timerlock_plus")
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()))
                    .build(), (billingResult, productDetailsList) -> launchPurchaseFlow(
                    billingResult,
                    productDetailsList
            ));
        else
            connectBilling(true, false);
    }

    /**
     * The "restoring" toast is posted before the client check, so it appears even when a
     * connection must first be opened through connectBilling(false, true).
     */
    public void restorePurchases() {
        new Handler(Looper.getMainLooper()).post(this::showRestoringToast);

        if (billingClient != null && billingClient.isReady())
            billingClient.queryPurchaseHistoryAsync(
                    QueryPurchaseHistoryParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build(), (billingResult, purchasesList) -> onPurchaseHistoryRestored(
                            billingResult,
                            purchasesList
                    )
            );
        else connectBilling(false, true);

    }
}
