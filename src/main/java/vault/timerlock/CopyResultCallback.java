/*
 * Relays the progress of a copy into a newly created album back to the MainAct held by its
 * FolderPickCallback. The activity is marked busy while the task runs, and the new folder joins
 * the album list once files are in. At the end, files moved from an external source go either to a
 * TreeMoveTask or into a request for card tree access, and a result toast and the rating counter
 * follow.
 */
package vault.timerlock;

import android.net.Uri;
import android.widget.Toast;

import app.copy.CopyListener;
import app.copy.CopyResult;
import sdcard.TreeMoveTask;
import app.ui.DialogHelper;

import java.util.ArrayList;

class CopyResultCallback implements CopyListener {
    private final FolderPickCallback folderCallback;
    final String albumPath;

    @Override
    public void onCopyStarted() {
        MainAct.setBusy(folderCallback.owner, true);
    }

    /**
     * Callback from TreeMoveTask. When total and removed differ, it toasts their difference with
     * the itemsNotMoved text; for example, 8 and 5 give "3 …". The first argument is not read.
     */
    private void showMoveCountToast(boolean finished, int total, int removed) {
        if (total != removed) {
            Toast.makeText(folderCallback.owner.getApplicationContext(), (total - removed) + " " + folderCallback.owner.getResources().getString(StringIds.itemsNotMoved), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFileCopied(String sourceCopy) {
    }

    @Override
    public void onFilesCopied(ArrayList movedSources) {
        MainAct.addPickedAlbum(folderCallback.owner, albumPath);
    }

    @Override
    public void onCopyFinished(CopyResult result, int copyCount, int failCount, ArrayList movedSources, ArrayList failMessages) {

        MainAct.setBusy(folderCallback.owner, false);

        if (folderCallback.externalSource && movedSources != null && !movedSources.isEmpty()) {
            String treeUriValue = folderCallback.owner.prefs.getString("treeUri", null);
            // Only the first moved path is tested against the saved tree. Without a usable tree,
            // the paths are parked on the activity, and the access request with copyExternal false
            // leads to request code 42, whose result moves them.
            if (treeUriValue != null && FileUtils.existsAt((String) movedSources.get(0), Uri.parse(treeUriValue))) {
                new TreeMoveTask(folderCallback.owner, movedSources, Uri.parse(treeUriValue), this::showMoveCountToast);
            } else {
                MainAct.setMovedAlbums(folderCallback.owner, movedSources);
                MainAct.requestTreeAccess(folderCallback.owner, false);
            }
        }

        // Cancelled and failed results get a short toast with a fixed English word. Any other
        // result counts as done and reports only when at least one file was copied.
        boolean isAborted = result == CopyResult.CANCELLED || result == CopyResult.FAIL;
        if (isAborted) {
            String errorMessage = result == CopyResult.CANCELLED ? "Cancelled" : "Fail";
            Toast.makeText(folderCallback.owner, folderCallback.owner.getString(StringIds.importResult) + " " + errorMessage, Toast.LENGTH_SHORT).show();
        } else {
            if (copyCount > 0) {
                Toast.makeText(folderCallback.owner.getApplicationContext(), StringIds.importDone, Toast.LENGTH_SHORT).show();
                folderCallback.owner.updateEmptyViews();

                if (!folderCallback.externalSource) {
                    int rateCount = folderCallback.owner.rateCount;
                    // Only copies from internal sources feed the rating counter. Counts 9, 12 and
                    // 15 show the rate dialog, and any other count calls promptReview, which opens
                    // the account setup once per install. The count is then raised and saved under
                    // CountOfRates.
                    if (rateCount == 9 || rateCount == 12 || rateCount == 15) {
                        DialogHelper.showRateDialog(folderCallback.owner);
                    } else {
                        MainAct.promptReview(folderCallback.owner);
                    }
                    folderCallback.owner.rateCount++;
                    folderCallback.owner.prefs.edit().putInt("CountOfRates", folderCallback.owner.rateCount).apply();
                }
            }
        }
    }

    CopyResultCallback(FolderPickCallback folderCallback, String albumPath) {
        this.folderCallback = folderCallback;
        this.albumPath = albumPath;
    }

}
