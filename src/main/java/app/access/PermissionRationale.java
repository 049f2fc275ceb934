package app.access;

/**
 * Handed to PermissionListener.onRationaleRequired: proceed() goes on with the request.
 */
public interface PermissionRationale {
    void proceed();
}
