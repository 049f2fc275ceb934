/*
 * Lists installed apps through AppListAdapter and saves each lock toggle to AppBlocker, with
 * groups of apps locked or unlocked together. A quick-unlock switch, kept in the "isQuickUnlocked"
 * preference, turns the lock off for everything at once. onCreate and onStart lead the user
 * through permission screens, and pendingSettingsReturn marks a trip to a settings screen. onPause
 * reads the saved preferences to decide whether CurrentAppDetectServ is started or stopped. While
 * the activity is visible, an optional accelerometer listener can send the user home, to a stored
 * app or to a stored URL when the phone is laid face down.
 */
package vault.timerlock;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.services.CurrentAppDetectServ;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import data.model.AppItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.db.AppBlocker;
import lock.store.NotificationLockManager;
import bellatro.lockapps.PermissionHelper;
import bellatro.lockapps.UsageAccessHelper;
import bellatro.lockapps.LockStateUtils;
import ui.adapter.AppListAdapter;

public class ApplistAct extends SwipeBackActivity implements AppListAdapter.OnItemClickListener, AppListAdapter.OnLoadCompleteListener {
    /**
     * Set to the current activity in onCreate.
     */
    public static ApplistAct instance;
    /**
     * True between onStart and onStop.
     */
    public static boolean isForeground;
    SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;
    AppBlocker lockManager;
    RecyclerView recyclerView;
    private final SensorEventListener faceDownListener = new SensorEventListener() { 
        @Override 
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override 
        public void onSensorChanged(SensorEvent sensorEvent) {
            try {
                // values[2] is the z-axis acceleration in m/s².
                float f = sensorEvent.values[2];
                // Device lying face down: the z axis reads about -9.8
                if ((!(f > 9.0f) || !(f < 10.0f)) && f > -10.0f && f < -9.0f && !ApplistAct.this.faceDownTriggered) {
                    ApplistAct.this.faceDownTriggered = true;
                    // exitAction comes from the "selectedPos" preference: 1 launches the stored
                    // package, 2 opens the stored URL, and 0 goes to the home screen. Any other
                    // value does nothing.
                    if (ApplistAct.this.exitAction == 1) {
                        LockScreenLauncher.launchApp(ApplistAct.this.getApplicationContext(), ApplistAct.this.getPackageManager(), ApplistAct.this.prefs.getString("Package_Name", null));
                    }
                    if (ApplistAct.this.exitAction == 2) {
                        ApplistAct applistAct = ApplistAct.this;
                        applistAct.url = applistAct.prefs.getString("URL_Name", null);
                        ApplistAct.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(ApplistAct.this.url)));
                    }
                    if (ApplistAct.this.exitAction == 0) {
                        Intent intent = new Intent("android.intent.action.MAIN");
                        intent.addCategory("android.intent.category.HOME");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ApplistAct.this.startActivity(intent);
                    }
                }
            } catch (Exception unused) {
            }
        }
    };
    AppListAdapter adapter;
    boolean faceDownTriggered;
    /**
     * Loaded in onCreate, and only when the face-down option is on; it stays 0 otherwise.
     */
    public int exitAction;
    String url;
    TextView loadingView;
    TextView codeView;
    View disabledView;
    /**
     * Set before opening a settings screen. onStart reads it to check permissions again, and the
     * onStop timer reads it so the task is not finished.
     */
    public boolean pendingSettingsReturn;
    boolean showCode;
    /**
     * Assigned in onCreateOptionsMenu; updateQuickUnlockUi uses it directly.
     */
    MenuItem unlockMenuItem;
    /**
     * Mirrors the "isQuickUnlocked" preference; updateQuickUnlockUi writes it back.
     */
    boolean quickUnlocked;
    /**
     * Both this and sensor stay null unless the "faceDown" preference is on, so onStart and onStop
     * skip the sensor when it is off.
     */
    SensorManager sensorManager;
    Sensor sensor;


    private void hideCodeHint(View cancelView, View clicked) {
        this.showCode = false;
        // Saved so that the hint also stays hidden the next time the activity is created.
        this.prefsEditor.putBoolean("showAppLockCode", false).apply();
        cancelView.setVisibility(View.GONE);
        this.codeView.setVisibility(View.GONE);
    }

    private void onQuickToggle(View view) {
        // Flips the flag, matching the action_unlock menu item.
        this.quickUnlocked ^= true;

        updateQuickUnlockUi();
    }

    private void hideAppLockCode(AppItem item, int groupId) {
        // Called on an AsyncTask thread for each item during a group unlock. Unless the group is
        // 10, the app's notification lock is cleared as well.
        this.lockManager.setLockState(item.packageName, 0);
        if (groupId != 10) {
            NotificationLockManager.getInstance(getApplicationContext()).setNotificationLockState(item.packageName, 0);
        }
    }

    /**
     * A groupId of 10 also mirrors its state into the "btLock" pref. An empty list counts as all
     * locked, so it takes the unlock branch and changes nothing.
     */
    private void onTransparentConfirm(View view, int groupId, ArrayList<AppItem> list) {
        Iterator<AppItem> it = list.iterator();
        int lockedCount = 0;
        // Counts leading locked items and stops at the first unlocked one, so lockedCount equals
        // the size only if every item is locked.
        while (it.hasNext() && it.next().locked) {
            lockedCount++;
        }
        // All items locked: unlock the whole group, otherwise lock all of it
        if (lockedCount == list.size()) {
            for (AppItem item : list) {
                // The flag changes right away on the UI thread, while the store writes run in the
                // background.
                item.locked = false;
                AsyncTask.execute(() -> hideAppLockCode(item, groupId));
            }
            if (groupId != 10) {
                this.adapter.updateItems(list);
            } else {
                // This path saves with apply, while the lock path below uses commit.
                this.prefsEditor.putBoolean("btLock", false);
                this.prefsEditor.apply();
            }
        } else {
            for (AppItem item : list) {
                item.locked = true;
                // Locking sets the app lock state; the store holds the app's notifications again
                // with it.
                this.lockManager.setLockState(item.packageName, 1);
            }
            if (groupId == 10) {
                this.prefsEditor.putBoolean("btLock", true);
                this.prefsEditor.commit();
            }
        }
        // Redraws every row, including the group items whose locked flags changed.
        this.adapter.notifyDataSetChanged();
    }


    private void requestPermission() {
        // This and requestPermissionOnStart make the same call; each is reached through its own
        // delayed Handler post.
        PermissionHelper.requestPermission(this);
    }

    private void requestPermissionOnStart() {
        PermissionHelper.requestPermission(this);
    }


    private void onAccessibilityConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Set before leaving, so onStart checks permissions again on return and the onStop timer
        // does not finish the task.
        this.pendingSettingsReturn = true;
        startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
    }

    private void onOverlayConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.pendingSettingsReturn = true;
        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
        intent.setData(Uri.parse("package:" + getPackageName()));
        // Request code 98 is matched in onActivityResult, which shows this dialog again if overlay
        // permission is still missing.
        startActivityForResult(intent, 98);
    }

    private void sendListUpdateBroadcast() {
        Intent intent = new Intent("update_notification_list");
        intent.putExtra("message", "update_now");
        // A local broadcast, so it reaches only receivers registered with LocalBroadcastManager in
        // this app's process.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void showOverlayPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_MaterialComponents_DayNight_Dialog_Alert);
        builder.setTitle(R.string.overlay_permission);
        builder.setMessage(R.string.overlay_message);
        // Inflated with no parent because the dialog hosts the view.
        View inflate = getLayoutInflater().inflate(R.layout.d_demo_image, null);
        ((ImageView) inflate.findViewById(R.id.imageView1)).setImageResource(R.drawable.overlay_perm);
        builder.setView(inflate);
        builder.setPositiveButton(R.string.action_settings, (dialogInterface, i) -> onOverlayConfirm(dialogInterface, i));
        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss());
        builder.create().show();
    }

    private void updateQuickUnlockUi() {
        if (this.quickUnlocked) {
            // Turning quick unlock on saves the preference and shows the overlay right away.
            this.unlockMenuItem.setTitle(R.string.quick_lock_all);
            this.unlockMenuItem.setIcon(R.drawable.lock);
            this.prefsEditor.putBoolean("isQuickUnlocked", true);
            this.prefsEditor.commit();
            this.disabledView.setVisibility(View.VISIBLE);
            this.disabledView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_dialog));
            return;
        }
        // Turning it off fades the overlay first, and the preference is written only when the fade
        // ends. onPause reads that preference, so until then it still sees quick unlock as on.
        Animation fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_dialog);
        fadeOut.setAnimationListener(new Animation.AnimationListener() { 
            @Override 
            public void onAnimationStart(Animation animation) {
            }

            @Override 
            public void onAnimationRepeat(Animation animation) {
            }

            @Override 
            public void onAnimationEnd(Animation animation) {
                ApplistAct.this.unlockMenuItem.setTitle(R.string.quick_unlock_all);
                ApplistAct.this.unlockMenuItem.setIcon(R.drawable.unlock_all);
                ApplistAct.this.prefsEditor.putBoolean("isQuickUnlocked", false);
                ApplistAct.this.prefsEditor.commit();
                ApplistAct.this.disabledView.setVisibility(View.GONE);
            }
        });
        this.disabledView.startAnimation(fadeOut);
    }

    @Override 
    public void onItemClick(View view, int position) {
        ImageView imageView = (ImageView) view.findViewById(R.id.applist_item_image);
        AppItem item = this.adapter.getItem(position);
        // Only app rows toggle; a tap on any other row does nothing.
        if (item.isApp()) {
            item.locked ^= true;
            Animation iconPop = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_appicon);
            iconPop.setAnimationListener(new Animation.AnimationListener() { 
                @Override 
                public void onAnimationRepeat(Animation animation) {
                }

                @Override 
                public void onAnimationStart(Animation animation) {
                }

                @Override 
                public void onAnimationEnd(Animation animation) {
                    // The background image changes after the pop animation, so the new lock icon
                    // appears once it ends.
                    imageView.setBackgroundResource(item.locked ? R.drawable.lock_app : R.drawable.unlock_white);
                }
            });
            imageView.startAnimation(iconPop);
            // The row at position 1 also saves its state to "btLock", the same preference a group
            // toggle of group 10 writes.
            if (position == 1) {
                this.prefsEditor.putBoolean("btLock", item.locked);
                this.prefsEditor.commit();
            }
            // Written at once on the UI thread, unlike the background writes in a group unlock.
            this.lockManager.setLockState(item.packageName, item.locked ? 1 : 0);
        }
    }

    @Override 
    public void onStateChanged(boolean state) {
    }


    public void showDisclosureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_MaterialComponents_DayNight_Dialog_Alert);
        builder.setTitle(R.string.disclosure);
        builder.setMessage(R.string.our_app_use_access_);
        builder.setPositiveButton(R.string.accept, (dialogInterface, i) -> onAccessibilityConfirm(dialogInterface, i));
        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss());
        builder.create().show();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void openUsageAccessSettings() {
        // Set so the return from settings triggers the onStart permission check and not the close
        // timer.
        this.pendingSettingsReturn = true;
        Intent intent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any other request code is only passed to the superclass.
        if (requestCode == 98 && !UsageAccessHelper.canDrawOverlays(getApplicationContext())) {
            showOverlayPermissionDialog();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override 
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        setContentView(R.layout.layout_app_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Swiping back from the screen edge closes the activity.
        getSwipeBackLayout().setEdgeTrackingEnabled(1);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Applock");
        instance = this;

        this.disabledView = findViewById(R.id.llDisabled);
        this.quickUnlocked = this.prefs.getBoolean("isQuickUnlocked", false);
        this.disabledView.setVisibility(this.quickUnlocked ? View.VISIBLE : View.GONE);
        // Defaults to true, so the passcode hint shows until it is dismissed once. The passcode
        // defaults to "0030" if none is stored, as in ClockAct.
        this.showCode = this.prefs.getBoolean("showAppLockCode", true);
        if (this.showCode) {
            this.codeView = (TextView) findViewById(R.id.textViewCurrentCode);
            // The passcode is inserted into HTML so it shows in green.
            this.codeView.setText(Html.fromHtml(getString(R.string.applock_pass_same_clock_pass) + ": <font color='green'>" + this.prefs.getString("passcode", "0030") + "</font>."), TextView.BufferType.SPANNABLE);
            this.codeView.setVisibility(View.VISIBLE);
            View cancelView = findViewById(R.id.viewCancel);
            cancelView.setVisibility(View.VISIBLE);
            cancelView.setOnClickListener(view -> hideCodeHint(cancelView, view));
        }
        Button button = (Button) findViewById(R.id.btnEnable);
        button.setOnClickListener(view -> onQuickToggle(view));
        if (Build.VERSION.SDK_INT < 21) {
            button.setBackgroundResource(R.drawable.customselectablebackground3);
        }
        this.loadingView = (TextView) findViewById(R.id.textView2);
        // prefsEditor is created here, after the listeners that use it are set, which is fine
        // because they only run on later clicks.
        this.prefsEditor = this.prefs.edit();
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        this.adapter = new AppListAdapter(this);
        this.adapter.setOnItemClickListener(this);
        this.adapter.setOnGroupClickListener((view, i, arrayList) -> onTransparentConfirm(view, i, arrayList));
        this.recyclerView.setAdapter(this.adapter);
        this.adapter.setOnLoadCompleteListener(this);
        this.lockManager = AppBlocker.getInstance(this);
        // Adds the package installer (the Google package name from Android M on, the AOSP one
        // before) and the system UI with state 0.
        this.lockManager.addApp(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? "com.google.android.packageinstaller" : "com.android.packageinstaller", 0);
        this.lockManager.addApp("com.android.systemui", 0);

        // Permission prompts start only on SDK 21 and above: the helper's permission first, and
        // overlay permission once that one is granted.
        if (Build.VERSION.SDK_INT > 20) {
            if (!PermissionHelper.hasPermission(this)) {
                new Handler().postDelayed(() -> requestPermission(), 1000);
            } else if (!UsageAccessHelper.canDrawOverlays(getApplicationContext())) {
                showOverlayPermissionDialog();
            }
        }

        try {
            if (this.prefs.getBoolean("faceDown", false)) {
                this.exitAction = this.prefs.getInt("selectedPos", 0);
                this.sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                // Uses the first accelerometer. With none, get(0) throws and the catch leaves the
                // sensor unset.
                this.sensor = this.sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
            }
        } catch (Exception unused) {
        }
    }

    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_list_apps, menu);
        this.unlockMenuItem = menu.findItem(R.id.action_unlock);
        // The title and icon follow the quick-unlock state loaded in onCreate.
        this.unlockMenuItem.setTitle(getString(this.quickUnlocked ? R.string.quick_lock_all : R.string.quick_unlock_all));
        this.unlockMenuItem.setIcon(this.quickUnlocked ? R.drawable.lock : R.drawable.unlock_all);
        if (this.prefs == null) {
            this.prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            this.prefsEditor = this.prefs.edit();
        }
        return true;
    }

    @Override 
    public void onLoadComplete() {
        this.loadingView.setVisibility(View.GONE);
        ArrayList<AppItem> extraItems = LockStateUtils.extraItems;
        if (!(extraItems == null || extraItems.isEmpty())) {
            List<AppItem> list = this.adapter.items;
            // Insert extra items at position 8 and then every 10 positions
            int i = 8;
            for (AppItem appItem : LockStateUtils.extraItems) {
                if (list.size() > i) {
                    // Changes the adapter's list directly; the single notifyDataSetChanged below
                    // redraws it.
                    list.add(i, appItem);
                    i += 10;
                }
            }
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override 
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.action_unlock) {
            this.quickUnlocked ^= true;
            updateQuickUnlockUi();
        } else if (itemId == R.id.action_settings) {
            Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
            intent.putExtra("fromAppLock", true);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override 
    protected void onPause() {
        // True only if the lock manager exists and has at least one locked app.
        boolean hasLockedApps = this.lockManager != null && this.lockManager.getLockedApps().size() > 0;
        // Nothing is started or stopped while "isFrozen" is true. Quick unlock, or no locked apps,
        // stops the service; otherwise the service is started or told about usage access.
        if (!this.prefs.getBoolean("isFrozen", false)) {
            if (!this.prefs.getBoolean("isQuickUnlocked", false)) {
                if (hasLockedApps) {
                    this.prefsEditor.putBoolean("startApplock", true);
                    this.prefsEditor.commit();
                    boolean hasAccess = true;
                    try {
                        // If the check throws, hasAccess keeps its default of true.
                        hasAccess = LockStateUtils.hasUsageAccess(getApplicationContext());
                    } catch (Exception unused) {
                    }
                    if (this.prefs.getBoolean("isAccess", false)) {
                        // Access was recorded in "isAccess" but has since been lost, so the flag
                        // is cleared and the detect service is started.
                        if (!hasAccess) {
                            this.prefsEditor.putBoolean("isAccess", false);
                            this.prefsEditor.commit();
                            startService(new Intent(getApplicationContext(), CurrentAppDetectServ.class));
                        } else {
                            sendBroadcast(new Intent(LockStateUtils.actionUsageAccess));
                        }
                    } else {
                        startService(new Intent(getApplicationContext(), CurrentAppDetectServ.class));
                        sendBroadcast(new Intent(LockStateUtils.actionStart));
                    }
                } else {
                    this.prefsEditor.putBoolean("startApplock", false);
                    this.prefsEditor.commit();
                    sendBroadcast(new Intent(LockStateUtils.actionStop));
                    stopService(new Intent(getApplicationContext(), CurrentAppDetectServ.class));
                }
            } else {
                this.prefsEditor.putBoolean("startApplock", false);
                this.prefsEditor.commit();
                sendBroadcast(new Intent(LockStateUtils.actionStop));
                stopService(new Intent(getApplicationContext(), CurrentAppDetectServ.class));
            }
        }
        super.onPause();
    }

    @Override 
    protected void onStart() {
        // Permissions are checked again only when returning from a settings screen opened here;
        // the flag is then cleared for the next round.
        if (this.pendingSettingsReturn && Build.VERSION.SDK_INT > 20) {
            if (!PermissionHelper.hasPermission(this)) {
                new Handler().postDelayed(() -> requestPermissionOnStart(), 1000);
            } else if (!UsageAccessHelper.canDrawOverlays(getApplicationContext())) {
                showOverlayPermissionDialog();
            }
        }
        this.pendingSettingsReturn = false;
        isForeground = true;
        try {
            if (this.sensorManager != null) {
                // The listener is registered only while the activity is started and is removed in
                // onStop.
                this.sensorManager.registerListener(this.faceDownListener, this.sensor, 3);
            }
        } catch (Exception unused) {
        }
        if (isForeground && this.showCode && this.codeView != null) {
            // Rebuilt on each start, so it shows whatever passcode is stored at that moment.
            this.codeView.setText(Html.fromHtml(getString(R.string.applock_pass_same_clock_pass) + ": <font color='green'>" + this.prefs.getString("passcode", "0030") + "</font>."), TextView.BufferType.SPANNABLE);
        }
        super.onStart();
    }

    @Override 
    protected void onStop() {
        isForeground = false;
        try {
            if (this.sensorManager != null) {
                this.sensorManager.unregisterListener(this.faceDownListener);
            }
        } catch (Exception unused) {
        }
        // Close the app once it has left the foreground, unless a settings screen was opened
        Timer closeTimer = new Timer();
        closeTimer.schedule(new TimerTask() { 
            @Override 
            public void run() {
                try {
                    // One second after stopping, the task is finished if another package is in the
                    // foreground and no settings return is pending. A failed lookup is swallowed.
                    if (!LockStateUtils.getForegroundPackage(ApplistAct.this.getApplicationContext()).equals(ApplistAct.this.getPackageName())) {
                        if (!ApplistAct.this.pendingSettingsReturn) {
                            ApplistAct.this.finishAffinity();
                        }
                    }
                } catch (Exception unused) {
                }
                // One check only: the timer's thread ends here.
                closeTimer.cancel();
            }
        }, 1000);
        // Sent on every stop, whether or not the close timer later finishes the task.
        sendListUpdateBroadcast();
        super.onStop();
    }
}
