/*
 * Shows the vault's albums. Folders under the current vault path are listed on a worker thread,
 * kept in albums behind a header placeholder at index 0, and drawn by AlbumGridAdapter in a one-
 * or three-column grid. Dialogs create, rename, delete, move and set covers for albums. Copy and
 * move tasks report through CopyListener callbacks that set busy, which blocks leaving. Moves to a
 * removable card need a document-tree URI saved under treeUri; it is requested with codes 42
 * (import) and 142 (album move) and checked before each transfer. Ads, the Plus price query,
 * in-app updates and a face-down sensor run here too.
 */
package vault.timerlock;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.access.PurchaseStatus;
import app.copy.CopyListener;
import app.copy.CopyResult;
import app.copy.MoveFilesTask;
import app.db.AlbumDatabase;
import app.db.MediaPathDatabase;
import gallery.AlbumGridAdapter;
import app.gallery.ItemArrayAdapter;
import listener.AlbumClickListener;
import listener.FolderSource;
import app.media2.MediaUtils;
import app.model.NamedItem;
import app.model.TextValue;
import sdcard.TreeMoveTask;
import app.ui.DialogHelper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.common.AccountPicker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import com.precacheAds.AdManager;
import com.precacheAds.DeferredAction;
import com.precacheAds.NativeAdLoadCallback;
import com.precacheAds.NativeAdViews;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The activity serves as its own copy listener, folder-pick listener and album click handler. The
 * three animation callbacks are empty.
 */
public class MainAct extends BasePermissionActivity implements CopyListener, DialogHelper.FolderPickListener, Animation.AnimationListener, AlbumClickListener, FolderSource {

    /**
     * Set in onCreate, onStart and onResume, and cleared in onDestroy. singleColumn mirrors the
     * viewType preference and picks the toggle icon in the options menu.
     */
    public static MainAct instance;
    public static boolean singleColumn;
    MediaPathDatabase vaultStore;
    GridLayoutManager gridManager;
    ImageView emptyIcon;
    TextView emptyHint;
    TextView emptyText;
    RecyclerView albumList;
    SharedPreferences prefs;
    boolean fromView;
    boolean oldestFirst;
    /**
     * Meaning of each value, as both comparator switches map it: 0 newest modified first, 1 name
     * A–Z, 2 name Z–A, 3 oldest modified first. It is saved under sortAlbumsBy.
     */
    int sortMode;
    NamedItem selectedAlbum;
    String vaultPath;
    String plusPrice;
    SharedPreferences.Editor prefsEditor;
    boolean hasPremium;
    boolean fromFake;
    MenuItem viewToggleItem;
    /**
     * True while a copy or move task runs, set through the CopyListener callbacks. onBackPressed
     * refuses to leave while it is set.
     */
    private boolean busy;
    boolean canExplore = true;
    /**
     * Alternates in showMoveOptionsFor under direct card access. A move to a non-primary root
     * first shows the warning and sets this flag; the next attempt clears it and runs the
     * transfer.
     */
    private boolean folderPromptShown;
    private NativeAd nativeAd;
    /**
     * Paths waiting for card tree access. The copy callbacks fill it, and the TreeMoveTask started
     * when request 42 returns with a card tree consumes it.
     */
    private ArrayList movedAlbums = new ArrayList();
    /**
     * In-memory copy of CountOfRates. incrementRateCount reloads it from prefs before using it,
     * while the two copy callbacks read and raise this field directly.
     */
    int rateCount;
    boolean resumed;
    /**
     * Latches banner loading, because the global layout listener that calls loadBannerAd stays
     * registered and fires on every layout pass.
     */
    private boolean adLoaded;
    private final SensorEventListener faceDownListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // values[2] is the acceleration along the screen's z axis in m/s². When the device
                // lies face down, gravity of about −9.8 acts on it, so a reading strictly between
                // −10 and −9 triggers.
                float z = event.values[2];
                // Device lying face down: go to the home screen
                if (!(z > 9 && z < 10) && z > -10 && z < -9) {
                    // Keeps repeated sensor readings from starting the home screen more than once.
                    // onStop clears the flag one second later through clearHomeLaunched.
                    if (MainAct.this.homeLaunched) return;
                    MainAct.this.homeLaunched = true;
                    Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                    homeIntent.addCategory(Intent.CATEGORY_HOME);
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(homeIntent);
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    Menu optionsMenu;
    Dialog loadingDialog;
    EditText emailField;
    EditText questionField;
    boolean emailFromAccount;
    EditText answerField;
    AlertDialog emailDialog;
    Toolbar toolbar;
    String email;
    public ArrayList<NamedItem> albums = new ArrayList<>();
    public AlbumGridAdapter albumAdapter;
    boolean stopped;
    private String albumName;
    String question = "";
    String answer = "";
    Button emailOkButton;
    boolean reviewPrompted;
    private boolean reviewOnResume;
    private final PurchasesUpdatedListener purchaseListener =
            (billingResult, purchases) -> onPurchasesResult(billingResult, purchases);
    private BillingClient billingClient;
    AppUpdateManager updateManager;
    /**
     * Registered in initUpdateManager, it raises the restart snackbar when a flexible update has
     * finished downloading.
     */
    InstallStateUpdatedListener installListener = state -> onInstallStateChanged(state);
    SensorManager sensorManager;
    Sensor faceDownSensor;
    boolean homeLaunched;
    /**
     * Time when the last native ad was shown. With RefreshOnSixty, the lifecycle observer in
     * onCreate requests a new ad on resume only once FileUtils.isTimeoutElapsed accepts this time
     * against now.
     */
    private long lastAdTime;

    /**
     * Runs the account setup at most once per install. The flag is saved before the dialog opens,
     * so cancelling does not bring the dialog back. A stored regEmail longer than one character
     * opens the form with its fields filled.
     */
    private void checkSetupComplete() {
        if (!prefs.getBoolean("isSetupComplete", false)) {
            email = prefs.getString("regEmail", "");
            prefsEditor.putBoolean("isSetupComplete", true).apply();
            boolean hasEmail = email.length() > 1;
            showAccountDialog(hasEmail);
        }
    }

    /**
     * Cancel handler of the access dialog shown after request 142 returned a tree that is not on
     * the card. It only reports that items were not moved.
     */
    private void showDeniedToast(DialogInterface dialog, int id) {
        Toast.makeText(getApplicationContext(), getResources().getString(StringIds.itemsNotMoved), Toast.LENGTH_LONG).show();
    }

    private void onTreeDeclinedAgain(DialogInterface dialog, int id) {
        requestTreePermission(false);
    }

    /**
     * TreeMoveTask callback after request 42. When the two counts differ, it prints success minus
     * fail with the itemsNotMoved text; for example, 6 and 4 give "2 …". Equal counts show
     * nothing.
     */
    private void showCountToast(boolean successFile, int success, int fail) {
        if (success != fail) {
            Toast.makeText(this, (success - fail) + " " + getResources().getString(StringIds.itemsNotMoved), Toast.LENGTH_LONG).show();
        }
    }

    private void showFailToast(DialogInterface dialog, int id) {
        Toast.makeText(getApplicationContext(), getResources().getString(StringIds.itemsNotMoved), Toast.LENGTH_LONG).show();
    }

    /**
     * Reads CountOfRates, taking 1 when absent, shows the rate dialog on multiples of 3, and
     * stores the count plus one. Starting from nothing stored, the dialog appears on the 3rd, 6th
     * and 9th call.
     */
    private void incrementRateCount() {
        rateCount = prefs.getInt("CountOfRates", 1);
        if (rateCount % 3 == 0) {
            DialogHelper.showRateDialog(this);
        }
        rateCount++;
        prefs.edit().putInt("CountOfRates", rateCount).apply();
    }

    /**
     * The install listener is registered before the info task completes, so a flexible download
     * started later from startUpdateFlow can report DOWNLOADED back.
     */
    private void initUpdateManager() {
        AppUpdateManager appUpdater = AppUpdateManagerFactory.create(this);
        updateManager = appUpdater;
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdater.getAppUpdateInfo();
        updateManager.registerListener(installListener);

        appUpdateInfoTask.addOnSuccessListener(info -> startUpdateFlow(info));
    }

    private void loadBannerAd(boolean collapsible, FrameLayout adContainerView) {
        if (adLoaded) return;
        adLoaded = true;
        AdManager.loadBanner(MainAct.this, collapsible, adContainerView);
    }

    /**
     * With one destination (count 1), the radio is left as it is. Otherwise the first argument is
     * checked and the other two are cleared.
     */
    private static void checkFirstRadioUnlessOne(int positionToStart, RadioButton sortNameAZ, RadioButton sortNameZA, RadioButton sortNewOld, View view) {
        if (positionToStart == 1) {
            return;
        }
        sortNameAZ.setChecked(true);
        sortNameZA.setChecked(false);
        sortNewOld.setChecked(false);
    }

    /**
     * Same rule as checkFirstRadioUnlessOne, bound to the first option's row instead of its radio.
     */
    private static void checkFirstRadioIfNotOne(int positionToStart, RadioButton sortNameAZ, RadioButton sortNameZA, RadioButton sortNewOld, View view) {
        if (positionToStart == 1) {
            return;
        }
        sortNameAZ.setChecked(true);
        sortNameZA.setChecked(false);
        sortNewOld.setChecked(false);
    }

    /**
     * Opens the folder picker with a FolderPickCallback that holds the paths. The picked or
     * created album then gets a FileCopyTask from that callback, and fromExternalSource decides
     * whether the card follow-up runs afterwards.
     */
    private void importFolders(ArrayList pathList, boolean fromExternalSource) {
        DialogHelper.showFolderPicker(this,
                null,
                false,
                new FolderPickCallback(this, pathList, fromExternalSource),
                null, false, fromExternalSource);
    }

    /**
     * An empty album whose folder deletes at once is removed from the list, the database and the
     * adapter without asking. Any other album gets a confirmation whose delete button stays
     * disabled for five seconds.
     */
    private void deleteAlbumAt(int idx, int numberOfChildren) {
        NamedItem currentAlbum = albums.get(idx);
        File albumDir = new File(currentAlbum.key);
        if (numberOfChildren == 0 && albumDir.delete()) {
            albums.remove(idx);
            AlbumDatabase db = AlbumDatabase.getInstance(getApplicationContext());
            // The album database is addressed by the folder name held in value, as in
            // DeleteAlbumTask and renameAlbumFolder.
            db.deleteAlbum(currentAlbum.value);
            albumAdapter.notifyItemRemoved(idx);
            updateEmptyViews();
            return;
        }
        final AlertDialog dialog = new MaterialAlertDialogBuilder(MainAct.this)
                .setTitle(StringIds.delete)
                .setPositiveButton(StringIds.delete, (dialog1, which) -> deleteAlbumConfirmed(currentAlbum, dialog1, which))
                .setMessage(StringIds.deleteAlbumWarning)
                .setNegativeButton(StringIds.cancel, null)
                .create();

        dialog.show();
        final Button deleteButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        deleteButton.setEnabled(false);
        final CharSequence deleteLabel = deleteButton.getText();
        // Ticks every 100 ms over 5000 ms. The label shows whole seconds left plus one, so 4300 ms
        // left gives toSeconds 4, shown as "(5)", and 900 ms left shows "(1)".
        new CountDownTimer(5000, 100) {

            public void onTick(long millisUntilFinished) {
                deleteButton.setText(String.format(Locale.getDefault(), "%s (%d)",
                        deleteLabel, TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1));
            }

            public void onFinish() {
                deleteButton.setEnabled(true);
                deleteButton.setText(deleteLabel);
            }
        }.start();
    }

    /**
     * Checks its first argument and clears the other two. showMoveDialog passes the second radio
     * first, so clicking it selects the second destination.
     */
    private static void checkSecondRadio(RadioButton sortNameAZ, RadioButton sortNameZA, RadioButton sortNewOld, View view) {
        sortNameAZ.setChecked(true);
        sortNameZA.setChecked(false);
        sortNewOld.setChecked(false);
    }

    private void showAddAlbumDialog() {
        RelativeLayout layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams
                = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = layoutParams.rightMargin = FileUtils.dpToPx(this, 20);
        layoutParams.topMargin = FileUtils.dpToPx(this, 10);
        final EditText input = new EditText(this);
        input.setHint(StringIds.albumNameHint);
        layout.addView(input, layoutParams);
        final AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(StringIds.createAlbum)
                .setView(layout)
                .setPositiveButton(StringIds.ok, (dialog1, which) -> ignoreClick(dialog1, which))
                .setNegativeButton(StringIds.cancel, null)
                .create();
        dialog.show();
        // Replacing the button's listener after show() bypasses the builder's automatic dismiss.
        // createAlbumFolder therefore decides when the dialog closes, and invalid or duplicate
        // names keep it open.
        dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(view -> createAlbumFolder(input, dialog, view));
        input.requestFocus();
        new Handler().postDelayed(() -> showKeyboard(input), 500);
    }

    /**
     * Maps the checked radio to an index into paths: first gives 0, second (passed in as
     * copyExternal) gives 1, and otherwise 2. paths was reversed in place by showMoveDialog, so
     * the index follows the rows as shown.
     */
    private void onMoveTargetChosen(RadioButton moveDefault, ArrayList pathList, int positionToStart, RadioButton copyExternal, DialogInterface dialog1, int which) {
        int toEnd;
        if (moveDefault.isChecked()) {

            toEnd = 0;

        } else if (copyExternal.isChecked()) {

            toEnd = 1;

        } else {

            toEnd = 2;

        }
        showMoveOptionsFor(pathList, toEnd, positionToStart);
    }

    /**
     * First load only. Each call starts its own single-thread executor. loadedCount is filled on
     * the main thread by onAlbumsLoaded.
     */
    private void loadAlbumsAsync() {
        final AtomicInteger loadedCount = new AtomicInteger();
        Executors.newSingleThreadExecutor().execute(() -> loadAlbumsInBackground(loadedCount));
    }

    private void exitAfterDialog(Dialog dialog, View view) {
        dialog.dismiss();
        finish();
    }

    /**
     * Same as checkSecondRadio: showMoveDialog binds it to the second option's row with the second
     * radio first.
     */
    private static void checkFirstRadioSecond(RadioButton sortNameAZ, RadioButton sortNameZA, RadioButton sortNewOld, View view) {
        sortNameAZ.setChecked(true);
        sortNameZA.setChecked(false);
        sortNewOld.setChecked(false);
    }

    /**
     * Checks its third argument and clears the first two. The third row and radio pass the third
     * radio last.
     */
    private static void checkThirdRadioSecond(RadioButton sortNameAZ, RadioButton sortNameZA, RadioButton sortNewOld, View view) {
        sortNameAZ.setChecked(false);
        sortNameZA.setChecked(false);
        sortNewOld.setChecked(true);
    }

    /**
     * Places the popup with no gravity at x equal to the decor view's width and y 50 px, which
     * puts it against the right edge near the top.
     */
    private void showSortPopup(PopupWindow popupWindow) {
        popupWindow
                .showAtLocation(getWindow().getDecorView(), Gravity.NO_GRAVITY,
                        getWindow().getDecorView().getWidth(),
                        50);
    }

    private static void checkThirdRadio(RadioButton sortNameAZ, RadioButton sortNameZA, RadioButton sortNewOld, View view) {
        sortNameAZ.setChecked(false);
        sortNameZA.setChecked(false);
        sortNewOld.setChecked(true);
    }

    /**
     * Returns null when the folder cannot be listed, and both callers turn that into a load error.
     * Every entry, file or folder, becomes a NamedItem of absolute path and name. Items are sorted
     * by sortMode and passed through FileUtils.prepareFolderPreview with oldestFirst.
     */
    private ArrayList listAlbums(String albumsPath) {
        ArrayList<NamedItem> results = new ArrayList<>();
        File fromFolder = new File(albumsPath);
        File[] files = fromFolder.listFiles();

        if (files == null) return null;

        boolean shouldSwap = oldestFirst;
        List<File> filelist = new ArrayList<>(Arrays.asList(files));
        Comparator<File> sortBy;
        sortBy = switch (sortMode) {
            case 1 -> new FileNameAscComparator();
            case 2 -> new FileNameDescComparator();
            case 3 -> new FileTimeAscComparator();
            default -> new FileTimeDescComparator();
        };

        filelist.sort(sortBy);

        for (File fileEntry : filelist) {
            String folderPath = fileEntry.getAbsolutePath();
            String folderName = fileEntry.getName();
            NamedItem album = new NamedItem(folderPath, folderName);
            FileUtils.prepareFolderPreview(getApplicationContext(), shouldSwap, album);
            results.add(album);
        }
        return results;
    }

    /**
     * Fires when the order group changes. The radio passed in is the by-name one, so ascending
     * gives 1 (name) or 3 (date) and descending gives 2 or 0, matching the comparator switches.
     * The choice is saved, the list reloads on a worker thread and the popup closes.
     */
    private void onSortAscChanged(RadioButton sortNameAZ, PopupWindow popupWindow, RadioGroup group, int checkedId) {
        sortMode = checkedId == ViewIds.sortAscending
                ? sortNameAZ.isChecked() ? 1 : 3
                : sortNameAZ.isChecked() ? 2 : 0;
        prefs.edit().putInt("sortAlbumsBy", sortMode).apply();
        scheduleReload();
        popupWindow.dismiss();
    }

    /**
     * Fires when the type group changes. The radio passed in is the ascending one, so by name
     * gives 1 or 2 and by date 3 or 0: the same mapping, seen from the other group.
     */
    private void onSortDescChanged(RadioButton sortZA, PopupWindow popupWindow, RadioGroup group, int checkedId) {
        sortMode = checkedId == ViewIds.sortByName
                ? sortZA.isChecked() ? 1 : 2
                : sortZA.isChecked() ? 3 : 0;
        prefs.edit().putInt("sortAlbumsBy", sortMode).apply();
        scheduleReload();
        popupWindow.dismiss();
    }

    private static void onPurchasesResult(BillingResult billingResult, List purchases) {
    }

    /**
     * Connects a billing client. On response code 0 (OK), it queries the one-time product
     * timerlock_plus and caches its formatted price under plusPrice, which onCreate checks before
     * calling this again.
     */
    private void queryPlusPrice() {
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchaseListener)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(
                                        SingletonLists.toSingletonList(
                                                QueryProductDetailsParams.Product.newBuilder()
                                                    .setProductId("timerlock_plus")
                                                    .setProductType("inapp")
                                                    .build()))
                                    .build();
                    getBillingClient(MainAct.this).queryProductDetailsAsync(queryProductDetailsParams, (billingResult1, productDetailsList) -> {
                        // An empty result list, or a product without a one-time offer, leaves both
                        // plusPrice and the cached value unchanged.
                        if (billingResult1.getResponseCode() == 0 && !productDetailsList.isEmpty()) {
                            ProductDetails plusProduct = (ProductDetails) productDetailsList.get(0);
                            if (plusProduct.getOneTimePurchaseOfferDetails() != null) {
                                plusPrice = plusProduct.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                prefs.edit().putString("plusPrice", plusPrice).apply();
                            }
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * An empty address, or one rejected by isValidEmail, is refused with a toast. An address
     * picked from a device account is saved at once with commit. A typed address first goes
     * through a confirmation dialog, where Confirm saves and Edit reopens the filled form. An
     * empty question or answer is never written, so earlier stored values remain.
     */
    private void onAccountSave(DialogInterface dialog, int which) {
        email = emailField.getText().toString().trim();
        if (email.length() >= 1 && FileUtils.isValidEmail(email)) {
            question = questionField.getText().toString().trim();
            answer = answerField.getText().toString().trim();
        } else {
            Toast.makeText(getApplicationContext(), StringIds.invalidEmail, Toast.LENGTH_SHORT).show();
            return;
        }

        if (emailFromAccount) {

            prefsEditor.putString("regEmail", email);

            if (question.length() > 0) {
                prefsEditor.putString("question", question);
            }

            if (answer.length() > 0) {
                prefsEditor.putString("answer", answer);
            }

            prefsEditor.commit();

            return;
        }
        LayoutInflater layoutInflater
                = getLayoutInflater();
        View viewLayout
                = layoutInflater
                .inflate(LayoutIds.accountConfirm,
                        null);
        TextView emailView = viewLayout.findViewById(ViewIds.confirmEmail);
        emailView.setText(email);
        if (question.length() > 0) {
            TextView questionView = viewLayout.findViewById(ViewIds.confirmQuestion);
            questionView.setText(question);
            questionView.setTextColor(getResources().getColor(ColorIds.accent));
        }
        if (answer.length() > 0) {
            TextView answerView = viewLayout.findViewById(ViewIds.confirmAnswer);
            answerView.setText(answer);
            answerView.setTextColor(getResources().getColor(ColorIds.accent));
        }

        new MaterialAlertDialogBuilder(this)
                .setTitle(StringIds.confirmAccountTitle)
                .setMessage(StringIds.confirmAccountMessage)
                .setView(viewLayout)
                .setPositiveButton(StringIds.confirm, (dialog1, which1) -> saveAccountDetails(dialog1, which1))
                .setNeutralButton(StringIds.edit, (dialog1, which1) -> reopenAccountDialog(dialog1, which1))
                .create().show();
    }

    private static void noOp() {
    }

    /**
     * Availability 2 (update available) runs the immediate flow (type 1), unless the
     * DontForceUpdate flag is set or immediate is not allowed, in which case the flexible flow
     * (type 0) runs. Availability 3 (update in progress) is resumed as immediate. suppressAppOpen
     * is raised before launching and lowered if the intent cannot be sent. 525 is the request code
     * passed along.
     */
    private void startUpdateFlow(AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.updateAvailability() == 2) {

            boolean forceFlexible = FirebaseRemoteConfig.getInstance()
                    .getBoolean("DontForceUpdate");
            if (isDestroyed()) return;
            int updateType = forceFlexible || !appUpdateInfo.isUpdateTypeAllowed(1) ? 0 : 1;
            try {
                MyApplication.suppressAppOpen = true;
                updateManager.startUpdateFlowForResult(
                        appUpdateInfo, updateType, MainAct.this, 525);
            } catch (IntentSender.SendIntentException e) {
                MyApplication.suppressAppOpen = false;
            }

        }
        else if (appUpdateInfo.updateAvailability() == 3) {

            try {
                MyApplication.suppressAppOpen = true;
                updateManager.startUpdateFlowForResult(
                        appUpdateInfo, 1, MainAct.this, 525);
            } catch (IntentSender.SendIntentException e) {
                MyApplication.suppressAppOpen = false;
            }

        }
    }

    /**
     * These static helpers give the billing callback, CopyResultCallback and MoveResultCallback
     * access to private state and methods of a given activity.
     */
    static BillingClient getBillingClient(MainAct act) {
        return act.billingClient;
    }

    static void setBusy(MainAct act, boolean busy) {
        act.busy = busy;
    }

    static void setMovedAlbums(MainAct act, ArrayList list) {
        act.movedAlbums = list;
    }

    static void addPickedAlbum(MainAct act, String path) {
        act.addAlbumByPath(path);
    }

    /**
     * Raises MyApplication.suppressAppOpen. showNativeAd hands this to the ad's DeferredAction.
     */
    private static void allowAdShow() {
        MyApplication.suppressAppOpen = true;
    }

    /**
     * Delayed half of the HandlerReviewFlow path in onResume. One second later, and only while the
     * window has focus, it starts TrespassersAct when isNew is set, or else advances the rating
     * counter when ReviewOnResume is on. It returns at once when the flag is off.
     */
    private void startIfNew(boolean handler, Intent intrusion) {
        if (!handler || !hasWindowFocus()) return;
        if (prefs.getBoolean("isNew", false)) {
            startActivity(intrusion);
        } else if (reviewOnResume) {
            incrementRateCount();
        }
    }

    /**
     * Posted 1.5 s after onStart when ReviewOnResume is off. It needs a resumed, focused window
     * and runs at most once per activity instance through reviewPrompted.
     */
    private void promptReviewOnStart() {
        boolean hasFocus = hasWindowFocus();
        if (!resumed || reviewPrompted || !hasFocus) return;
        incrementRateCount();
        reviewPrompted = true;
    }

    /**
     * Status 11 is the downloaded state of a flexible update; the snackbar then offers the
     * restart.
     */
    private void onInstallStateChanged(InstallState installState) {
        if (installState.installStatus() == 11) showUpdateSnackbar();
    }

    /**
     * Posted from onStop with a one-second delay, this re-arms the face-down trigger.
     */
    private void clearHomeLaunched() {
        homeLaunched = false;
    }

    /**
     * Confirm handler of the account confirmation. It writes the values onAccountSave read, skips
     * an empty question or answer, and commits synchronously.
     */
    private void saveAccountDetails(DialogInterface dialog, int which) {
        prefsEditor.putString("regEmail", email);
        if (question.length() > 0) {
            prefsEditor.putString("question", question);
        }
        if (answer.length() > 0) {
            prefsEditor.putString("answer", answer);
        }
        prefsEditor.commit();
    }

    /**
     * Destroys the held native ad and hides and empties its container. onPremiumChanged calls it
     * once Plus is reported as bought.
     */
    public void clearAdView() {
        try {
            if (nativeAd != null) {
                nativeAd.destroy();
                nativeAd = null;
            }
            FrameLayout adContainer = findViewById(ViewIds.adContainer);
            if (adContainer != null) {
                adContainer.setVisibility(View.GONE);
                adContainer.removeAllViews();
            }
        } catch (Exception ignored) {}
    }

    private void reopenAccountDialog(DialogInterface dialog, int which) {
        showAccountDialog(true);
    }

    private void onTreeAccepted(DialogInterface dialog, int which) {
        requestTreePermission(true);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onTreeDeclined(DialogInterface dialog, int which) {
        requestTreePermission(false);
    }

    static void requestTreeAccess(MainAct act, boolean b) {
        act.requestTreePermission(b);
    }

    /**
     * copyExternal picks the flow. False is the import path (request 42, which then moves
     * movedAlbums); true is an album transfer (request 142, which then runs runTransferTask on
     * selectedAlbum).
     */
    private void requestTreePermission(boolean copyExternal) {
        DialogHelper.showTreeAccessDialog(this, okClicked -> onTreeChoice(copyExternal, okClicked), copyExternal);
    }

    /**
     * Reached when the user declines tree access in the import flow: a retry hint appears unless
     * the denial is permanent, in which case a toast does.
     */
    private void onDocTreeDenied(boolean permanentlyDenied) {
        if (!permanentlyDenied) {
            DialogHelper.showTreeRetryHint(this);
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(
                    StringIds.permissionDenied), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves one album folder to FileUtils.rootPath while busy blocks the back button.
     */
    public void runTransferTask(boolean copyExternal, NamedItem album) {
        // showMoveOptionsFor sets rootPath, and every finished transfer resets it. Reaching this
        // point with null shows the load error instead of starting a task.
        if (FileUtils.rootPath == null) {
            DialogHelper.showLoadError(this);
            return;
        }
        // The task gets a one-element list with the album folder, the vault path and albumName,
        // which showItemOptions and showMoveOptions set from the chosen album.
        ArrayList paths = new ArrayList();
        paths.add(album.key);
        CopyListener listener = new CopyListener() {
            @Override
            public void onCopyStarted() {
                MainAct.setBusy(MainAct.this, true);
            }

            @Override
            public void onFileCopied(String sourceCopy) {
            }

            @Override
            public void onCopyFinished(CopyResult result, int copyCount, int failCount, ArrayList movedSources, ArrayList failMessages) {
                MainAct.setBusy(MainAct.this, false);
                try {
                    // Whatever the result, the target root returns to the locker directory and the
                    // list is reloaded from disk. Exceptions in this step are ignored.
                    FileUtils.rootPath = MediaUtils.getLockerDirectory();
                    loadAlbumsAsync();
                } catch (Exception ignored) {
                }
            }
        };
        new MoveFilesTask(this,
                paths, copyExternal,
                listener,
                vaultPath,
                albumName, true, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The File comparators back listAlbums. The NamedItem comparators below sort the same way in
     * resortAlbums, reading the modified time from the path in key and the name from value.
     */
    private static class FileTimeDescComparator implements Comparator<File> {

        @Override
        public int compare(final File f1, final File f2) {
            long t1 = f1.lastModified();
            long t2 = f2.lastModified();
            return Long.compare(t2, t1);
        }

    }

    private static class FileTimeAscComparator implements Comparator<File> {

        @Override
        public int compare(final File f1, final File f2) {
            long t1 = f1.lastModified();
            long t2 = f2.lastModified();
            return Long.compare(t1, t2);
        }

    }

    private static class FileNameDescComparator implements Comparator<File> {

        @Override
        public int compare(final File f1, final File f2) {
            String n1 = f1.getName();
            String n2 = f2.getName();
            return n2.toLowerCase(Locale.getDefault()).compareTo(
                    n1.toLowerCase(Locale.getDefault()));
        }

    }

    private static class FileNameAscComparator implements Comparator<File> {

        @Override
        public int compare(final File f1, final File f2) {
            String n1 = f1.getName();
            String n2 = f2.getName();
            // Names compare after lowercasing in the default locale, so "beach" sorts before
            // "Camera" in ascending order.
            return n1.toLowerCase(Locale.getDefault()).compareTo(
                    n2.toLowerCase(Locale.getDefault()));
        }

    }

    private static class AlbumTimeDescComparator implements Comparator<NamedItem> {

        @Override
        public int compare(final NamedItem f1, final NamedItem f2) {
            long t1 = new File(f1.key).lastModified();
            long t2 = new File(f2.key).lastModified();
            return Long.compare(t2, t1);
        }

    }

    private static class AlbumTimeAscComparator implements Comparator<NamedItem> {

        @Override
        public int compare(final NamedItem f1, final NamedItem f2) {
            long t1 = new File(f1.key).lastModified();
            long t2 = new File(f2.key).lastModified();
            return Long.compare(t1, t2);
        }

    }

    private static class AlbumNameDescComparator implements Comparator<NamedItem> {

        @Override
        public int compare(final NamedItem f1, final NamedItem f2) {
            String n1 = f1.value;
            String n2 = f2.value;
            return n2.toLowerCase(Locale.getDefault()).compareTo(
                    n1.toLowerCase(Locale.getDefault()));
        }

    }

    private static class AlbumNameAscComparator implements Comparator<NamedItem> {

        @Override
        public int compare(final NamedItem f1, final NamedItem f2) {
            String n1 = f1.value;
            String n2 = f2.value;
            return n1.toLowerCase(Locale.getDefault()).compareTo(
                    n2.toLowerCase(Locale.getDefault()));
        }

    }

    /**
     * OK opens the system document-tree picker with request 42 for imports or 142 for transfers.
     * Declining an import shows the denied dialog. Declining a transfer toasts and reopens the
     * move options for selectedAlbum.
     */
    private void onTreeChoice(boolean copyExternal, boolean okClicked) {
        if (okClicked) {
            openedSettings = true;
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            int requestCode = !copyExternal ? 42 : 142;
            startActivityForResult(intent, requestCode);
        } else if (!copyExternal) {
            DialogHelper.showTreeDeniedDialog(MainAct.this, MainAct.this::onDocTreeDenied);
        } else {
            FileUtils.showToast(getApplicationContext(), StringIds.sdAccessRequired);
            showMoveOptions(albums.indexOf(selectedAlbum));
        }
    }

    static void promptReview(MainAct act) {
        act.checkSetupComplete();
    }

    /**
     * Lowers suppressAppOpen, then asks the update manager to install the downloaded flexible
     * update.
     */
    private void onSnackbarAction(View view) {
        MyApplication.suppressAppOpen = false;
        updateManager.completeUpdate();
    }

    /**
     * Second half of a reload. It puts the header placeholder back at index 0 and hands the new
     * list to the adapter made by the first load. A null list from listAlbums only shows the load
     * error.
     */
    private void addPlaceholderAndRefresh() {
        ArrayList albums = this.albums;
        if (albums == null) {
            DialogHelper.showLoadError(this);
            return;
        }
        albums.add(0, new NamedItem("", ""));
        albumAdapter.setAlbums(this.albums);
        albumList.setVisibility(View.VISIBLE);
        updateEmptyViews();
    }

    /**
     * The indefinite snackbar stays until Restart is tapped. Nothing is shown once the activity is
     * destroyed.
     */
    private void showUpdateSnackbar() {
        if (isDestroyed()) return;
        final Snackbar snackbar = Snackbar.make(
                findViewById(ViewIds.mainRoot), StringIds.updateDownloaded,
                Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(StringIds.restart, view -> onSnackbarAction(view));
        snackbar.setActionTextColor(ResourcesCompat.getColor(getResources(), ColorIds.snackbarAction, getTheme()));
        snackbar.show();
    }

    private void reloadAlbumsAsync() {
        // Runs on the scheduleReload worker, so the disk listing stays off the main thread. albums
        // itself is replaced only inside the posted task.
        ArrayList listed = listAlbums(vaultPath);
        // The new list replaces the shown one on the main thread, where its header is added.
        new Handler(Looper.getMainLooper()).post(() -> {
            albums = listed;
            addPlaceholderAndRefresh();
        });
    }

    /**
     * Builds the item from the folder's path and name, runs FileUtils.prepareFolderPreview on it
     * as listAlbums does, and inserts it at its sorted place.
     */
    private void addAlbumByPath(String folderPath) {
        File folder = new File(folderPath);
        NamedItem albumItem = new NamedItem(folderPath, folder.getName());
        FileUtils.prepareFolderPreview(getApplicationContext(), oldestFirst, albumItem);
        addAlbumToList(albumItem);
    }

    /**
     * Starts the account chooser, limited to Google accounts. Request 78 fills the email field in
     * onActivityResult. If no chooser can start, a toast is shown.
     */
    private void pickGoogleAccount(View view) {
        Intent intent = AccountPicker.newChooseAccountIntent(
                new AccountPicker.AccountChooserOptions.Builder()
                        .setAllowableAccountsTypes(SingletonLists.toSingletonList("com.google"))
                        .build());
        try {
            startActivityForResult(intent, 78);
        } catch (Exception e) {
            Toast.makeText(this, StringIds.noAccountPicker,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for POST_NOTIFICATIONS only on Android 13 or later, where it is a runtime permission.
     * The callback on grant does nothing.
     */
    private void requestNotificationPermission() {
        if (!FileUtils.isAndroid13OrLater()) {
            return;
        }
        requestPermissionsOpt(() -> noOp(), false, false, new String[]{"android.permission.POST_NOTIFICATIONS"});
    }

    private static void doNothingClick(DialogInterface dialog, int which) {
    }

    private static void ignoreClick(DialogInterface dialog, int which) {
    }

    /**
     * The second external files directory, when present, is taken as the removable card. Cutting
     * the app-specific part out of its path leaves the card root:
     * /storage/card/Android/data/<package>/files becomes /storage/card.
     */
    private void restoreSdCardPath() {

        File[] externals = ContextCompat.getExternalFilesDirs(getApplicationContext(), "");

        if (externals.length > 1) {

            File fullRoot = new File(externals[1], "");
            String path = fullRoot
                    .getAbsolutePath()
                    .replace("/Android/data/" + getPackageName() + "/files", "");

            // The result is used only if it is longer than two characters and no longer contains
            // the package name, that is, the app-specific part was really removed.
            if (path.length() > 2 && !path.contains(getPackageName())) {
                FileUtils.selectedPath = path;
            }
            // A saved tree URI that was granted for a different card root than the current one is
            // dropped, so the next card move asks for access again.
            if (prefs.getString("treeUri", null) != null) {

                String sdCardPath = prefs.getString("extSdCardPath", null);

                if (sdCardPath != null && !sdCardPath.equals(FileUtils.selectedPath)) {
                    prefs.edit().putString("treeUri", null).apply();

                }
            }
        }
    }

    /**
     * Uses the same pattern as album creation: the OK button's listener is replaced after show(),
     * so a rejected name keeps the dialog open. The field starts with the folder name and the
     * cursor at its end.
     */
    private void renameAlbum(int index) {
        RelativeLayout layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams
                = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = layoutParams.rightMargin = FileUtils.dpToPx(this, 20);
        layoutParams.topMargin = FileUtils.dpToPx(this, 10);
        final EditText input = new EditText(this);
        input.setHint(StringIds.albumNameHint);
        NamedItem album = albums.get(index);
        File oldPath = new File(album.key);
        String oldName = oldPath.getName();
        int albumIdx = albums.indexOf(album);
        input.setText(oldName);
        input.setSelection(oldName.length());
        layout.addView(input, layoutParams);
        final AlertDialog dialog1 = new MaterialAlertDialogBuilder(this)
                .setTitle(StringIds.createAlbum)
                .setView(layout)
                .setPositiveButton(StringIds.ok, (dialog, which) -> doNothingClick(dialog, which))
                .setNegativeButton(StringIds.cancel, null)
                .create();
        dialog1.show();
        dialog1.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(view ->
                renameAlbumFolder(input, oldPath, oldName, album, dialog1, albumIdx, view));
        input.requestFocus();
        new Handler().postDelayed(() -> showKeyboardFor(input), 500);
    }

    /**
     * The folder is renamed only when nothing with the new name exists in the same parent. The
     * database then gets the old and new names, the item takes the new name and absolute path, its
     * index is reset to -1, and the row at albumIdx is redrawn.
     */
    private void renameAlbumFolder(EditText input, File oldPath, String oldName, NamedItem album, AlertDialog dialog1, int albumIdx, View view) {
        String newName = input.getText().toString().trim();
        if (newName.length() > 0) {
            if (DialogHelper.hasInvalidChars(newName)) {
                Toast.makeText(this, StringIds.invalidName, Toast.LENGTH_SHORT).show();
                return;
            }
            File newPath = new File(oldPath.getParentFile(), newName);
            if (!newPath.exists()) {
                oldPath.renameTo(newPath);
                AlbumDatabase db = AlbumDatabase.getInstance(getApplicationContext());
                db.renameAlbum(oldName, newName);
                album.value = newName;
                album.key = newPath.getAbsolutePath();
                album.setIndex(-1);
                dialog1.dismiss();
                albumAdapter.notifyItemChanged(albumIdx);
            } else FileUtils.showToastText(this, getString(StringIds.albumExists));
        } else {
            FileUtils.showToast(getApplicationContext(), StringIds.emptyName);
        }
    }

    /**
     * Folder-picker callback on the activity itself. It inserts the created folder unless the list
     * or the adapter is not ready yet.
     */
    @Override
    public void onFolderCreated(String folderPath) {
        if (albums == null || albumAdapter == null) {
            return;
        }
        addAlbumToList(new NamedItem(folderPath, new File(folderPath).getName()));
    }

    @Override
    public void onCopyStarted() {
        busy = true;
    }

    @Override
    public void onFileCopied(String sourcePath) {
    }

    /**
     * Activity-level copy listener. It clears busy and redraws every row; the result and counts
     * are not read.
     */
    @Override
    public void onCopyFinished(CopyResult result, int copyCount, int failCount, ArrayList movedSources, ArrayList failMessages) {
        busy = false;
        albumAdapter.notifyDataSetChanged();
    }

    /**
     * Adds a Camera entry under the vault path unless an item with that name is already listed.
     * Only the list gets the entry; no folder is created here.
     */
    public void showAddCameraAlbum() {
        for (NamedItem albumItem : albums) {
            if (albumItem.value.equals("Camera")) {
                return;
            }
        }
        addAlbumToList(new NamedItem(vaultPath + "/Camera", "Camera"));
    }

    private void showKeyboard(EditText input) {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Each call starts a new single-thread executor running reloadAlbumsAsync. The two sort
     * handlers call it after saving a new mode.
     */
    public void scheduleReload() {
        Executors.newSingleThreadScheduledExecutor().execute(() -> reloadAlbumsAsync());
    }

    /**
     * Remembers the album in selectedAlbum, so the 441 result can store the new thumbnail path on
     * it and redraw its row.
     */
    private void setAlbumCover(int index) {
        NamedItem album = selectedAlbum = albums.get(index);
        Intent intent = new Intent(getApplicationContext(), SetCoverActivity.class);
        intent.putExtra("albumPath", album.key);
        startActivityForResult(intent, 441);
    }

    /**
     * Keeps the adapter's flag in step with the field, which listAlbums and addAlbumByPath also
     * read.
     */
    public void setOldestFirst(boolean oldestFirst) {
        this.oldestFirst = oldestFirst;
        albumAdapter.setOldestFirst(oldestFirst);
    }

    private void showCancelToast(DialogInterface dialog, int id) {
        Toast.makeText(getApplicationContext(), getResources().getString(StringIds.itemsNotMoved), Toast.LENGTH_LONG).show();
    }

    private void onTreeAcceptedAgain(DialogInterface dialog, int id) {
        requestTreePermission(true);
    }

    /**
     * Builds parallel label and path lists of move destinations. From API 29 on, only the locker
     * directory is offered. Older versions may add, in this order, the original location, the
     * locker directory and the card, so the lists never exceed the three rows showMoveDialog
     * holds.
     */
    private void showMoveOptions(int albumIndex) {
        NamedItem album = albums.get(albumIndex);
        albumName = album.value;
        ArrayList labels = new ArrayList();
        ArrayList paths = new ArrayList();
        String appDataPath = MediaUtils.getLockerDirectory();
        if (MediaUtils.isAtLeastSdk(29)) {
            labels.add("Locker " + getString(StringIds.internalStorage));
            paths.add(appDataPath);
        } else {
            File srcPath = new File(album.key);
            HashSet realPaths = new HashSet();
            String[] photoFiles = srcPath.list();
            String sdStoragePath = "";
            if (photoFiles != null && photoFiles.length > 0) {
                for (String fileName : photoFiles) {
                    realPaths.add(vaultStore.getRealPath(fileName));
                }
                // A set of size one means every file returned the same value from
                // vaultStore.getRealPath. Mixed values or an empty album leave sdStoragePath
                // empty, which fails the length test below.
                if (realPaths.size() == 1) {
                    sdStoragePath = (String) realPaths.iterator().next();
                }
            }
            // Offer the original location when all files came from one known folder
            boolean realPathFound = FileUtils.directSdAccess ?
                    sdStoragePath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()) && sdStoragePath.length() > 5
                    : sdStoragePath.length() > 5;
            if (realPathFound) {
                labels.add(getString(StringIds.originalLocation));
                paths.add(sdStoragePath);
            }
            labels.add("Locker " + getString(StringIds.internalStorage));
            paths.add(appDataPath);
            // externals[1] is the card's Locker folder. With direct access that folder is offered
            // as is. Otherwise the app-specific part is cut out, so
            // /storage/card/Android/data/<package>/files/Locker becomes /storage/card/Locker.
            File[] externals = ContextCompat.getExternalFilesDirs(getApplicationContext(), "Locker");
            if (externals.length > 1) {
                if (FileUtils.directSdAccess) {
                    File fullRoot = new File(externals[1], "");
                    String externalPath = fullRoot.getAbsolutePath();
                    if (externalPath.length() > 2) {
                        labels.add("Locker " + getString(StringIds.sdCard));
                        paths.add(externalPath);
                    }

                } else {
                    File fullRoot = new File(externals[1], "");
                    String path = fullRoot
                            .getAbsolutePath()
                            .replace("/Android/data/" + getPackageName() + "/files", "");
                    if (path.length() > 2 && !path.contains(getPackageName())) {
                        labels.add("Locker " + getString(StringIds.sdCard));
                        paths.add(path);
                    }
                }
            }
        }
        int itemsCount = labels.size();
        showMoveDialog(itemsCount, labels, paths, albumIndex);
    }

    /**
     * Validates the name and creates the folder under vaultPath. An existing folder is refused
     * with a toast while the dialog stays open. After dismissing, the new album opens in
     * ExploreAlbAct, and a new NamedItem for it is inserted into the list.
     */
    private void createAlbumFolder(EditText input, AlertDialog dialog1, View view) {
        String folderName = input.getText().toString().trim();
        File newPath;
        String albumPath;
        if (folderName.length() > 0) {
            if (DialogHelper.hasInvalidChars(folderName)) {
                Toast.makeText(this, StringIds.invalidName, Toast.LENGTH_SHORT).show();
                return;
            }
            newPath = new File(vaultPath + "/" + folderName);
            if (!newPath.exists()) {
                newPath.mkdirs();
            } else {
                FileUtils.showToast(getApplicationContext(), StringIds.albumExists);
                return;
            }
            dialog1.dismiss();
            albumPath = newPath.getAbsolutePath();
            openExploreActivity(albumPath);
        } else {
            FileUtils.showToast(getApplicationContext(), StringIds.emptyName);
            return;
        }
        String name = newPath.getName();
        NamedItem albumItem = new NamedItem(albumPath, name, "", 0);
        hideEmptyViews();
        addAlbumToList(albumItem);
    }

    private void deleteAlbumConfirmed(NamedItem album, DialogInterface d, int w) {
        new DeleteAlbumTask(album).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Replaces any earlier native ad, destroying it first, and records lastAdTime for the refresh
     * timeout. It builds the small view when smallOneMain was set (iconRooted) and the full view
     * otherwise.
     */
    private void showNativeAd(FrameLayout adContainerView, boolean iconRooted, NativeAd ad, DeferredAction runIfReady) {
        if (adContainerView.getVisibility() != View.VISIBLE)
            adContainerView.setVisibility(View.VISIBLE);
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        nativeAd = ad;
        lastAdTime = System.currentTimeMillis();
        View adView;
        if (iconRooted) {
            adView = NativeAdViews.createSmallView(MainAct.this, ad);
        } else {
            adView = NativeAdViews.createView(MainAct.this, ad, true);
        }
        AdManager.attachView(adContainerView, adView);
        runIfReady.run(() -> allowAdShow());
    }

    /**
     * First load only, on the main thread after listAlbums. loadedCount takes the real album count
     * before the header placeholder goes in at index 0. Then a new AlbumGridAdapter is attached,
     * and later reloads reuse it through addPlaceholderAndRefresh.
     */
    private void onAlbumsLoaded(AtomicInteger loadedCount) {
        if (albums == null) {
            DialogHelper.showLoadError(MainAct.this);
            return;
        }

        loadedCount.set(albums.size());

        albums.add(0, new NamedItem("", ""));

        albumAdapter = new AlbumGridAdapter(albums, oldestFirst, MainAct.this, MainAct.this, fromFake, MainAct.this);
        albumList.setVisibility(View.VISIBLE);
        albumList.setAdapter(albumAdapter);

        updateEmptyViews();
    }

    private void showUnavailableToast(DialogInterface dialog, int id) {
        Toast.makeText(getApplicationContext(), getResources().getString(StringIds.itemsNotMoved), Toast.LENGTH_LONG).show();

    }

    /**
     * Runs on the loadAlbumsAsync worker. albums is assigned here, off the main thread, before
     * onAlbumsLoaded is posted.
     */
    private void loadAlbumsInBackground(AtomicInteger loadedCount) {
        albums = listAlbums(vaultPath);
        new Handler(Looper.getMainLooper()).post(() -> onAlbumsLoaded(loadedCount));

    }

    private void showKeyboardFor(EditText input) {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    private void onAccountLater(DialogInterface dialog, int which) {
        dialog.dismiss();
        showAccountDialog(false);
    }


    private void disablePermanentMenuKey() {
        // Force the overflow menu on devices with a hardware menu key
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reflection on a private field of ViewConfiguration. If the field is missing or
            // inaccessible, the exception is ignored and nothing changes.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Only the confirm button is wired: it dismisses the dialog and finishes the activity.
     */
    private void showExitDialog() {
        final Dialog dialog = new Dialog(MainAct.this, StyleIds.exitDialogTheme);
        dialog.setContentView(getLayoutInflater().inflate(LayoutIds.exitDialog, null));
        dialog.findViewById(ViewIds.exitConfirm).setOnClickListener(view -> exitAfterDialog(dialog, view));
        dialog.show();
    }

    private void showSortMenu() {
        final PopupWindow popupWindow = new PopupWindow(this);
        View layout = getLayoutInflater().inflate(LayoutIds.sortPopup, null);
        RadioButton sortNameAZ = layout.findViewById(ViewIds.sortByDate);
        RadioButton sortNameZA = layout.findViewById(ViewIds.sortByName);
        RadioButton sortNewOld = layout.findViewById(ViewIds.sortAscending);
        RadioButton sortOldNew = layout.findViewById(ViewIds.sortDescending);
        // Restores both groups from sortMode: 1 is name and ascending, 2 name and descending, 3
        // date and ascending, 0 date and descending, the inverse of the two change handlers. The
        // listeners are attached only afterwards, so restoring does not fire them.
        switch (sortMode) {
            case 1 -> {
                sortNameZA.setChecked(true);
                sortNewOld.setChecked(true);
            }
            case 2 -> {
                sortNameZA.setChecked(true);
                sortOldNew.setChecked(true);
            }
            default -> {
                sortNameAZ.setChecked(true);
                if (sortMode == 3) sortNewOld.setChecked(true);
                else sortOldNew.setChecked(true);
            }
        }
        ((RadioGroup) layout.findViewById(ViewIds.sortOrderGroup)).setOnCheckedChangeListener((group, checkedId) -> onSortAscChanged(sortNameZA, popupWindow, group, checkedId));
        ((RadioGroup) layout.findViewById(ViewIds.sortTypeGroup)).setOnCheckedChangeListener((group, checkedId) -> onSortDescChanged(sortNewOld, popupWindow, group, checkedId));
        popupWindow.setContentView(layout);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        new Handler().postDelayed(() -> showSortPopup(popupWindow), 200);
    }

    /**
     * The clicked option is matched by its localized text rather than its position, because the
     * option list changes length with the album's state.
     */
    private void onAlbumOptionClicked(AlertDialog dialog1,
                                      TextValue[] options,
                                      String deleteText,
                                      int position,
                                      int albumItemsCount,
                                      String moveText,
                                      String renameText,
                                      String coverText, AdapterView parent,
                                      View view,
                                      int which,
                                      long id) {
        dialog1.dismiss();
        TextValue info = options[which];
        if (deleteText.equals(info.getText())) {
            deleteAlbumAt(position, albumItemsCount);
        } else if (moveText.equals(info.getText())) {
            showMoveOptions(position);
        } else if (renameText.equals(info.getText())) {
            renameAlbum(position);
        } else if (coverText.equals(info.getText())) {
            // Without Plus, the cover action opens the purchase screen. If plusPurchased is
            // currently false, it also observes it, and a later true runs setAlbumCover for the
            // same position.
            if (hasPremium) {
                setAlbumCover(position);
            } else {
                LiveData<Boolean> a1 = PurchaseStatus.plusPurchased;
                if (!a1.getValue()) {
                    a1.observe(MainAct.this, result -> MainAct.this.onPremiumResult(position, (Boolean) result));
                }
                startActivity(new Intent(getApplicationContext(), PremiumPurchaseActivity.class));
            }
        }
    }

    private void onPremiumResult(int toPos, Boolean result) {
        hasPremium = result;
        if (hasPremium) {
            setAlbumCover(toPos);
        }
    }

    /**
     * Observed from onCreate: a true value records Plus and removes the ad view.
     */
    private void onPremiumChanged(Boolean result) {
        hasPremium = result;
        if (hasPremium) {
            clearAdView();
        }
    }

    /**
     * Picker callback on the activity. It refreshes the preview of the album with that name and
     * resorts; a null name does nothing.
     */
    @Override
    public void onItemSelected(String newName) {
        if (newName == null) return;
        for (NamedItem albumItem : albums) {
            if (albumItem.value.equals(newName)) {
                FileUtils.prepareFolderPreview(getApplicationContext(), oldestFirst, albumItem);
                break;
            }
        }
        resortAlbums();
    }

    @Override
    public void onItemClick(int position, View view) {
        String albumPath = albums.get(position).key;
        openExploreActivity(albumPath);
    }

    /**
     * fromFake or fromView is passed on as the single fromFake extra. canExplore is false only
     * while startActivity runs.
     */
    void openExploreActivity(String albumPath) {
        if (!canExplore) return;
        canExplore = false;
        Intent intent = new Intent(getApplicationContext(), ExploreAlbAct.class);
        intent.putExtra("path", albumPath);
        intent.putExtra("fromFake", fromFake || fromView);
        startActivity(intent);
        canExplore = true;
    }

    /**
     * The file count of the album folder chooses the options and later lets deleteAlbumAt skip the
     * confirmation for an empty album. Empty albums get delete and rename; decoy or view sessions
     * lose the cover option; otherwise all four show, the cover one built with !hasPremium.
     */
    @Override
    public void showItemOptions(int position) {
        albumName = albums.get(position).value;
        String albumPath = albums.get(position).key;
        File albumDir = new File(albumPath);
        String deleteText = getString(StringIds.delete);
        String moveText = getString(StringIds.move);
        String renameText = getString(StringIds.rename);
        String coverText = getString(StringIds.setCover);
        TextValue deleteInfo = new TextValue(deleteText);
        TextValue moveInfo = new TextValue(moveText);
        TextValue renameInfo = new TextValue(renameText);
        TextValue coverInfo = new TextValue(coverText, !hasPremium);
        int albumItemsCount = albumDir.listFiles().length;
        TextValue[] options;
        if (albumItemsCount == 0) {
            options = new TextValue[]{deleteInfo, renameInfo};
        } else if (!fromFake && !fromView) {
            options = new TextValue[]{deleteInfo, moveInfo, renameInfo, coverInfo};
        } else {
            options = new TextValue[]{deleteInfo, moveInfo, renameInfo};
        }
        final ListView listView = new ListView(this);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setAdapter(new ItemArrayAdapter(this, options));
        final AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(albums.get(position).value)
                .setView(listView)
                .create();
        TextValue[] finalOptions = options;
        listView.setOnItemClickListener((parent, view, which, id) ->
                onAlbumOptionClicked(dialog, finalOptions,
                        deleteText,
                        position,
                        albumItemsCount,
                        moveText,
                        renameText,
                        coverText, parent, view, which, id));
        dialog.show();
    }

    /**
     * Sets FileUtils.rootPath to the chosen destination, falling back to the locker directory.
     * With direct card access, or for a non-card target, the folder is created and the transfer
     * starts. A non-primary target under direct access first takes the alternating warning.
     */
    public void showMoveOptionsFor(ArrayList list, int targetIndex, int sourceIndex) {
        FileUtils.rootPath = (String) list.get(targetIndex);
        final String externalPath;
        if (FileUtils.rootPath == null) FileUtils.rootPath = MediaUtils.getLockerDirectory();
        File externalRoot = new File(FileUtils.rootPath);
        // True for a root under primary external storage. toExternal is then true only for other
        // roots, and only when a card is available.
        boolean fromVault = FileUtils.rootPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
        boolean toExternal = !fromVault && FileUtils.externalCardAvailable;
        if (FileUtils.directSdAccess) {
            if (fromVault) {
                if (!externalRoot.exists()) externalRoot.mkdirs();
                runTransferTask(toExternal, albums.get(sourceIndex));
            } else {
                // Warn once before moving to removable storage
                if (!folderPromptShown) {
                    folderPromptShown = true;
                    DialogHelper.showExternalWarning(this);
                    return;
                }
                folderPromptShown = false;
                if (!externalRoot.exists()) externalRoot.mkdirs();
                runTransferTask(toExternal, albums.get(sourceIndex));
            }
        } else if (!toExternal) {
            if (!externalRoot.exists()) externalRoot.mkdirs();
            runTransferTask(false, albums.get(sourceIndex));
        } else {
            // The card path without direct access needs a saved tree that covers the album.
            // Otherwise the URI is cleared, the album is remembered in selectedAlbum, and request
            // 142 will run the transfer after access is granted.
            externalPath = prefs.getString("treeUri", null);
            NamedItem source = albums.get(sourceIndex);

            // The first listed file stands for the whole album in the tree check.
            File[] srcPath = new File(source.key).listFiles();
            String sourcePath = srcPath[0].getPath();

            if (externalPath != null && FileUtils.existsAt(sourcePath, Uri.parse(externalPath))) {
                runTransferTask(true, albums.get(sourceIndex));
            } else {
                prefsEditor.putString("treeUri", null).apply();
                selectedAlbum = albums.get(sourceIndex);
                requestTreePermission(true);
            }
        }
    }

    /**
     * Builds the recovery-email form, which cannot be cancelled, and keeps its fields in members
     * so onAccountSave and the request 78 result can reach them. With populateFields false, email
     * is reset and OK stays disabled until the field passes the watcher.
     */
    public void showAccountDialog(boolean populateFields) {
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
        builder.setPositiveButton(StringIds.ok, (di, whichButton) -> onAccountSave(di, whichButton))
                .setNegativeButton(StringIds.cancel, (di, whichButton) -> onDismissAndPromptEmail(di, whichButton));
        View view = LayoutInflater.from(this).inflate(LayoutIds.accountDialog, null);
        builder.setView(view);
        builder.setCancelable(false);

        emailField = view.findViewById(ViewIds.emailInput);
        questionField = view
                .findViewById(ViewIds.questionInput);
        answerField = view
                .findViewById(ViewIds.answerInput);
        final View pickAccountButton = view.findViewById(ViewIds.pickAccount);

        if (populateFields) {
            emailField.setText(email);
            emailField.setSelection(email.length());
            if (question.length() > 0) questionField.setText(question);
            else questionField.requestFocus();
            if (answer.length() > 0) answerField.setText(answer);
        } else email = "";

        builder.setTitle(StringIds.recoveryEmailTitle);

        pickAccountButton.setOnClickListener(view1 -> pickGoogleAccount(view1));

        emailDialog = builder.create();
        emailDialog.show();
        emailOkButton = emailDialog.getButton(Dialog.BUTTON_POSITIVE);

        if (!populateFields) emailOkButton.setEnabled(false);

        emailField.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        boolean okEnabled = s.length() > 5 && FileUtils.isValidEmail(s.toString());
                        emailOkButton.setEnabled(okEnabled);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
    }

    /**
     * Cancel handler. Only when no regEmail of at least two characters is stored, a second dialog
     * warns about skipping; its Add email button reopens an empty form.
     */
    private void onDismissAndPromptEmail(DialogInterface dialog, int which) {
        dialog.dismiss();
        String prefsEmail = prefs.getString("regEmail", "");
        if (prefsEmail.length() < 2) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(StringIds.skipEmailTitle).setCancelable(false).setMessage(StringIds.skipEmailMessage)
                    .setPositiveButton(StringIds.addEmail, (dialog1, which1) -> onAccountLater(dialog1, which1))
                    .setNegativeButton(StringIds.cancel, (dialog1, which1) -> dismissDialog(dialog1, which1))
                    .create().show();
        }
    }

    public void showMoveDialog(int itemsCount, ArrayList labels, ArrayList paths, int albumIndex) {
        RelativeLayout layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams
                = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        View viewLayout
                = getLayoutInflater()
                .inflate(LayoutIds.moveDialog, null);
        // Reverses both lists in place, so the last destination built in showMoveOptions shows
        // first: [original, internal, card] becomes [card, internal, original]. onMoveTargetChosen
        // indexes these same lists, so rows and paths stay aligned.
        Collections.reverse(labels);
        Collections.reverse(paths);
        FrameLayout firstOption = viewLayout.findViewById(ViewIds.firstOption);
        FrameLayout secondOption = viewLayout.findViewById(ViewIds.secondOption);
        FrameLayout thirdOption = viewLayout.findViewById(ViewIds.thirdOption);
        TextView firstLabel = viewLayout.findViewById(ViewIds.firstLabel);
        TextView firstPath = viewLayout.findViewById(ViewIds.firstPath);
        RadioButton firstRadio = viewLayout.findViewById(ViewIds.firstRadio);
        TextView secondLabel = viewLayout.findViewById(ViewIds.secondLabel);
        TextView secondPath = viewLayout.findViewById(ViewIds.secondPath);
        RadioButton secondRadio = viewLayout.findViewById(ViewIds.secondRadio);
        TextView thirdLabel = viewLayout.findViewById(ViewIds.thirdLabel);
        TextView thirdPath = viewLayout.findViewById(ViewIds.thirdPath);
        RadioButton thirdRadio = viewLayout.findViewById(ViewIds.thirdRadio);
        // One destination shows only the first row, pre-checked. Two or three destinations show
        // that many rows with the first checked.
        if (itemsCount == 1) {
            secondOption.setVisibility(View.GONE);
            thirdOption.setVisibility(View.GONE);
            firstLabel.setText((CharSequence) labels.get(0));
            firstPath.setText((CharSequence) paths.get(0));
            firstRadio.setChecked(true);
        } else if (itemsCount == 2) {
            firstRadio.setChecked(true);
            firstOption.setVisibility(View.VISIBLE);
            secondOption.setVisibility(View.VISIBLE);
            firstLabel.setText((CharSequence) labels.get(0));
            firstPath.setText((CharSequence) paths.get(0));
            secondLabel.setText((CharSequence) labels.get(1));
            secondPath.setText((CharSequence) paths.get(1));
        } else if (itemsCount == 3) {
            firstRadio.setChecked(true);
            firstOption.setVisibility(View.VISIBLE);
            secondOption.setVisibility(View.VISIBLE);
            thirdOption.setVisibility(View.VISIBLE);
            firstLabel.setText((CharSequence) labels.get(0));
            firstPath.setText((CharSequence) paths.get(0));
            secondLabel.setText((CharSequence) labels.get(1));
            secondPath.setText((CharSequence) paths.get(1));
            thirdLabel.setText((CharSequence) labels.get(2));
            thirdPath.setText((CharSequence) paths.get(2));
        }
        // Each radio and its row check their option and clear the other two by hand. The helpers
        // differ only in argument order.
        firstRadio.setOnClickListener(view -> checkFirstRadioUnlessOne(itemsCount, firstRadio, secondRadio, thirdRadio, view));
        secondRadio.setOnClickListener(view -> checkSecondRadio(secondRadio, firstRadio, thirdRadio, view));
        thirdRadio.setOnClickListener(view -> checkThirdRadio(firstRadio, secondRadio, thirdRadio, view));
        firstOption.setOnClickListener(view -> checkFirstRadioIfNotOne(itemsCount, firstRadio, secondRadio, thirdRadio, view));
        secondOption.setOnClickListener(view -> checkFirstRadioSecond(secondRadio, firstRadio, thirdRadio, view));
        thirdOption.setOnClickListener(view -> checkThirdRadioSecond(firstRadio, secondRadio, thirdRadio, view));
        layout.addView(viewLayout, layoutParams);
        new MaterialAlertDialogBuilder(this)
                .setTitle(StringIds.chooseDestination)
                .setView(layout)
                .setPositiveButton(StringIds.move, (dialog12, which) -> onMoveTargetChosen(firstRadio, paths, albumIndex, secondRadio, dialog12, which))
                .setNegativeButton(StringIds.cancel, null)
                .create().show();
    }

    /**
     * Modes with a known place avoid a full resort: mode 0 (newest first) inserts right after the
     * header at 1, and mode 3 (oldest first) appends. Name modes insert at 1, then resortAlbums
     * replaces albums and the adapter's list, and the view scrolls to the item's new index.
     */
    public void addAlbumToList(NamedItem album) {
        switch (sortMode) {
            case 0 -> {
                albums.add(1, album);
                albumAdapter.notifyItemInserted(1);
                try {
                    albumList.scrollToPosition(1);
                } catch (Exception ignored) {
                }
            }
            case 3 -> {
                albums.add(album);
                int lastChildAdded = albums.size() - 1;
                albumAdapter.notifyItemInserted(lastChildAdded);
                try {
                    albumList.scrollToPosition(lastChildAdded);
                } catch (Exception ignored) {
                }
            }
            default -> {
                albums.add(1, album);
                resortAlbums();
                int albumIndex = 0;
                try {
                    albumIndex = albums.indexOf(album);
                    albumList.scrollToPosition(albumIndex);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Takes the header off index 0, sorts a copy by sortMode, puts the header back in front, and
     * swaps both albums and the adapter's list to the copy. It expects the header to be present,
     * so the list must not be empty.
     */
    public void resortAlbums() {
        NamedItem top = albums.remove(0);
        ArrayList sortedAlbums = new ArrayList(albums);
        Comparator<NamedItem> sortBy;
        sortBy = switch (sortMode) {
            case 1 -> new AlbumNameAscComparator();
            case 2 -> new AlbumNameDescComparator();
            case 3 -> new AlbumTimeAscComparator();
            default -> new AlbumTimeDescComparator();
        };
        sortedAlbums.sort(sortBy);
        sortedAlbums.add(0, top);
        albums = sortedAlbums;
        albumAdapter.setAlbums(sortedAlbums);
    }

    /**
     * Hides the three empty-state views at once.
     */
    public void hideEmptyViews() {
        emptyText.setVisibility(View.GONE);
        emptyIcon.setVisibility(View.GONE);
        emptyHint.setVisibility(View.GONE);
    }

    public void updateEmptyViews() {

        // albums[0] is the header row, so real albums start at a size of 2.
        if (albums.size() > 1) {

            emptyText.setVisibility(View.GONE);
            emptyIcon.setVisibility(View.GONE);
            emptyHint.setVisibility(View.GONE);

        } else {

            emptyText.setVisibility(View.VISIBLE);
            emptyIcon.setVisibility(View.VISIBLE);
            emptyHint.setVisibility(View.VISIBLE);
            emptyText.setText(getResources().getString(StringIds.noAlbums));

        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {

            // Request 42 is the import flow. A card tree is kept with persistent access, saved
            // together with the card root it was granted for, and then used to move the paths
            // parked in movedAlbums.
            if (requestCode == 42) {

                Uri treeUri = data.getData();
                if (FileUtils.isSdCardTreeUri(treeUri)) {

                    int takeFlags = data.getFlags();
                    // Only the read and write grant bits may be persisted, so every other bit of
                    // the returned flags is masked out before takePersistableUriPermission.
                    takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                    prefs.edit().putString("treeUri", "" + treeUri)
                            .putString("extSdCardPath", FileUtils.selectedPath).apply();

                    new TreeMoveTask(this, movedAlbums, treeUri, (success, fail, previousCount) -> showCountToast(success, fail, previousCount));

                } else {
                    // A tree that is not on the card shows the access dialog again; its Grant
                    // restarts the picker for the import flow.
                    new MaterialAlertDialogBuilder(this)
                            .setTitle(StringIds.sdAccessTitle)
                            .setMessage(StringIds.sdAccessMessage)
                            .setPositiveButton(StringIds.grant, (dialog, which) -> onTreeDeclined(dialog, which))
                            .setNegativeButton(StringIds.cancel, (dialog, which) -> showUnavailableToast(dialog, which))
                            .create()
                            .show();
                }
            } else if (requestCode == 142) {

                // Request 142 is an album transfer. After the tree is saved, runTransferTask runs
                // for selectedAlbum straight away.
                Uri treeUri = data.getData();

                if (FileUtils.isSdCardTreeUri(treeUri)) {

                    int takeFlags = data.getFlags();
                    takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // Persist access permissions
                    getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                    prefs.edit().putString("treeUri", "" + treeUri).putString("extSdCardPath", FileUtils.selectedPath).apply();

                    runTransferTask(true, selectedAlbum);
                } else {

                    new MaterialAlertDialogBuilder(this)
                            .setTitle(StringIds.sdAccessTitle)
                            .setMessage(StringIds.sdAccessMessage)
                            .setPositiveButton(StringIds.grant, (dialog, which) -> onTreeAccepted(dialog, which))
                            .setNegativeButton(StringIds.cancel, (dialog, which) -> showDeniedToast(dialog, which))
                            .create()
                            .show();
                }
            } else if (requestCode == 78) {

                // Request 78 is the account chooser. The picked name fills the email field in
                // green and sets emailFromAccount, so onAccountSave stores it without the
                // confirmation step.
                email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                emailFromAccount = true;
                emailField.setText(email);
                emailField.setSelection(email.length());
                emailField.setTextColor(Color.GREEN);
            } else if (requestCode == 441) {
                // Request 441 comes from SetCoverActivity. The new thumbnail path becomes the
                // remembered album's note, and only its row is redrawn.
                selectedAlbum.setNote(data.getStringExtra("newAlbumThumbPath"));
                int index = albums.indexOf(selectedAlbum);
                albumAdapter.notifyItemChanged(index);
            }
        } else {

            // When the picker is cancelled, the same access dialog appears for the same flow.
            // Grant re-requests access and Cancel only toasts.
            if (requestCode == 142) {

                new MaterialAlertDialogBuilder(this)
                        .setTitle(StringIds.sdAccessTitle)
                        .setMessage(StringIds.sdAccessMessage)
                        .setPositiveButton(StringIds.grant, (dialog, which) -> onTreeAcceptedAgain(dialog, which))
                        .setNegativeButton(StringIds.cancel, (dialog, which) -> showCancelToast(dialog, which))
                        .create()
                        .show();
            } else if (requestCode == 42) {

                new MaterialAlertDialogBuilder(this)
                        .setTitle(StringIds.sdAccessTitle)
                        .setMessage(StringIds.sdAccessMessage)
                        .setPositiveButton(StringIds.grant, (dialog, which) -> onTreeDeclinedAgain(dialog, which))
                        .setNegativeButton(StringIds.cancel, (dialog, which) -> showFailToast(dialog, which))
                        .create()
                        .show();
            }
        }

        // A picked folder is imported with the card flow when the file behind it is not under
        // primary external storage and a card is available.
        if (requestCode == 21324 && resultCode == Activity.RESULT_OK) {

            Uri pickedUri = data.getData();
            String uriPath = pickedUri != null ? pickedUri.toString() : null;

            if (uriPath != null) {

                // FileCopyTask receives the URI string itself. The resolved real path only decides
                // between the internal and the card flow.
                String realPath = GallerShareAct.getRealPathFromUri(this, pickedUri);
                boolean internal = realPath != null && realPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());

                ArrayList pathList = new ArrayList();
                pathList.add(uriPath);
                importFolders(pathList, !internal && FileUtils.externalCardAvailable);
            } else {
                Toast.makeText(getApplicationContext(), getString(StringIds.invalidPath),
                        Toast.LENGTH_SHORT).show();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A running copy blocks leaving, and a launch with fromDecoyOpen finishes directly. A view
     * session restores the main vault path before finishing; any other session asks with the exit
     * dialog.
     */
    @Override
    public void onBackPressed() {

        boolean launchedByIntruder = getIntent().getBooleanExtra("fromDecoyOpen", false);

        if (busy) {
            FileUtils.showToast(getApplicationContext(), StringIds.operationInProgress);
        } else if (launchedByIntruder) {

            finish();
        } else {
            if (fromView) {

                FileUtils.currentVaultPath = getFilesDir() + "/lockerVault";

                finish();
            } else {
                showExitDialog();
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRedirectEnabled(true);
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        fromFake = getIntent().getBooleanExtra("fromFake", false);
        fromView = getIntent().getBooleanExtra("fromView", false);

        // Read once per instance. reviewOnResume decides whether onResume or onStart drives the
        // rating counter.
        reviewOnResume = FirebaseRemoteConfig.getInstance().getBoolean("ReviewOnResume");

        setContentView(LayoutIds.activityMain);
        instance = this;
        initUpdateManager();

        loadingDialog = new Dialog(this);

        // The screen's width and height in pixels are stored in FileUtils.pendingCount and
        // FileUtils.totalCount.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        FileUtils.pendingCount = dm.widthPixels;
        FileUtils.totalCount = dm.heightPixels;

        toolbar = findViewById(ViewIds.toolbar);


        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(DrawableIds.homeIndicator);
        disablePermanentMenuKey();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        FileUtils.scanning = prefs.getBoolean("doCopy", false);
        oldestFirst = prefs.getBoolean("isOldFirst", false);
        sortMode = prefs.getInt("sortAlbumsBy", 0);

        try {
            // The face-down listener is registered here and again in onResume. A device without an
            // accelerometer throws on get(0), and the feature stays off.
            if (prefs.getBoolean("faceDown", false)) {
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                faceDownSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(faceDownListener, faceDownSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception ignored) {
        }


        vaultStore = MediaPathDatabase.getInstance(this);

        // Decoy sessions use a separate vault folder
        FileUtils.currentVaultPath = fromFake || fromView ? getFilesDir() + "/FVault" : getFilesDir() + "/lockerVault";
        vaultPath = FileUtils.currentVaultPath;

        File vaultDir = new File(vaultPath);
        if (!vaultDir.exists()) vaultDir.mkdirs();

        emptyIcon = findViewById(ViewIds.emptyIcon);
        emptyHint = findViewById(ViewIds.emptyHint);
        emptyText = findViewById(ViewIds.emptyText);
        albumList = findViewById(ViewIds.albumList);
        // In the three-column grid, position 0 takes all three spans so the header row stays full
        // width. One column needs no lookup.
        singleColumn = prefs.getBoolean("viewType", false);
        if (singleColumn) {
            gridManager = new GridLayoutManager(this, 1);
        } else {
            gridManager = new GridLayoutManager(this, 3);
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return position == 0 ? 3 : 1;
                }
            });
        }
        albumList.setLayoutManager(gridManager);
        RecyclerView.ItemAnimator itemAnimator = albumList.getItemAnimator();
        itemAnimator.setChangeDuration(250L);
        // Albums load in the background while setup continues. albumAdapter stays null until
        // onAlbumsLoaded, which the sort menu checks.
        loadAlbumsAsync();
        try {
            restoreSdCardPath();
        } catch (Exception ignored) {
        }

        final FrameLayout adContainerView = findViewById(ViewIds.adContainer);

        // Ads appear only when enabled and Plus is not bought. The main screen shows either a
        // banner, loaded on the first layout pass, or a native ad; remote flags choose which,
        // along with banner collapse, the small native layout and refreshing.
        if (MyApplication.adsEnabled && !FileUtils.isPlusPurchased()) {
            if (FirebaseRemoteConfig.getInstance().getBoolean("isBannerAtMain")) {
                adContainerView.setMinimumHeight(FileUtils.dpToPx(this, 55));
                boolean collapsible = FirebaseRemoteConfig.getInstance()
                        .getBoolean("doesMainCollapse");
                adContainerView.getViewTreeObserver().addOnGlobalLayoutListener(() -> loadBannerAd(collapsible, adContainerView));
            } else {
                boolean iconRooted = FirebaseRemoteConfig.getInstance()
                        .getBoolean("smallOneMain");
                if (iconRooted) {
                    adContainerView.setMinimumHeight(FileUtils.dpToPx(this, 130));
                }
                NativeAdLoadCallback onAdLoad = (ad, runIfReady) -> showNativeAd(adContainerView, iconRooted, ad, runIfReady);

                if (FirebaseRemoteConfig.getInstance()
                        .getBoolean("refreshMain")) {

                    boolean forTimeout = FirebaseRemoteConfig.getInstance()
                            .getBoolean("RefreshOnSixty");

                    // The observer is added in onCreate, so it also runs on the first resume. With
                    // RefreshOnSixty, later resumes request an ad only after the timeout since
                    // lastAdTime.
                    getLifecycle().addObserver(new DefaultLifecycleObserver() {
                        @Override
                        public void onResume(LifecycleOwner owner) {
                            if (!forTimeout || FileUtils.isTimeoutElapsed(lastAdTime, System.currentTimeMillis())) {
                                AdManager.requestNativeAd(owner, onAdLoad);
                            }
                        }
                    });

                } else {
                    AdManager.requestNativeAd(this, onAdLoad);
                }
            }
        } else {
            adContainerView.setVisibility(View.GONE);
        }

        // The price query runs only while no price is cached in prefs.
        plusPrice = prefs.getString("plusPrice", null);
        if (plusPrice == null) {
            queryPlusPrice();
        }
        requestNotificationPermission();

        // A later Plus purchase reported through this LiveData removes the ad view.
        PurchaseStatus.plusPurchased.observe(this, result -> onPremiumChanged((Boolean) result));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu item) {
        getMenuInflater().inflate(MenuIds.main, item);
        optionsMenu = item;
        viewToggleItem = item.findItem(ViewIds.actionViewToggle);
        viewToggleItem.setIcon(singleColumn ? DrawableIds.iconSingleColumn : DrawableIds.iconGrid);
        // View sessions hide the layout toggle; decoy-only sessions keep it.
        if (fromFake || fromView) {
            if (fromView) {
                viewToggleItem.setVisible(false);
            }
        }
        return true;
    }

    /**
     * FileUtils.currentVaultPath is static, so it is put back to the main vault here before the
     * static instance is dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        FileUtils.currentVaultPath = getFilesDir() + "/lockerVault";
        instance = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == ViewIds.actionSettings) {
            DialogHelper.showSettings(this);
            return true;
        }
        if (id == ViewIds.actionAddAlbum) {
            showAddAlbumDialog();
        } else if (id == ViewIds.actionViewToggle) {
            // Switches between one and three columns and replaces the span lookup, so the header
            // spans the full width only in the grid. All rows are then redrawn and viewType is
            // saved.
            if (gridManager.getSpanCount() == 1) {
                singleColumn = false;
                viewToggleItem.setIcon(DrawableIds.iconGrid);
                gridManager.setSpanCount(3);
                gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        return position == 0 ? 3 : 1;
                    }
                });
            } else {
                viewToggleItem.setIcon(DrawableIds.iconSingleColumn);
                singleColumn = true;
                gridManager.setSpanCount(1);
                gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        return 1;
                    }
                });
            }
            albumAdapter.notifyItemRangeChanged(0, albumAdapter.getItemCount());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("viewType", singleColumn);
            editor.apply();
        } else if (id == android.R.id.home) {
            // The home button asks before exiting, except after a decoy launch, which finishes and
            // may show an interstitial.
            if (!getIntent().getBooleanExtra("fromDecoyOpen", false)) {
                showExitDialog();
            } else {
                finish();
                AdManager.showInterstitialWithInterval(this, null);
            }
        } else if (id == ViewIds.actionSort) {
            if (albumAdapter != null) {
                showSortMenu();
            } else FileUtils.showToastText(this, getString(StringIds.albumsNotLoaded));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        resumed = true;
        instance = this;
        if (albumAdapter != null) albumAdapter.notifyDataSetChanged();
        try {
            if (prefs != null) {
                // Registers the face-down listener again, since onStop unregistered it, and
                // creates the manager first if needed. When the preference has been turned off,
                // only the manager reference is dropped.
                if (prefs.getBoolean("faceDown", false)) {
                    if (sensorManager == null) {
                        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                        faceDownSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                    }
                    sensorManager.registerListener(faceDownListener, faceDownSensor, SensorManager.SENSOR_DELAY_NORMAL);
                } else if (sensorManager != null) {
                    sensorManager = null;
                }
            }
        } catch (Exception ignored) {
        }
        // stopped is set in onStop and not cleared in the code shown, so the intruder and rating
        // step runs only on resumes before the first stop.
        if (!stopped) {
            final boolean handler = FirebaseRemoteConfig.getInstance()
                    .getBoolean("HandlerReviewFlow");
            Intent intrusion = new Intent(getApplicationContext(), TrespassersAct.class);
            intrusion.putExtra("isNewIntru", true);
            // Without HandlerReviewFlow, the step runs at once. With it, startIfNew repeats the
            // step one second later, and only if the window has focus.
            if (!handler) {
                if (prefs.getBoolean("isNew", false)) {
                    startActivity(intrusion);
                } else if (reviewOnResume) {
                    incrementRateCount();
                }
            }
            new Handler().postDelayed(() -> startIfNew(handler, intrusion), 1000);
        }

        super.onResume();

    }

    /**
     * onStop, onDestroy and onBackPressed reset the static FileUtils.currentVaultPath to the main
     * vault, so each start selects this session's folder again.
     */
    @Override
    protected void onStart() {
        if (instance != this) {
            instance = this;
        }
        if (!reviewOnResume) {
            new Handler().postDelayed(() -> promptReviewOnStart(), 1500);
        }
        FileUtils.currentVaultPath = fromFake || fromView ? getFilesDir() + "/FVault" : getFilesDir() + "/lockerVault";
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
        try {
            // Decoy and view sessions keep FVault as the current path while stopped; a normal
            // session resets it to the main vault.
            if (!fromFake && !fromView) {
                FileUtils.currentVaultPath = getFilesDir() + "/lockerVault";
            }

            if (sensorManager != null) {
                sensorManager.unregisterListener(faceDownListener);
            }
        } catch (Exception ignored) {
        }
        new Handler().postDelayed(this::clearHomeLaunched, 1000);
    }

    /**
     * Deletes an album off the main thread behind a progress dialog that cannot be cancelled. It
     * removes the folder's files, their vaultStore entries and the album record, then updates the
     * list on the main thread.
     */
    public class DeleteAlbumTask extends AsyncTask<Void, String, Void> {

        NamedItem album;
        ProgressDialog progressDialog;

        public DeleteAlbumTask(NamedItem album) {
            this.album = album;
        }

        /**
         * Depth-first: subfolders are emptied before they are deleted. Each deleted file's name is
         * removed from vaultStore; subfolders leave no vaultStore call.
         */
        private void deleteRecursive(File fileOrDirectory) {
            for (File child : fileOrDirectory.listFiles()) {
                if (child.isDirectory()) {
                    deleteRecursive(child);
                    child.delete();
                } else {
                    child.delete();
                    vaultStore.deletePath(child.getName());
                }
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(MainAct.this, StyleIds.progressDialogTheme);
            progressDialog.setTitle(StringIds.deleting);
            progressDialog.setMessage(getString(StringIds.pleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(Void... value) {

            // A plain file in place of a folder is deleted along with its vaultStore entry. In
            // both cases the album record is then removed by name.
            File file = new File(album.key);

            if (!file.isDirectory()) {
                file.delete();
                vaultStore
                        .deletePath(file.getName());
            } else {
                deleteRecursive(file);
                file.delete();
            }

            AlbumDatabase db = AlbumDatabase.getInstance(getApplicationContext());
            db.deleteAlbum(album.value);
            return null;
        }


        @Override
        protected void onPostExecute(Void np) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ignored) {
            }

            // The adapter's list changes here, on the main thread, together with its refresh.
            albums.remove(album);
            updateEmptyViews();
            albumAdapter.notifyDataSetChanged();
            // After removal, an interstitial may show, subject to AdManager's interval.
            AdManager.showInterstitialWithInterval(MainAct.this, null);
            super.onPostExecute(np);
        }
    }
}
