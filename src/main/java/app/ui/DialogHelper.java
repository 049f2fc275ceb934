package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

import sorting.FileNameComparator;
import vault.timerlock.FileUtils;
import vault.timerlock.R;
import vault.timerlock.SettingsActivity;

/**
 * Dialogs shared by the vault screens: the album picker for imports and downloads, the SD-card
 * tree-access prompts, the rate prompt and a few notices.
 */
public class DialogHelper {

    /**
     * Answer of the album picker: a folder it has just created, or an existing album, both as
     * absolute paths.
     */
    public interface FolderPickListener {
        void onFolderCreated(String folderPath);

        void onItemSelected(String albumPath);
    }

    /**
     * Album picker over the folders of FileUtils.currentVaultPath (the main vault when no session
     * set it), with "New folder" on top. The other arguments do not change the list.
     */
    public static void showFolderPicker(FragmentActivity activity, ArrayList sourcePaths, boolean multiple,
                                        FolderPickListener listener, String title, boolean hideNew, boolean external) {
        String vaultPath = FileUtils.currentVaultPath != null ? FileUtils.currentVaultPath
                : activity.getFilesDir() + "/lockerVault";
        File[] folders = new File(vaultPath).listFiles(File::isDirectory);
        if (folders == null) folders = new File[0];
        Arrays.sort(folders, FileNameComparator.INSTANCE);
        ArrayList<String> names = new ArrayList<>();
        names.add(activity.getString(R.string.vault_new_folder));
        for (File folder : folders) names.add(folder.getName());
        File[] albums = folders;
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.vault_choose_album)
                .setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names), (dialog, which) -> {
                    if (which == 0) {
                        showNewFolderDialog(activity, vaultPath, listener);
                    } else {
                        listener.onItemSelected(albums[which - 1].getAbsolutePath());
                    }
                })
                .setNegativeButton(R.string.vault_cancel, null)
                .show();
    }

    /**
     * Same name rules as a new album on the albums screen: not empty, no invalid characters, not
     * existing. The dialog stays open until the folder is made.
     */
    private static void showNewFolderDialog(Activity activity, String vaultPath, FolderPickListener listener) {
        final EditText input = new EditText(activity);
        input.setHint(R.string.vault_album_name_hint);
        androidx.appcompat.app.AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.vault_create_album)
                .setView(input)
                .setPositiveButton(R.string.vault_ok, null)
                .setNegativeButton(R.string.vault_cancel, null)
                .create();
        dialog.show();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = input.getText().toString().trim();
            if (name.length() == 0) {
                FileUtils.showToast(activity, R.string.vault_empty_name);
                return;
            }
            if (hasInvalidChars(name)) {
                FileUtils.showToast(activity, R.string.vault_invalid_name);
                return;
            }
            File folder = new File(vaultPath, name);
            if (folder.exists()) {
                FileUtils.showToast(activity, R.string.vault_album_exists);
                return;
            }
            folder.mkdirs();
            dialog.dismiss();
            listener.onFolderCreated(folder.getAbsolutePath());
        });
    }

    /**
     * True when the name holds a character that a folder name may not have.
     */
    public static boolean hasInvalidChars(String name) {
        for (char c : name.toCharArray()) {
            if ("/\\:*?\"<>|".indexOf(c) >= 0 || c < ' ') return true;
        }
        return false;
    }

    public static void showRateDialog(Activity activity) {
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.vault_rate_title)
                .setMessage(R.string.vault_rate_message)
                .setPositiveButton(R.string.vault_rate_now, (dialog, which) -> {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (ActivityNotFoundException ignored) {
                    }
                })
                .setNegativeButton(R.string.vault_later, null)
                .show();
    }

    /**
     * Explains why the SD card's root must be picked in the system folder picker. onChoice gets
     * true for OK, false for Cancel.
     */
    public static void showTreeAccessDialog(Activity activity, Consumer<Boolean> onChoice, boolean forMove) {
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.vault_sd_access_title)
                .setMessage(forMove ? R.string.vault_sd_access_move : R.string.vault_sd_access_import)
                .setCancelable(false)
                .setPositiveButton(R.string.vault_ok, (dialog, which) -> onChoice.accept(true))
                .setNegativeButton(R.string.vault_cancel, (dialog, which) -> onChoice.accept(false))
                .show();
    }

    /**
     * After a refused tree access for an import: the originals stay on the card. onAnswer gets
     * false when the user wants to try again, true when the refusal stands.
     */
    public static void showTreeDeniedDialog(Activity activity, Consumer<Boolean> onAnswer) {
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.vault_sd_access_title)
                .setMessage(R.string.vault_sd_denied_message)
                .setCancelable(false)
                .setPositiveButton(R.string.vault_try_again, (dialog, which) -> onAnswer.accept(false))
                .setNegativeButton(R.string.vault_cancel, (dialog, which) -> onAnswer.accept(true))
                .show();
    }

    /**
     * How to grant the card: pick its root and allow. OK opens the system folder picker again with
     * the import request code 42.
     */
    public static void showTreeRetryHint(Activity activity) {
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.vault_sd_access_title)
                .setMessage(R.string.vault_sd_retry_hint)
                .setPositiveButton(R.string.vault_ok, (dialog, which) ->
                        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 42))
                .setNegativeButton(R.string.vault_cancel, null)
                .show();
    }

    public static void showLoadError(Activity activity) {
        Toast.makeText(activity, R.string.vault_load_error, Toast.LENGTH_LONG).show();
    }

    /**
     * Shown once before the first move to removable storage; the move runs when the destination
     * is chosen again.
     */
    public static void showExternalWarning(Activity activity) {
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.vault_sd_card)
                .setMessage(R.string.vault_external_warning)
                .setPositiveButton(R.string.vault_ok, null)
                .show();
    }

    public static void showSettings(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    /**
     * The decoy vault: filesDir/FVault.
     */
    public static void createFVaultFolders(Context context) {
        new File(context.getFilesDir(), "FVault").mkdirs();
    }
}
