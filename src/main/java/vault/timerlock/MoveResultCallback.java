/*
 * Relays a copy into an existing album, chosen in the folder picker, back to MainAct. The activity
 * stays busy during the copy, the album's tile is refreshed once files land, and the finish
 * produces a result toast. Afterwards, an external source has its originals moved through
 * TreeMoveTask or triggers a card access request, while other sources advance the rating counter.
 */
package vault.timerlock;

import android.net.Uri;
import android.widget.Toast;

import app.copy.CopyListener;
import app.copy.CopyResult;
import app.model.NamedItem;
import sdcard.TreeMoveTask;
import app.ui.DialogHelper;

import java.io.File;
import java.util.ArrayList;

class MoveResultCallback implements CopyListener {
    private final FolderPickCallback folderCallback;
    final String albumPath;

    @Override
    public void onCopyStarted() {
        MainAct.setBusy(folderCallback.owner, true);
    }

    /**
     * Callback from TreeMoveTask. It toasts total minus removed with the itemsNotMoved text when
     * they differ; for example, 7 and 7 show nothing.
     */
    private void showCopyCountToast(boolean finished, int total, int removed) {
        if (total != removed) {
            Toast.makeText(folderCallback.owner.getApplicationContext(), (total - removed) + " " + folderCallback.owner.getResources().getString(StringIds.itemsNotMoved), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFileCopied(String sourceCopy) {
    }

    @Override
    public void onFilesCopied(ArrayList movedSources) {
        // Finds the album by folder name, resets its index to -1 and redraws that row, then
        // resorts the whole list, which also replaces the adapter's list.
        File movedFolder = new File(albumPath);
        String folderName = movedFolder.getName();
        int i = 0;
        for (NamedItem albumItem : folderCallback.owner.albums) {
            if (albumItem.value.equals(folderName)) {
                albumItem.setIndex(-1);
                folderCallback.owner.albumAdapter.notifyItemChanged(i);
                break;
            }
            i++;
        }
        folderCallback.owner.updateEmptyViews();
        folderCallback.owner.resortAlbums();
    }

    @Override
    public void onCopyFinished(CopyResult result, int copyCount, int failCount, ArrayList movedSources, ArrayList failMessages) {
        MainAct.setBusy(folderCallback.owner, false);

        // The cancelled and failed words come from string resources, and this toast is long.
        if (result == CopyResult.CANCELLED || result == CopyResult.FAIL) {
            String errorMessage = folderCallback.owner.getString(result == CopyResult.CANCELLED ? StringIds.cancelled : StringIds.failed);
            Toast.makeText(folderCallback.owner, folderCallback.owner.getString(StringIds.importResult) + " " + errorMessage, Toast.LENGTH_LONG).show();
        } else {
            if (copyCount > 0) {
                Toast.makeText(folderCallback.owner.getApplicationContext(), StringIds.importDone, Toast.LENGTH_SHORT).show();
            }
        }

        // Every branch for an external source returns, so the rating step below runs only for
        // internal copies. A null or empty moved list ends here with nothing more done.
        if (folderCallback.externalSource) {
            if (movedSources == null || movedSources.isEmpty()) {
                return;
            }

            String treeUri = folderCallback.owner.prefs.getString("treeUri", null);
            // Without a saved tree covering the first moved path, the list is parked on the
            // activity and access is requested with copyExternal false. That leads to request 42,
            // whose result starts the TreeMoveTask.
            if (treeUri == null || !FileUtils.existsAt((String) movedSources.get(0), Uri.parse(treeUri))) {
                MainAct.setMovedAlbums(folderCallback.owner, movedSources);
                MainAct.requestTreeAccess(folderCallback.owner, false);
                return;
            }

            new TreeMoveTask(folderCallback.owner, movedSources, Uri.parse(treeUri), this::showCopyCountToast);

            return;
        }

        // Counts 9, 12 and 15 show the rate dialog; any other count calls promptReview, which may
        // open the one-time account dialog. The count is raised and saved under CountOfRates
        // either way.
        if (copyCount > 0) {
            int rateCount = folderCallback.owner.rateCount;
            if (rateCount == 9 || rateCount == 12 || rateCount == 15) {
                DialogHelper.showRateDialog(folderCallback.owner);
            } else {
                MainAct.promptReview(folderCallback.owner);
            }
            folderCallback.owner.rateCount++;
            folderCallback.owner.prefs.edit().putInt("CountOfRates", folderCallback.owner.rateCount).apply();
        }
    }

    MoveResultCallback(FolderPickCallback folderCallback, String albumPath) {
        this.folderCallback = folderCallback;
        this.albumPath = albumPath;
    }

}
