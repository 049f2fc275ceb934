/*
 * The ongoing flag and the key counter are static, so the one-request limit covers every instance.
 * Each instance holds only its own builder state. start() takes the slot, may hand control to the
 * listener's rationale hook, and then launch() registers a one-shot callback with the activity's
 * result registry and fires the system request. That callback frees the slot and reports a
 * PermissionResult built from the returned map.
 */
package vaultPermission;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import listener.PermissionListener;
import request.RequestState;
import request.RequestStateListener;

/**
 * Asks for runtime permissions, one request at a time per process:
 * with(activity).permissions(list).listener(l).context(sink).start(). When the system would show
 * a rationale for any of them, the listener's onRationaleRequired decides whether to go on. A
 * start while another request is open reports RequestState.REQUEST_ONGOING to the sink;
 * cancelOngoing() frees the slot.
 */
public class PermissionRequester {
    private static boolean ongoing;
    /**
     * This counter is appended to the registry key, so each launch registers under a new key. For
     * example, the first launch uses vaultPermission#0 and the next uses vaultPermission#1.
     */
    private static int nextKey;

    private final ComponentActivity activity;
    private List<String> permissions = new ArrayList<>();
    private PermissionListener listener;
    private RequestStateListener stateListener;

    private PermissionRequester(ComponentActivity activity) {
        this.activity = activity;
    }

    public static PermissionRequester with(ComponentActivity activity) {
        return new PermissionRequester(activity);
    }

    public static void cancelOngoing() {
        ongoing = false;
    }

    public PermissionRequester permissions(List<String> permissions) {
        this.permissions = permissions;
        return this;
    }

    public PermissionRequester listener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public PermissionRequester context(RequestStateListener stateListener) {
        this.stateListener = stateListener;
        return this;
    }

    public void start() {
        if (ongoing) {
            if (stateListener != null) {
                stateListener.onRequestStateChanged(RequestState.REQUEST_ONGOING);
            }
            return;
        }
        // The flag is set before the rationale check, so a second start() is turned away while the
        // listener is still deciding. If the listener never runs the launch it is given, the slot
        // stays taken until cancelOngoing().
        ongoing = true;
        List<String> needRationale = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                needRationale.add(permission);
            }
        }
        if (!needRationale.isEmpty()) {
            listener.onRationaleRequired(needRationale, this::launch);
        } else {
            launch();
        }
    }

    private void launch() {
        // A one-element array lets the result lambda reach the launcher it is being registered
        // with. A plain local could not be used here, because it is not yet assigned when the
        // lambda is built.
        ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = activity.getActivityResultRegistry().register("vaultPermission#" + nextKey++,
                new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                    // Unregistering on the first result keeps each key single-use. The flag is
                    // cleared before onResult, so the listener can start a new request from inside
                    // its callback.
                    launcher[0].unregister();
                    ongoing = false;
                    listener.onResult(toResult(result));
                });
        launcher[0].launch(permissions.toArray(new String[0]));
    }

    private PermissionResult toResult(Map<String, Boolean> result) {
        // An empty result map leaves granted false.
        boolean granted = !result.isEmpty();
        boolean permanentlyDenied = false;
        for (String permission : permissions) {
            // A permission that is missing from the map or mapped to false counts as denied. If
            // the system then shows no rationale for it, the result is marked permanently denied.
            // For example, {A=true, B=false} with no rationale for B gives granted false and
            // permanentlyDenied true.
            if (!Boolean.TRUE.equals(result.get(permission))) {
                granted = false;
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    permanentlyDenied = true;
                }
            }
        }
        return new PermissionResult(granted, permanentlyDenied);
    }
}
