/*
 * Maps short names to the app's layout resources. Screens such as ExploreAlbAct pass these fields
 * to setContentView instead of naming R.layout directly, so giving a field a different id changes
 * which layout that screen inflates.
 */
package vault.timerlock;

/**
 * Holds resource ids in non-final static fields, so they are read at run time.
 */
public abstract class LayoutIds {
    public static int activityMain = R.layout.activity_main;
    public static int accountDialog = R.layout.vault_account_dialog;
    public static int accountConfirm = R.layout.vault_account_confirm;
    public static int exitDialog = R.layout.vault_exit_dialog;
    public static int sortPopup = R.layout.vault_sort_popup;
    public static int moveDialog = R.layout.vault_move_dialog;
    public static int operationDialog = R.layout.vault_operation_dialog;
    public static int activityGallerShare = R.layout.vault_activity_share;
    public static int activityNotepad = R.layout.activity_notepad;
    public static int activityExploreAlb = R.layout.activity_explore_alb;
}
