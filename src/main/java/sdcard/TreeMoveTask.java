package sdcard;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;

import vault.timerlock.FileUtils;

/**
 * Removes originals on the SD card that were copied into the vault, through the tree grant
 * treeUri. It starts itself; onDone gets the number of paths and the number removed.
 */
public class TreeMoveTask extends AsyncTask<Void, Void, Integer> {

    public interface Callback {
        void onDone(boolean finished, int total, int removed);
    }

    private final Activity owner;
    private final ArrayList paths;
    private final Uri treeUri;
    private final Callback callback;

    public TreeMoveTask(Activity owner, ArrayList paths, Uri treeUri, Callback callback) {
        this.owner = owner;
        this.paths = paths;
        this.treeUri = treeUri;
        this.callback = callback;
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        int removed = 0;
        for (Object path : paths) {
            DocumentFile document = FileUtils.findDocumentFileForPath((String) path, treeUri, false);
            if (document != null && document.delete()) {
                removed++;
                FileUtils.scanMediaFile(owner, new File((String) path));
            }
        }
        return removed;
    }

    @Override
    protected void onPostExecute(Integer removed) {
        if (callback != null) callback.onDone(true, paths.size(), removed);
    }
}
