/*
 * Base activity that checks runtime permissions, asks for missing ones through PermissionRequester
 * and follows a denial with an indefinite snackbar. requestPermissions and requestPermissionsOpt
 * store the requested permissions and callback as pending state, then either show the snackbar
 * first or ask at once. The snackbar action asks again or opens the app settings screen, and
 * onResume completes the pending request when the user comes back with everything granted.
 * onCreate may finish or start ManageSpAct or MainAct when camera permissions are missing or the
 * activity is recreated, and onStop starts ManageSpAct when the screen is off.
 */
package vault.timerlock;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import app.access.PermissionCallback;
import app.access.PermissionRationale;
import app.access.StoragePermissions;
import listener.PermissionListener;
import request.RequestState;
import request.RequestStateListener;
import app.ui.ImageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vaultPermission.PermissionRequester;
import vaultPermission.PermissionResult;

public abstract class BasePermissionActivity extends AppCompatActivity implements RequestStateListener {
    /**
     * Static, so it is shared by every instance in the process; onCreate clears it on its first
     * redirect, so that redirect happens at most once.
     */
    private static boolean firstLaunch = true;
    /**
     * Holds the latest snackbar built by showRationaleSnackbar; onResume shows it again if
     * permissions are still missing after a settings visit.
     */
    private Snackbar rationaleSnackbar;
    private String snackbarText = "";
    /**
     * Set together with pendingCallback by requestMissingPermissions and cleared by
     * resetPendingRequest; onResume and retryPermissionRequest read both.
     */
    private String[] pendingPermissions;
    private PermissionCallback pendingCallback;
    /**
     * Set after the settings screen is launched and cleared by onResume, so the pending request is
     * checked once per return.
     */
    private boolean awaitingSettingsReturn;
    /**
     * Read only in onCreate, so a change matters only if made before super.onCreate runs.
     */
    private boolean redirectEnabled = true;
    /**
     * When true, onStop never starts ManageSpAct for this activity.
     */
    public boolean exemptFromLock;
    PowerManager powerManager;
    public boolean openedSettings;
    public boolean isPermissionRequestPending;

    /**
     * A null array counts as not granted, while an empty array passes because the loop never runs.
     */
    private boolean allGranted(String... permissions) {
        if (permissions == null) return false;

        for (String p : permissions) {
            if (!isPermissionGranted(p)) return false;
        }
        return true;
    }

    /**
     * Any earlier pending request is reset first, which dismisses its snackbar and drops its
     * callback. Example: asking for CAMERA and RECORD_AUDIO with CAMERA already held leaves
     * missing = [RECORD_AUDIO]; with forceRequest the request-again snackbar comes first,
     * otherwise the request starts at once.
     */
    private void requestMissingPermissions(PermissionCallback callback, boolean forceRequest, boolean sendBroadcast, String[] requestedPermissions, String... customMessages) {
        resetPendingRequest();

        pendingPermissions = requestedPermissions;
        pendingCallback = callback;

        List<String> missing = new ArrayList<>();
        for (String p : requestedPermissions) {
            if (!isPermissionGranted(p)) missing.add(p);
        }

        if (missing.size() > 0) {
            if (forceRequest) {
                showRationaleSnackbar(false, missing, callback, customMessages);
            } else {
                requestPermissionsWithCallback(sendBroadcast, missing, callback, customMessages);
            }
        } else {
            // Nothing is missing, so the callback runs right away and the stored state is cleared
            // again.
            if (callback != null) callback.onFinished();
            resetPendingRequest();
        }
    }

    /**
     * Retries the pending permissions and passes pendingCallback even when it is null.
     */
    private void retryPermissionRequest() {
        requestPermissionsWithCallback(true, Arrays.asList(pendingPermissions), pendingCallback);
    }

    /**
     * The view argument is unused. Asking again passes true, so a further denial shows another
     * snackbar.
     */
    private void onSnackbarActionClicked(boolean openSettingsMode, List<String> missing,
                                         PermissionCallback callback, String[] customMessages, View v) {
        rationaleSnackbar.dismiss();
        if (openSettingsMode) {
            openAppSettings();
        } else {
            requestPermissionsWithCallback(true, missing, callback, customMessages);
        }
    }

    /**
     * The package: URI targets this app's own details screen. awaitingSettingsReturn, set last, is
     * what lets onResume act when the user comes back.
     */
    private void openAppSettings() {
        openedSettings = true;
        Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        awaitingSettingsReturn = true;
    }

    /**
     * Clears all pending state but leaves openedSettings as it is.
     */
    private void resetPendingRequest() {
        if (rationaleSnackbar != null && rationaleSnackbar.isShown()) {
            rationaleSnackbar.dismiss();
        }
        pendingPermissions = null;
        rationaleSnackbar = null;
        pendingCallback = null;
        awaitingSettingsReturn = false;
    }

    /**
     * The rationale always proceeds without UI. A grant calls callback.onFinished, so callback
     * must be non-null, and broadcasts PERMISSION_CALLBACK. A permanent denial shows the
     * settings-mode snackbar, a plain denial the request-again one.
     */
    public void requestPermissionsWithCallback(boolean sendBroadcast, final List<String> permissions, final PermissionCallback callback, final String... customMessages) {
        PermissionRequester.with(this)
                .permissions(permissions)
                .listener(new PermissionListener() {
                    @Override
                    public void onRationaleRequired(List<String> permissions, PermissionRationale rationale) {
                        rationale.proceed();
                    }
                    @Override
                    public void onResult(PermissionResult result) {
                        if (result.isGranted()) {
                            callback.onFinished();
                            BasePermissionActivity.this.sendBroadcast(new Intent("PERMISSION_CALLBACK"));
                        } else if (result.isPermanentlyDenied()) {
                            // Here sendBroadcast only decides whether a denial gets a snackbar;
                            // the grant branch sends its broadcast either way.
                            if (sendBroadcast) {
                                BasePermissionActivity.this.showRationaleSnackbar(true, permissions, callback, customMessages);
                            }
                        } else {
                            if (sendBroadcast) {
                                BasePermissionActivity.this.showRationaleSnackbar(false, permissions, callback, customMessages);
                            }
                        }
                    }
                })
                .context(this)
                .start();
    }

    /**
     * checkSelfPermission returns PackageManager.PERMISSION_GRANTED, which is 0, for a held
     * permission.
     */
    public boolean isPermissionGranted(String str) {
        return ContextCompat.checkSelfPermission(this, str) == 0;
    }

    /**
     * With sendBroadcast false, only a grant leads to any follow-up.
     */
    public void requestPermissionsOpt(PermissionCallback callback, boolean forceASK, boolean sendBroadcast,
                                      String[] requestedPermissions, String... customMessages) {
        requestMissingPermissions(callback, forceASK, sendBroadcast, requestedPermissions, customMessages);
    }

    /**
     * Same as requestPermissionsOpt with sendBroadcast true, so every denial is followed by a
     * snackbar.
     */
    public void requestPermissions(PermissionCallback callback, boolean forceASK, String[] requestedPermissions,
                                   String... customMessages) {
        requestMissingPermissions(callback, forceASK, true, requestedPermissions, customMessages);
    }

    public void setRedirectEnabled(boolean redirectEnabled) {
        this.redirectEnabled = redirectEnabled;
    }

    /**
     * The first argument picks the action: true opens the app settings, false asks again. The
     * first custom message wins, so with none or an empty array snackbarText is shown.
     * LENGTH_INDEFINITE keeps the snackbar up until its action is tapped or resetPendingRequest
     * dismisses it.
     */
    public void showRationaleSnackbar(final boolean sendBroadcast, final List<String> permissions,
                                      final PermissionCallback callback, final String... customMessages) {
        View rootView = getWindow().getDecorView();
        String message = (customMessages != null && customMessages.length > 0) ? customMessages[0] : snackbarText;
        rationaleSnackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_INDEFINITE);
        rationaleSnackbar.setAction(StringRes.permissionSnackbarAction, (View v) -> {
            onSnackbarActionClicked(sendBroadcast, permissions, callback, customMessages, v);
        });
        rationaleSnackbar.show();
    }

    /**
     * An ongoing request is cancelled and the pending request retried after 500 ms. The last toast
     * shows for every state, so an exception gives two toasts.
     */
    @Override
    public void onRequestStateChanged(RequestState state) {
        try {
            if (state == RequestState.REQUEST_ONGOING) {
                PermissionRequester.cancelOngoing();
                // The retry uses pendingPermissions and pendingCallback, not the request that
                // caused this state.
                new Handler().postDelayed(() -> retryPermissionRequest(), 500);
            }
        } catch (Exception e) {
            Toast.makeText(this, "Error Part :" + state.name(), Toast.LENGTH_LONG).show();
        }
        Toast.makeText(this, "Error :" + state.name(), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        snackbarText = getString(StringRes.permissionSnackbarText);
        super.onCreate(savedInstanceState);
        boolean permissionsGranted = allGranted(StoragePermissions.cameraPermissions);
        // Traced cases: a fresh start with redirect enabled skips this block. With redirect
        // disabled and camera permissions missing, the activity finishes and on first launch
        // starts ManageSpAct. A recreated activity with permissions granted starts MainAct on
        // first launch. finish() does not end this method, so the redirect still starts.
        if ((!redirectEnabled && !permissionsGranted) || savedInstanceState != null) {
            if (!permissionsGranted) {
                finish();
            }
            if (firstLaunch) {
                firstLaunch = false;
                Intent intent = new Intent(this, (savedInstanceState == null || !permissionsGranted) ? ManageSpAct.class : MainAct.class);
                if (!permissionsGranted) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a return from the settings screen is handled. A null pending list counts as done;
        // otherwise the callback runs only if every pending permission is now granted, and the
        // snackbar comes back if not.
        if (awaitingSettingsReturn) {
            awaitingSettingsReturn = false;
            if (pendingPermissions == null || allGranted(pendingPermissions)) {
                if (pendingCallback != null) {
                    pendingCallback.onFinished();
                }
                resetPendingRequest();
            } else {
                if (rationaleSnackbar != null && !rationaleSnackbar.isShown()) {
                    rationaleSnackbar.show();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        // Runs before super.onStop. When the screen is off and the activity is not exempt,
        // ManageSpAct starts with fromScreen set, unless a ClockAct instance exists and is
        // resumed.
        if (!exemptFromLock && !ImageUtils.isScreenOn(powerManager)) {
            ClockAct clockAct = ClockAct.getInstance();
            if (clockAct == null || !clockAct.resumed) {
                Intent i = new Intent(this, ManageSpAct.class);
                i.putExtra("fromScreen", true);
                startActivity(i);
            }
        }
        super.onStop();
    }
}
