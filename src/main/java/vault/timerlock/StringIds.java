/*
 * Copies R.string ids into mutable static ints that other code reads by field name. The values are
 * assigned when the class is first initialised. Because the fields are not final, any code may
 * reassign one, and every later reader sees the new id. For the same reason none of them is a
 * compile-time constant, so none can be used as a switch case label.
 */
package vault.timerlock;

/**
 * Holds resource ids in non-final static fields, so they are read at run time.
 */
public abstract class StringIds {
    /**
     * The first nine fields read resources with the same name as the field. For example, cancel
     * reads R.string.cancel.
     */
    public static int intruderAppPrefix = R.string.intruderAppPrefix;
    public static int delete = R.string.delete;
    public static int deleteConfirmation = R.string.deleteConfirmation;
    public static int cancel = R.string.cancel;
    public static int sendTitle = R.string.sendTitle;
    public static int send = R.string.send;
    public static int sendMessage = R.string.sendMessage;
    public static int copySuccess = R.string.copySuccess;
    public static int copyFailed = R.string.copyFailed;
    /**
     * From here to the end, each field reads the resource named vault_ plus the field name in
     * snake case. For example, albumNameHint reads vault_album_name_hint, and sdAccessMessage
     * reads vault_sd_access_message.
     */
    public static int addEmail = R.string.vault_add_email;
    public static int albumExists = R.string.vault_album_exists;
    public static int albumNameHint = R.string.vault_album_name_hint;
    public static int albumsNotLoaded = R.string.vault_albums_not_loaded;
    /**
     * cancelled is a separate id from cancel above. cancelled comes from vault_cancelled, and
     * cancel comes from the unprefixed cancel resource.
     */
    public static int cancelled = R.string.vault_cancelled;
    public static int chooseDestination = R.string.vault_choose_destination;
    public static int confirm = R.string.vault_confirm;
    public static int confirmAccountMessage = R.string.vault_confirm_account_message;
    public static int confirmAccountTitle = R.string.vault_confirm_account_title;
    public static int createAlbum = R.string.vault_create_album;
    public static int deleteAlbumWarning = R.string.vault_delete_album_warning;
    public static int deleting = R.string.vault_deleting;
    public static int edit = R.string.vault_edit;
    public static int emptyName = R.string.vault_empty_name;
    public static int failed = R.string.vault_failed;
    public static int grant = R.string.vault_grant;
    public static int importDone = R.string.vault_import_done;
    public static int importResult = R.string.vault_import_result;
    public static int internalStorage = R.string.vault_internal_storage;
    public static int invalidEmail = R.string.vault_invalid_email;
    public static int invalidName = R.string.vault_invalid_name;
    public static int invalidPath = R.string.vault_invalid_path;
    public static int itemsNotMoved = R.string.vault_items_not_moved;
    public static int move = R.string.vault_move;
    public static int noAccountPicker = R.string.vault_no_account_picker;
    public static int noAlbums = R.string.vault_no_albums;
    /**
     * ok reads vault_ok, while cancel, its usual dialog partner, reads an unprefixed resource. The
     * two button labels therefore come from differently named resources.
     */
    public static int ok = R.string.vault_ok;
    public static int operationInProgress = R.string.vault_operation_in_progress;
    public static int originalLocation = R.string.vault_original_location;
    public static int permissionDenied = R.string.vault_permission_denied;
    public static int pleaseWait = R.string.vault_please_wait;
    public static int recoveryEmailTitle = R.string.vault_recovery_email_title;
    public static int rename = R.string.vault_rename;
    public static int restart = R.string.vault_restart;
    public static int sdAccessMessage = R.string.vault_sd_access_message;
    public static int sdAccessRequired = R.string.vault_sd_access_required;
    public static int sdAccessTitle = R.string.vault_sd_access_title;
    public static int sdCard = R.string.vault_sd_card;
    public static int setCover = R.string.vault_set_cover;
    public static int skipEmailMessage = R.string.vault_skip_email_message;
    public static int skipEmailTitle = R.string.vault_skip_email_title;
    public static int updateDownloaded = R.string.vault_update_downloaded;
}
