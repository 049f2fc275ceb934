/*
 * Moves a list of files and folders into the locker directory on a background thread, while a
 * progress dialog shows a file count and a percentage and may show a native ad. onPreExecute
 * builds the dialog and derives totalCount from the first source path; doInBackground hands each
 * path to moveAllPaths, which recurses through moveDirectory and moves each file with moveFile.
 * moveFile tries a rename first and otherwise copies the bytes, publishing percentages that
 * updateProgress draws on the UI thread. The cancel button only sets the shared cancelled flag,
 * which the copy loop polls, and finishMove reports the counts to the listener and either
 * dismisses the dialog or turns it into a summary.
 */
package app.copy;

import app.db.MediaPathDatabase;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.media2.MediaUtils;

import com.google.android.material.button.MaterialButton;
import com.precacheAds.AdManager;
import com.precacheAds.DeferredAction;
import com.precacheAds.NativeAdLoadCallback;
import com.precacheAds.NativeAdViews;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Random;

import org.apache.commons.io.FilenameUtils;

import vault.timerlock.DrawableIds;
import vault.timerlock.FileUtils;
import vault.timerlock.LayoutIds;
import vault.timerlock.MoviePlayerAct;
import vault.timerlock.MyApplication;
import vault.timerlock.PicPlayerAct;
import vault.timerlock.StringRes;
import vault.timerlock.StyleIds;
import vault.timerlock.ViewIds;

public class MoveFilesTask extends AsyncTask {

    private final FragmentActivity activity;
    private final ArrayList sourcePaths;
    /**
     * When true, the fallback copy writes through a document URI resolved under the tree URI saved
     * in preferences, not through a plain FileOutputStream.
     */
    private final boolean useDocumentTree;
    private final CopyListener listener;
    private final String rootPath;
    private final String subPath;
    /**
     * When true, the subPath folder is recreated under the target root; when false, only what lies
     * below rootPath/subPath is kept.
     */
    private final boolean moveSubPath;
    /**
     * When true, every file lands directly under FileUtils.rootPath by name, dropping any relative
     * folders.
     */
    private final boolean flatMove;
    private final MediaPathDatabase fileCache;
    String treeUri;
    private ProgressDialog progressDialog;
    /**
     * Set on the UI thread by the cancel button and read by the copy loop in moveFile, which is
     * the only place it is checked.
     */
    private boolean cancelled = false;
    /**
     * Highest percent drawn for the current file; moveFile resets it to -1 before each copy so the
     * next file's 0% is drawn.
     */
    private int lastPercent = -1;
    private int failCount = 0;
    private int successCount = 0;
    private int totalCount = 0;
    /**
     * Counts every file attempted, including failed and cancelled ones, and drives the "n/total"
     * text.
     */
    private int processedCount = 0;

    /**
     * Top-level source paths whose move failed, handed to the listener in finishMove.
     */
    private final ArrayList failedPaths = new ArrayList();
    private boolean adShown = false;
    MaterialButton cancelButton;
    boolean finished;
    TextView statusText;
    TextView summaryText;
    private ProgressBar progressBar;
    private TextView countText;
    private TextView percentText;

    /**
     * Refreshed on each progress update and read before UI work, so nothing touches views after
     * the activity is gone.
     */
    private boolean activityDestroyed = false;

    public MoveFilesTask(FragmentActivity activity, ArrayList sourcePaths, boolean useDocumentTree, CopyListener listener, String rootPath, String subPath, boolean moveSubPath, boolean flatMove) {
        this.activity = activity;
        this.sourcePaths = sourcePaths;
        this.useDocumentTree = useDocumentTree;
        this.listener = listener;
        this.rootPath = rootPath;
        this.subPath = subPath;
        this.moveSubPath = moveSubPath;
        this.flatMove = flatMove;
        fileCache = MediaPathDatabase.getInstance(activity);
        if (useDocumentTree) {
            // Read only for document-tree moves; it stays null if the preference was never saved.
            treeUri = PreferenceManager.getDefaultSharedPreferences(activity).getString("treeUri", null);
        }
    }

    /**
     * Posted from the worker before a folder is walked, so the count reads "1/total" before the
     * first file finishes.
     */
    private void showInitialCount() {
        countText.setText("1/" + totalCount);
    }

    /**
     * The small flag picks the compact layout, matching the 130 dp height chosen in setupAd.
     */
    private void showNativeAd(boolean small, FrameLayout frameLayout, com.google.android.gms.ads.nativead.NativeAd nativeAd, DeferredAction deferredAction) {
        View adView;
        if (small) {
            adView = NativeAdViews.inflateSmallAdView(activity, nativeAd);
        } else {
            adView = NativeAdViews.inflateLargeAdView(activity, nativeAd, true);
        }
        AdManager.attachView(frameLayout, adView);
    }

    private void onCloseClicked(View view) {
        Dialog dialog = progressDialog;
        if (dialog != null && dialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Cancellation takes effect only inside the stream copy of moveFile; files moved by rename
     * keep going until a copy notices the flag.
     */
    private void onCancelClicked(View view) {
        cancelled = true;
        cancelButton.setText(StringRes.cancelling);
    }

    /**
     * Posted 3 seconds after onPreExecute; skipped if the move has already finished or the
     * activity is gone.
     */
    private void showStatusText() {
        if (!activityDestroyed && !finished) {
            statusText.setVisibility(View.VISIBLE);
        }
    }

    private void updateCount() {
        countText.setText(processedCount + "/" + totalCount);
    }

    /**
     * Derives the target by swapping the source base for FileUtils.rootPath. For example, with
     * rootPath "/sdcard/Pics" and subPath "a", "/sdcard/Pics/a/x.jpg" becomes FileUtils.rootPath +
     * "/a/x.jpg" when moveSubPath is set, or FileUtils.rootPath + "/x.jpg" when it is not.
     */
    private CopyResult moveFile(File file) {
        String sourcePath = file.getAbsolutePath();
        // Incremented before any outcome is known, so the shown count includes files that later
        // fail.
        processedCount++;
        String targetPath;
        if (!flatMove) {
            String sourceBase;
            String targetBase;
            if (moveSubPath) {
                if (!subPath.equals("")) {
                    sourceBase = rootPath + "/" + subPath;
                    targetBase = FileUtils.rootPath + "/" + subPath;
                } else {
                    sourceBase = rootPath;
                    targetBase = FileUtils.rootPath;
                }
            } else {
                if (!subPath.equals("")) {
                    sourceBase = rootPath + "/" + subPath;
                } else {
                    sourceBase = rootPath;
                }
                targetBase = FileUtils.rootPath;
            }

            // String.replace swaps every occurrence of the base, not only the leading one.
            targetPath = sourcePath.replace(sourceBase, targetBase);
        } else {
            // Replacing rootPath with FileUtils.rootPath inside rootPath itself evaluates to
            // FileUtils.rootPath, so the file name is appended straight to the target root.
            targetPath = rootPath.replace(rootPath, FileUtils.rootPath) + "/" + file.getName();
        }
        // Falls back to the locker directory when a null value was concatenated into the path, or
        // when the replacement changed nothing because the source was not under the base.
        if (targetPath.contains("null") || targetPath.equals(sourcePath)) {
            targetPath = MediaUtils.getLockerDirectory() + "/" + file.getName();
        }
        activity.runOnUiThread(() -> updateCount());
        File targetFile = new File(targetPath);
        if (!targetFile.getParentFile().exists()) {
            targetFile.getParentFile().mkdirs();
        }
        // Adds a random suffix from 0 to 998 to avoid overwriting an existing file, e.g. "a.jpg"
        // becomes "a_417.jpg", and again while the suffixed name is taken too.
        while (targetFile.exists()) { //renaming if file exists in locker
            String name = targetFile.getName();
            String baseName = FilenameUtils.getBaseName(name);
            String extension = FilenameUtils.getExtension(name);
            name = baseName + "_" + new Random().nextInt(999);
            targetFile = new File(targetFile.getParent(), name + "." + extension);
        }
        // A rename succeeds only within one filesystem; otherwise the bytes are copied and the
        // source is deleted afterwards.
        if (!file.renameTo(targetFile)) {
            try {
                OutputStream outputStream;
                if (useDocumentTree) {
                    Uri uri = Uri.parse(treeUri);
                    outputStream = activity.getContentResolver().openOutputStream(FileUtils.findDocumentFileForPath(targetFile.getPath(), uri, true).getUri());
                } else {
                    try {
                        outputStream = new FileOutputStream(targetFile);
                    } catch (FileNotFoundException e) {
                        // This second name has no underscore, e.g. "a.jpg" becomes "a417.jpg", and
                        // it is not checked for an existing file.
                        String newName = targetFile.getName();
                        String baseName = FilenameUtils.getBaseName(newName);
                        String extension = FilenameUtils.getExtension(newName);
                        newName = baseName + new Random().nextInt(999);
                        targetFile = new File(targetFile.getParentFile(), newName + "." + extension);
                        outputStream = new FileOutputStream(targetFile);
                    }
                }
                InputStream fileInputStream = new FileInputStream(file);
                byte[] buffer = new byte[4096];
                long bytesRead = 0;
                int lastPublished = 0;
                lastPercent = -1;
                // For a FileInputStream this reports the remaining bytes and serves as the file
                // size; a zero size publishes -1, which switches the bar to indeterminate.
                int available = fileInputStream.available();
                if (available < 1) {
                    publishProgress(new Integer[]{-1});
                } else {
                    publishProgress(new Integer[]{0});
                }
                while (true) {
                    int read = fileInputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    bytesRead += read;
                    if (available > 0) {
                        // Example: for 1,000,000 bytes, reaching 20,480 bytes gives 2%; since 2 -
                        // 0 > 1 it is published, and the next publish waits until 4%.
                        int percent = (int) ((bytesRead * 100) / available);
                        if (percent - lastPublished > 1) {
                            publishProgress(new Integer[]{percent});
                            lastPublished = percent;
                        }
                    }
                    outputStream.write(buffer, 0, read);
                    // Checked after each 4096-byte write; the partial target is deleted and the
                    // source is left in place.
                    if (cancelled) {
                        try {
                            outputStream.flush();
                            outputStream.close();
                            fileInputStream.close();
                            targetFile.delete();
                            break;
                        } catch (Exception ignored) {
                        }
                    }
                }
                // A cancelled file counts as a failure, and CANCELLED stops the callers at once.
                if (cancelled) {
                    failCount++;
                    return CopyResult.CANCELLED;
                }
                outputStream.flush();
                outputStream.close();
                fileInputStream.close();
            } catch (Exception ignored) {
                failCount++;
                return CopyResult.FAIL;
            }
        }
        // Runs after a rename or a completed copy; forceDelete is a second attempt, and its error
        // is ignored, so success is still reported.
        if (!file.delete()) {
            try {
                org.apache.commons.io.FileUtils.forceDelete(file);
            } catch (IOException ignored) {
            }
        }

        // The cache entry is removed by the bare file name, not by the full path.
        fileCache.deletePath(file.getName());
        FileUtils.rescanMediaFile(activity, targetFile);
        successCount++;
        if (listener != null) {
            listener.onFileCopied(targetFile.getPath());
        }
        return CopyResult.SUCCESS;
    }

    /**
     * Walks the folder depth-first; a failed file does not stop the walk and is not passed up, so
     * the result is SUCCESS unless a copy was cancelled.
     */
    private CopyResult moveDirectory(File file) {
        for (File child : file.listFiles()) {
            if (child.isDirectory()) {
                if (moveDirectory(child) == CopyResult.CANCELLED) {
                    return CopyResult.CANCELLED;
                }
            } else {
                CopyResult copyResult = moveFile(child);
                if (copyResult == CopyResult.CANCELLED) {
                    return CopyResult.CANCELLED;
                }
            }
        }
        return CopyResult.SUCCESS;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return moveAllPaths();
    }

    /**
     * Processes the top-level paths in order; CANCELLED ends the run at once, while other results
     * move on to the next path.
     */
    protected CopyResult moveAllPaths(Void... params) {
        for (String path : (ArrayList<String>) sourcePaths) {
            File file = new File(path);
            if (file.isDirectory()) {

                // totalCount comes from onPreExecute; zero means the first path was an empty
                // folder, which is removed here, and FAIL then ends the whole run.
                if (this.totalCount <= 0) {
                    if (file.listFiles().length <= 0) {
                        file.delete();
                    }
                    return CopyResult.FAIL;
                }
                if (!activityDestroyed) {
                    activity.runOnUiThread(() -> showInitialCount());
                }
                CopyResult moveDirectory = moveDirectory(file);
                if (moveDirectory == CopyResult.CANCELLED) {
                    return CopyResult.CANCELLED;
                }
                // Because moveDirectory returns only SUCCESS or CANCELLED, a folder never reaches
                // failedPaths; File.delete removes it only once it is empty, so a folder still
                // holding failed files stays.
                if (moveDirectory != CopyResult.FAIL) {
                    file.delete();
                    continue;
                }
            } else {
                CopyResult moveFile = moveFile(file);
                if (moveFile != CopyResult.FAIL) {
                    if (moveFile == CopyResult.CANCELLED) {
                        return CopyResult.CANCELLED;
                    }
                    continue;
                }
            }
            // Reached only by a single file whose move returned FAIL.
            failedPaths.add(path);
        }
        return CopyResult.SUCCESS;
    }

    /**
     * The container height follows the remote config flag "smallOneOperationDialog": 130 dp for
     * the small ad layout, 295 dp for the large one. The same flag is passed to showNativeAd.
     */
    void setupAd() {
        FrameLayout frameLayout = progressDialog.findViewById(ViewIds.adContainer);
        if (frameLayout == null) {
            return;
        }
        if (MyApplication.adsEnabled && !FileUtils.isPlusPurchased()) {
            frameLayout.setVisibility(View.VISIBLE);
        } else {
            frameLayout.setVisibility(View.GONE);
        }
        if (!MyApplication.adsEnabled || FileUtils.isPlusPurchased()) {
            frameLayout.setVisibility(View.GONE);
        }
        boolean isEnabled = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getBoolean("smallOneOperationDialog");
        frameLayout.setMinimumHeight(FileUtils.dpToPx(activity, isEnabled ? 130 : 295));
        NativeAdLoadCallback callback = (nativeAd, deferredAction) -> showNativeAd(isEnabled, frameLayout, nativeAd, deferredAction);
        AdManager.requestNativeAd(activity, callback);
    }

    /**
     * Runs on the UI thread. A destroyed activity returns before the listener is called, and any
     * exception while updating the dialog is swallowed.
     */
    protected void finishMove(CopyResult copyResult) {
        super.onPostExecute(copyResult);
        finished = true;
        try {
            if (activityDestroyed) {
                return;
            }
            statusText.setVisibility(View.GONE);
            listener.onCopyFinished(copyResult, successCount, failCount, null, failedPaths);
            // After a cancel, or inside the two player activities, the dialog is simply closed;
            // otherwise it stays open as a result screen.
            if (copyResult == CopyResult.CANCELLED || activity instanceof MoviePlayerAct || activity instanceof PicPlayerAct) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } else {
                // Re-enables dismissal that onPreExecute turned off, and turns the cancel button
                // into a close button.
                progressDialog.setCancelable(true);
                cancelButton.setText(StringRes.done);
                progressDialog.findViewById(ViewIds.progressLayout).setVisibility(View.GONE);
                // Example: 0 successes and 2 failures give "2 files failed". 3 successes give "3
                // files succeeded", one gives "One file succeeded"; either is followed by a
                // failure line if any failed.
                summaryText.setText(successCount == 0
                        ? failCount + " " + "file" + (failCount > 1 ? "s" : "") + " " + activity.getString(StringRes.failed)
                        : (successCount > 1 ? successCount +
                        " files " + activity.getString(StringRes.succeeded) : "One file " +
                        activity.getString(StringRes.succeeded)) + (failCount > 0 ?
                        "\n" + failCount + " " + "file" + (failCount > 1 ? "s" : "") +
                                " " + activity.getString(StringRes.failed) : ""));
                ImageView imageView = progressDialog.findViewById(ViewIds.resultIcon);
                // The error icon replaces the default image only when at least one file failed.
                if (failCount > 0) {
                    imageView.setImageResource(DrawableIds.errorIcon);
                }
                imageView.setVisibility(View.VISIBLE);
                cancelButton.setOnClickListener(view -> onCloseClicked(view));
            }
            FileUtils.loaded = false;
        } catch (Exception e) {
            return;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        finishMove((CopyResult) result);
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onCopyStarted();
        }
        int dialogType;
        if (MyApplication.adsEnabled && !FileUtils.isPlusPurchased()) {
            dialogType = 0;
        } else {
            dialogType = 1;
        }
        // Dialog type 0, with its own theme, is used only while ads are enabled and Plus is not
        // purchased.
        progressDialog = dialogType == 0 ? new ProgressDialog(activity, StyleIds.progressDialogTheme) : new ProgressDialog(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        int resId = LayoutIds.operationDialog;
        View dialogView = inflater.inflate(resId, null);
        if (sourcePaths.size() > 0) {
            // For a folder this counts only its direct entries, subfolders included but not nested
            // files; e.g. a first folder with 5 entries shows "n/5". Otherwise the count is the
            // number of paths.
            totalCount = (new File((String) sourcePaths.get(0)).isDirectory()) ? new File((String) sourcePaths.get(0)).list().length : sourcePaths.size();
        }
        progressDialog.show();
        progressDialog.setContentView(dialogView.getRootView());
        // Back presses cannot close the dialog while the move runs; finishMove allows it again.
        progressDialog.setCancelable(false);
        // Only the ad-free dialog has its content height changed.
        if (dialogType != 0) {
            View content = progressDialog.findViewById(ViewIds.dialogContent);
            if (content != null) {
                // The content shrinks when there is no ad.
                content.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }
        setupAd();
        cancelButton = progressDialog.findViewById(ViewIds.cancelButton);
        // Keeps the screen awake while the button, and so the dialog, is showing.
        cancelButton.setKeepScreenOn(true);
        cancelButton.setOnClickListener(view -> onCancelClicked(view));
        progressBar = progressDialog.findViewById(ViewIds.progressBar);
        statusText = progressDialog.findViewById(ViewIds.statusText);
        countText = progressDialog.findViewById(ViewIds.countText);
        percentText = progressDialog.findViewById(ViewIds.percentText);
        summaryText = progressDialog.findViewById(ViewIds.summaryText);
        summaryText.setText(StringRes.operationInProgress);
        // onPreExecute runs on the main thread, so this Handler posts the delayed status text back
        // to it.
        new Handler().postDelayed(() -> showStatusText(), 3000L);
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((Integer[]) values);
    }

    /**
     * Runs on the UI thread. -1 turns the bar indeterminate; any other value is drawn only if it
     * is above lastPercent and the activity is still alive.
     */
    protected void updateProgress(Integer... values) {
        activityDestroyed = activity.isDestroyed();
        int percent = values[0];
        if (percent == -1) {
            progressBar.setIndeterminate(true);
        } else if (percent - lastPercent > 0 && !activityDestroyed) {
            progressBar.setProgress(percent);
            percentText.setText(percent + "%");
            lastPercent = percent;
        }
        super.onProgressUpdate(values);
    }
}
