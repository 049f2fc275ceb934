package request;

/**
 * Why a PermissionRequester could not start: another request is still on screen.
 */
public enum RequestState {
    REQUEST_ONGOING
}
