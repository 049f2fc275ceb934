package vaultPermission;

/**
 * The outcome of one request: granted when every permission was granted; permanently denied when
 * a denied permission may not be asked for again (the system shows no rationale for it).
 */
public class PermissionResult {
    private final boolean granted;
    private final boolean permanentlyDenied;

    PermissionResult(boolean granted, boolean permanentlyDenied) {
        this.granted = granted;
        this.permanentlyDenied = permanentlyDenied;
    }

    public boolean isGranted() {
        return granted;
    }

    public boolean isPermanentlyDenied() {
        return permanentlyDenied;
    }
}
