package app.access;

/**
 * Runs once the requested permissions are granted.
 */
public interface PermissionCallback {
    void onFinished();
}
