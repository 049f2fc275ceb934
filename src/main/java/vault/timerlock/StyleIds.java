package vault.timerlock;

/**
 * Holds resource ids in non-final static fields, so they are read at run time.
 */
public abstract class StyleIds {
    public static int downloadsDialog = R.style.DownloadsDialog;
    public static int optionsDialog = R.style.OptionsDialog;
    public static int exitDialogTheme = R.style.VaultExitDialog;
    public static int progressDialogTheme = R.style.VaultProgressDialog;
    public static int dialogThemeCustom = R.style.DialogThemeCustom;
    public static int playerDialogTheme = R.style.ViewerPlayerDialog;
}
