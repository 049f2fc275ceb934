package listener;

import java.util.List;

import app.access.PermissionRationale;
import vaultPermission.PermissionResult;

/**
 * Hears a PermissionRequester's request: the rationale step before it and the result after it.
 */
public interface PermissionListener {
    void onRationaleRequired(List<String> permissions, PermissionRationale rationale);

    void onResult(PermissionResult result);
}
