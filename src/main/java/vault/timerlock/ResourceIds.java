package vault.timerlock;

/**
 * Holds string resource ids in non-final static fields, so they are read at run time.
 */
public abstract class ResourceIds {

    public static int stringIdA = R.string.app_lock_key;
    public static int stringIdB = R.string.app_lock_value;

    public static int stringIdC = R.string.runningProcessKey;
    public static int stringIdD = R.string.runningProcessValue;

    public static int stringIdE = R.string.stopWatch;

    public static int stringIdF = R.string.applockScanService;
    public static int stringIdG = R.string.after_lock_key;
    public static int dialogTheme = R.style.DialogTheme;
    public static int progressDialogTheme = R.style.ViewerProgressDialog;
    public static int popupMenuTheme = R.style.ViewerPopupMenu;
    public static int dialogAnimation = R.style.ViewerDialogAnimation;
}
