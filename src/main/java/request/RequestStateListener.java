package request;

/**
 * Told when a PermissionRequester cannot start its request.
 */
public interface RequestStateListener {
    void onRequestStateChanged(RequestState state);
}
