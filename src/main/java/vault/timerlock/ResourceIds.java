/*
 * Gathers string resource ids used as keys and values, plus style ids for dialogs, progress
 * dialogs, popup menus and dialog animations, into static int fields. The fields are not final, so
 * any class can reassign them at run time.
 */
package vault.timerlock;

public abstract class ResourceIds {

    public static int appLockKey = R.string.app_lock_key;
    public static int appLockValue = R.string.app_lock_value;

    public static int runningProcessKey = R.string.runningProcessKey;
    public static int runningProcessValue = R.string.runningProcessValue;

    public static int stopWatch = R.string.stopWatch;

    public static int applockScanService = R.string.applockScanService;
    public static int afterLockKey = R.string.after_lock_key;
    public static int dialogTheme = R.style.DialogTheme;
    public static int progressDialogTheme = R.style.ViewerProgressDialog;
    public static int popupMenuTheme = R.style.ViewerPopupMenu;
    public static int dialogAnimation = R.style.ViewerDialogAnimation;
}
