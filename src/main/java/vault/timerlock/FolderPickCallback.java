/*
 * Receives the folder picker's choice and starts a FileCopyTask on the thread pool that copies the
 * held source paths into that album. A newly created folder reports through CopyResultCallback and
 * an existing album through MoveResultCallback. Both callbacks read owner, sourcePaths and
 * externalSource from this object.
 */
package vault.timerlock;

import android.os.AsyncTask;

import app.copy.FileCopyTask;
import app.ui.DialogHelper;

import java.util.ArrayList;

class FolderPickCallback implements DialogHelper.FolderPickListener {
    final MainAct owner;
    final ArrayList sourcePaths;
    final boolean externalSource;

    @Override
    public void onFolderCreated(String folderPath) {
        CopyResultCallback callback = new CopyResultCallback(this, folderPath);
        new FileCopyTask(owner, sourcePaths, folderPath, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onItemSelected(String albumPath) {
        MoveResultCallback callback = new MoveResultCallback(this, albumPath);
        new FileCopyTask(owner, sourcePaths, albumPath, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    FolderPickCallback(MainAct owner, ArrayList sourcePaths, boolean externalSource) {
        this.owner = owner;
        this.sourcePaths = sourcePaths;
        this.externalSource = externalSource;
    }

}
