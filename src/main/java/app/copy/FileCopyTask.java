/*
 * Copies a list of sources, each a file path or a content URI, into a target folder on a
 * background thread while a progress dialog shows per-file percent and an item counter.
 * onPreExecute builds the dialog, copyAll walks the sources and hands each opened stream to
 * copyFile, which writes the output, publishes progress and records the result, and finishCopy
 * turns the tallies into a summary. Counters and the mediaUris, restrictedPaths and copiedPaths
 * lists are filled on the worker thread and read on the UI thread once the run ends. When
 * media-store URIs of originals were collected, the dialog offers a delete action before the
 * listener's onCopyFinished is called; otherwise a single dismissal reports back.
 */
package app.copy;

import app.db.MediaPathDatabase;

import android.app.Dialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import app.media2.DeleteRequestFragment;
import app.media2.MediaUtils;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.precacheAds.AdManager;
import com.precacheAds.DeferredAction;
import com.precacheAds.NativeAdLoadCallback;
import com.precacheAds.NativeAdTemplates;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Random;

import androidx.documentfile.provider.DocumentFile;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import vault.timerlock.MainAct;
import vault.timerlock.MyApplication;
import vault.timerlock.StyleIds;
import vault.timerlock.FileUtils;
import vault.timerlock.GallerShareAct;
import vault.timerlock.DrawableIds;
import vault.timerlock.ViewIds;
import vault.timerlock.ResourceIdsSetTwo;
import vault.timerlock.StringRes;

/**
 * Raw-typed AsyncTask: parameters are Object arrays, progress values are Integer arrays cast in
 * onProgressUpdate, and the result is a CopyResult cast in onPostExecute.
 */
public class FileCopyTask extends AsyncTask {

    private final FragmentActivity activity;
    private final CopyListener listener;
    private final String targetDir;
    private final ArrayList sources;
    private final MediaPathDatabase fileIndex;
    /**
     * Tree URI saved under the "treeUri" preference; while it is null, every pre-29 original
     * outside primary storage is listed as restricted.
     */
    private Uri treeUri;
    /**
     * Set on the UI thread by the cancel button and checked after every buffer write in copyFile.
     */
    private boolean cancelled = false;
    /**
     * Once true, progress drawing, the per-source counter update and the whole finish summary are
     * skipped.
     */
    private boolean activityDestroyed = false;
    /**
     * Last percent drawn; reset to -1 at the start of each file so the bar can go back to 0.
     */
    private int lastProgress = -1;

    View cancelView;
    TextView waitText;
    /**
     * Set in finishCopy so the delayed wait hint does not appear after the run ends.
     */
    boolean finished;
    /**
     * Counts per-source failures, including the file interrupted by cancelling.
     */
    private int failedCount = 0;
    private int copiedCount = 0;
    /**
     * Originals already in the trash folder, plus every collected media URI when the delete
     * request could not be started; compared with totalCount to choose the all or some wording.
     */
    private int trashedCount = 0;
    private int totalCount = 0;
    /**
     * Next value for the counter text; starts at 1 and advances once per source.
     */
    private int progressIndex = 1;

    private ProgressBar progressBar;
    private TextView percentText;
    private TextView countText;

    /**
     * Media-store URIs of copied originals on SDK 29 and up; a non-empty list turns on the delete
     * action in the finish dialog.
     */
    private final ArrayList mediaUris = new ArrayList();
    /**
     * Originals on secondary storage that the saved tree URI cannot resolve on releases below SDK
     * 29; handed to the listener at the end.
     */
    private final ArrayList restrictedPaths = new ArrayList();
    /**
     * Output paths actually written, after any clash rename.
     */
    private final ArrayList copiedPaths = new ArrayList();
    private Dialog progressDialog;

    /**
     * Each entry of sources is cast to String in copyAll, so it must hold a file path or a content
     * URI string.
     */
    public FileCopyTask(FragmentActivity activity, ArrayList sources, String targetDir, CopyListener listener) {
        this.activity = activity;
        this.sources = sources;
        this.targetDir = targetDir;
        this.listener = listener;
        this.fileIndex = MediaPathDatabase.getInstance(activity);
        try {
            // getString gives null when nothing is saved; any exception from parsing is swallowed,
            // leaving treeUri null.
            treeUri = Uri.parse(PreferenceManager.getDefaultSharedPreferences(activity).getString("treeUri", null));
        } catch (Exception ignored) {
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // The task is raw-typed, so callers may pass an Object[] that a Void[] cast rejects; the
        // parameters are not used.
        return copyAll();
    }

    /**
     * Returns CANCELLED or FAIL as soon as a file is cancelled or an outer step throws, skipping
     * the remaining sources; otherwise SUCCESS even when some files failed, since those only raise
     * failedCount.
     */
    protected CopyResult copyAll(Void... params) {
        for (Object sourceObject : sources) {
            String path = (String) sourceObject;
            String outputFileName = null;
            InputStream inputStream = null;
            boolean isContent;
            CopyResult copyResult;
            File outputFile = null;
            try {
                // Any string starting with "content" takes the content-resolver route; everything
                // else is read as a file path.
                isContent = path.startsWith("content");
                copyResult = CopyResult.FAIL;
                if (isContent) {
                    try {
                        // fullPath is the filesystem path behind the URI when one is found; it
                        // supplies the output name and the original to track.
                        String fullPath = GallerShareAct.getRealPathFromUri(activity, Uri.parse(path));
                        inputStream = activity.getContentResolver().openInputStream(Uri.parse(path));
                        // A null stream leaves copyResult at FAIL, which is counted as a failure
                        // further down.
                        if (inputStream != null) {
                            if (fullPath == null) {
                                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(activity.getContentResolver().getType(Uri.parse(path)));
                                try {
                                    // Falls back to the URI's last segment, URL-decoded; for
                                    // example .../IMG%201.png gives IMG 1.png.
                                    outputFileName = new File(URLDecoder.decode(new File(path).getName(), "UTF-8")).getName();
                                } catch (Exception exception) {
                                    outputFileName = null;
                                }
                                // A name without a dot, or a bare dot entry, is rejected; a URI
                                // ending in a numeric id such as .../media/42 yields 42 and so
                                // gets a generated name.
                                if (outputFileName == null || !outputFileName.contains(".")
                                        || outputFileName.equals(".") || outputFileName.equals("..")) {
                                    outputFileName = null;
                                }
                                if (outputFileName == null) {
                                    // The extension comes from the resolver's MIME type,
                                    // defaulting to .jpg when the type maps to none.
                                    outputFileName = "File_" + System.currentTimeMillis() + (extension == null ? ".jpg" : "." + extension);
                                }
                            } else {
                                outputFileName = new File(fullPath).getName();
                            }
                            outputFile = new File(targetDir, outputFileName);
                            // On a clash a random suffix from 0 to 998 is added, e.g. photo.png
                            // becomes photo_417.png; copyFile draws again if that name also
                            // exists.
                            if (outputFile.exists()) {
                                String fileName = FilenameUtils.getBaseName(outputFileName);
                                String extension = FilenameUtils.getExtension(outputFileName);
                                outputFile = new File(targetDir, new StringBuilder(fileName).append("_").append(new Random().nextInt(999)).append(".").append(extension).toString());
                            }
                            // singlePerm is true because the original is tracked below from
                            // fullPath; the source File only gives the folder recorded for it.
                            copyResult = copyFile(new File(fullPath != null ? fullPath : path), outputFile, inputStream, true);
                            // Cancelling ends the whole run; copyFile has already deleted the
                            // partial output and counted it as failed.
                            if (copyResult == CopyResult.CANCELLED) {
                                return copyResult;
                            }
                            if (copyResult != CopyResult.FAIL) {
                                // Only a resolved path that is not itself a content URL is tracked
                                // for the delete offer or the restricted list.
                                if (fullPath != null && !URLUtil.isContentUrl(fullPath)) {
                                    if (!FileUtils.isTrashPath(new File(fullPath))) {
                                        // On SDK 29 and up the original is collected by its
                                        // media-store URI so it can be offered for deletion; below
                                        // that, a secondary-storage file the tree URI cannot
                                        // resolve is listed as restricted.
                                        if (MediaUtils.isAtLeastSdk(29)) {
                                            Uri mediaUri = MediaUtils.findMediaUri(activity, fullPath);
                                            if (mediaUri != null) {
                                                mediaUris.add(mediaUri);
                                            }
                                        } else if (FileUtils.isNotPrimaryStorage(fullPath)) {
                                            DocumentFile documentHandle;
                                            if (treeUri == null || (documentHandle = FileUtils.findDocumentFileForPath(fullPath, treeUri, false)) == null || !documentHandle.exists()) {
                                                restrictedPaths.add(fullPath);
                                            }
                                        }
                                    } else {
                                        // A source already in the trash folder is only counted and
                                        // rescanned, never tracked.
                                        trashedCount++;
                                        FileUtils.scanMediaFile(activity, new File(fullPath));
                                    }
                                }
                            }
                        }
                    } catch (Exception exception) {
                        // An error for one content source marks only that file as failed; the loop
                        // goes on.
                        copyResult = CopyResult.FAIL;
                    }
                }
            } catch (Exception exception2) {
                // An exception outside the inner handler ends the whole run with FAIL.
                return CopyResult.FAIL;
            }
            try {
                // Runs once per source, even for sources that fail, so the counter keeps pace with
                // the loop.
                if (!activityDestroyed && activity != null && !activity.isDestroyed()) {
                    activity.runOnUiThread(() -> updateProgressText());
                }
                // File paths keep their own name in targetDir; unlike the content route, a clash
                // is resolved only inside copyFile.
                if (!isContent) {
                    String fileName = new File(path).getName();
                    String inputContentType = null;
                    File inputPath = new File(path);
                    outputFile = new File(targetDir, fileName);
                    try {
                        // An extensionless name gets one from the MIME type: image to .jpg, video
                        // to .mp4, audio to .mp3, anything else unchanged; e.g. clip with a video
                        // type becomes clip.mp4.
                        if ("".equals(FilenameUtils.getExtension(outputFile.getName()))) {
                            String mimeType = MediaUtils.getMimeType(activity.getContentResolver(), path);
                            if (!mimeType.contains("image")) {
                                if (mimeType.contains("video")) {
                                    inputContentType = ".mp4";
                                } else if (mimeType.contains("audio")) {
                                    inputContentType = ".mp3";
                                }
                            } else {
                                inputContentType = ".jpg";
                            }
                            // Any exception in this lookup, such as a null MIME type, leaves the
                            // plain name.
                            if (inputContentType != null)
                                outputFile = new File(targetDir + "/" + fileName + inputContentType);
                        }
                    } catch (Exception exception) {
                    }
                    InputStream sourceInput = null;
                    try {
                        // The file is read directly first; if that throws, the content resolver is
                        // tried with a file URI, and an exception there ends the run through the
                        // outer catch.
                        sourceInput = new FileInputStream(inputPath);
                    } catch (Exception exception) {
                        if (activity == null || activity.isDestroyed())
                            return CopyResult.FAIL;
                        sourceInput = activity.getContentResolver().openInputStream(Uri.fromFile(inputPath));
                    }
                    // singlePerm false makes copyFile itself record the original for deletion or
                    // as restricted.
                    copyResult = copyFile(inputPath, outputFile, sourceInput, false);
                    if (copyResult == CopyResult.FAIL)
                        failedCount++;
                } else if (copyResult == CopyResult.FAIL) {
                    // Content sources are counted here, so each failed source raises failedCount
                    // once.
                    failedCount++;
                }
                if (copyResult == CopyResult.CANCELLED)
                    return copyResult;
            } catch (Exception exception2) {
                return CopyResult.FAIL;
            }
        }
        return CopyResult.SUCCESS;
    }

    /**
     * Used only when mediaUris is non-empty: swaps the cancel button for an OK button that reports
     * the result, and a delete button that first asks to remove the collected originals.
     */
    private void showResultActions(CopyResult result) {
        progressDialog.findViewById(ViewIds.resultActions).setVisibility(View.VISIBLE);
        cancelView.setVisibility(View.GONE);
        progressDialog.findViewById(ViewIds.okButton).setVisibility(View.VISIBLE);
        progressDialog.findViewById(ViewIds.okButton).setOnClickListener(v -> onResultClicked(result, v));
        progressDialog.findViewById(ViewIds.deleteButton).setOnClickListener(v -> onTrashClicked(result, v));
    }


    /**
     * The isShowing guard, shared with the done and delete handlers, makes later taps no-ops, so
     * onCopyFinished is reported once per dialog.
     */
    private void onResultClicked(CopyResult result, View v) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            listener.onCopyFinished(result, copiedCount, failedCount, restrictedPaths, copiedPaths);
        }
    }

    /**
     * Runs on an io-scheduler thread and emits whether a delete request was started; when it was
     * not, all collected URIs are added to trashedCount.
     */
    private void trashMediaFiles(SingleEmitter emitter) {
        try {
            boolean started = DeleteRequestFragment.requestDelete(activity, mediaUris);
            if (!started) {
                trashedCount = trashedCount + mediaUris.size();
            }
            if (!emitter.isDisposed()) {
                emitter.onSuccess(started);
            }
        } catch (Exception e) {
            if (!emitter.isDisposed()) {
                emitter.onError(e);
            }
        }
    }

    /**
     * Runs on the main thread and reports the finish whether the request started, did not start,
     * or raised an error.
     */
    private void onTrashResult(CopyResult result, Boolean deleteStarted, Throwable error) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            listener.onCopyFinished(result, copiedCount, failedCount, restrictedPaths, copiedPaths);
        }
    }

    /**
     * The delete request is made off the main thread and its outcome is handled on it before the
     * dialog closes.
     */
    private void onTrashClicked(CopyResult copyResult, View v) {
        Single.create(this::trashMediaFiles)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((result, error) -> onTrashResult(copyResult, (Boolean) result, error));
    }


    /**
     * Shows progressIndex out of totalCount, then advances it; the first call repeats the 1/N set
     * in onPreExecute, so with 3 sources the text goes 1/3, 2/3, 3/3.
     */
    private void updateProgressText() {
        countText.setText(new StringBuilder()
                .append(progressIndex)
                .append("/")
                .append(totalCount)
                .toString());
        progressIndex++;
    }

    /**
     * small picks the template with media, otherwise the standard one is inflated; the view is
     * then attached to the host through AdManager.
     */
    private void showNativeAd(boolean small, FrameLayout nativeAdHost, NativeAd nativeAd, DeferredAction onClosed) {
        android.view.View adView = small
                ? NativeAdTemplates.inflateNativeAdWithMedia(activity, nativeAd)
                : NativeAdTemplates.inflateNativeAd(activity, nativeAd, true);

        AdManager.attachView(nativeAdHost, adView);
    }

    /**
     * Tap handler for the done button when no originals were collected; dismisses and reports like
     * the OK button.
     */
    private void onDoneClicked(CopyResult result, View cancel) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            listener.onCopyFinished(result, copiedCount, failedCount, restrictedPaths, copiedPaths);
        }
    }

    /**
     * Only raises the flag, and copyFile stops at its next buffer write; v is the cancel button
     * itself, so its own label changes.
     */
    private void onCancelClicked(View v) {
        cancelled = true;
        TextView titleText = v.findViewById(ViewIds.cancelButton);
        titleText.setText(StringRes.cancelling);
    }

    /**
     * Posted three seconds after start; shows the wait hint only if the copy is still running and
     * the activity is alive.
     */
    private void showWaitHint() {
        if (!activityDestroyed && !finished)
            waitText.setVisibility(View.VISIBLE);
    }

    /**
     * Copies the stream into target and closes both streams. Returns CANCELLED after deleting the
     * partial output, or FAIL on IOException. On success it bumps copiedCount, adds the written file to
     * copiedPaths, records it in fileIndex and notifies the listener. singlePerm skips tracking the original.
     */
    private CopyResult copyFile(File source, File target, InputStream inputStream, boolean singlePerm) {
        File finalTarget = target;
        OutputStream output = null;
        try {
            // A second clash check; the random suffix can also collide, so it is drawn again.
            while (finalTarget.exists()) {
                // The suffix is always built from the first target name, so retries give name_NNN
                // rather than stacked suffixes.
                String fileName = target.getName();
                String fileNameBase = FilenameUtils.getBaseName(fileName);
                String extension = FilenameUtils.getExtension(fileName);
                finalTarget = new File(target.getParent(), fileNameBase + "_" + new Random().nextInt(999) + "." + extension);
            }
            output = new FileOutputStream(finalTarget);

            byte[] buffer = new byte[4096];
            lastProgress = -1;
            long total = 0;
            int progress = 0;
            // available() serves as the size estimate for percentages; below 1 the bar goes
            // indeterminate through -1.
            int available = inputStream.available();
            if (available < 1) {
                publishProgress(new Integer[]{-1});
            } else {
                publishProgress(new Integer[]{0});
            }
            int i;
            while ((i = inputStream.read(buffer)) != -1) {
                total += i;
                if (available > 0) {
                    // Percent is published only when it has moved more than one point, e.g. with
                    // 10000 available bytes and 4096-byte reads it reports 40, 81 and 100.
                    int percent = (int) ((total * 100) / available);
                    if ((percent - progress) > 1) {
                        publishProgress(new Integer[]{percent});
                        progress = percent;
                    }
                }
                output.write(buffer, 0, i);
                // Checked after the write, so the partial file is closed and deleted before
                // leaving the loop.
                if (cancelled) {
                    output.flush();
                    output.close();
                    inputStream.close();
                    finalTarget.delete();
                    break;
                }
            }
            //close streams
            if (cancelled) {
                // The interrupted file counts as failed; both streams were already closed in the
                // loop.
                failedCount++;
                return CopyResult.CANCELLED;
            }
            output.flush();
            output.close();
            inputStream.close();


            // Tracking is skipped while FileUtils.scanning is set and for content sources, which
            // copyAll tracks itself.
            if (!FileUtils.scanning && !singlePerm) {
                if (!FileUtils.isTrashPath(source)) {
                    if (MediaUtils.isAtLeastSdk(29)) {
                        Uri mediaUri = MediaUtils.findMediaUri(activity, source.getPath());
                        if (mediaUri != null)
                            mediaUris.add(mediaUri);
                    } else {
                        // Below SDK 29 a secondary-storage original counts as restricted when
                        // there is no tree URI or it does not resolve to an existing document.
                        if (FileUtils.isNotPrimaryStorage(source.getPath())) {
                            if (treeUri != null) {
                                DocumentFile documentHandle = FileUtils.findDocumentFileForPath(source.getPath(), treeUri, false);
                                if (documentHandle == null || !documentHandle.exists()) {
                                    restrictedPaths.add(source.getPath());
                                }
                            } else {
                                restrictedPaths.add(source.getPath());
                            }
                        }
                    }
                } else {
                    // A source already in the trash folder is counted and rescanned instead of
                    // tracked.
                    trashedCount++;
                    FileUtils.scanMediaFile(activity, source);
                }
            }
        } catch (IOException e) {
            // Only IOException is turned into FAIL here; other exceptions propagate to copyAll's
            // handlers.
            IOUtils.closeQuietly(output);
            IOUtils.closeQuietly(inputStream);
            return CopyResult.FAIL;
        }

        // Reached only after a complete, uncancelled copy; all of this runs on the worker thread.
        copiedCount++;
        // The file written, after any rename on a name clash.
        copiedPaths.add(finalTarget.getPath());
        //Save to database; a content URI has no folder to record
        fileIndex.insertPath(finalTarget.getName(), URLUtil.isContentUrl(source.getPath()) ? null : source.getParent());
        // onFileCopied is called on the worker thread, once per written file.
        if (listener != null) listener.onFileCopied(finalTarget.getPath());
        return CopyResult.SUCCESS;
    }

    @Override
    protected void onPostExecute(Object result) {
        // result is the CopyResult that copyAll returned through doInBackground.
        finishCopy((CopyResult) result);
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) listener.onCopyStarted();
        // failsafeTheme is true when ads are off or the plus purchase exists; then a
        // default-styled dialog is used and its root wraps its content, as loadBannerAd hides the
        // ad container under the same condition.
        boolean failsafeTheme = !(MyApplication.adsEnabled && !FileUtils.isPlusPurchased());
        progressDialog = !failsafeTheme ? new Dialog(activity, StyleIds.dialogThemeCustom) : new Dialog(activity);
        android.view.View v = activity.getLayoutInflater().inflate(ResourceIdsSetTwo.small_copy_dialog, null);
        // Shown before its content view is set, and made non-cancelable so back presses cannot
        // close it during the copy.
        progressDialog.show();
        progressDialog.setContentView(v.getRootView());
        progressDialog.setCancelable(false);
        if (failsafeTheme) {
            android.view.View root = progressDialog.findViewById(ViewIds.dialogRoot);
            if (root != null) {
                ViewGroup.LayoutParams lp = root.getLayoutParams();
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }
        // Must follow setContentView, since it looks up the ad container inside the dialog.
        loadBannerAd();
        cancelView = progressDialog.findViewById(ViewIds.cancelButton);
        // Keeps the screen awake while this button is shown in the dialog.
        cancelView.setKeepScreenOn(true);
        cancelView.setOnClickListener((View view) -> onCancelClicked(view));
        progressBar = (ProgressBar) progressDialog.findViewById(ViewIds.progressBar);
        waitText = (TextView) progressDialog.findViewById(ViewIds.waitText);
        percentText = (TextView) progressDialog.findViewById(ViewIds.percentText);
        countText = (TextView) progressDialog.findViewById(ViewIds.countText);
        // Fixed from the source list size; it drives the counter and the finish summary.
        totalCount = sources.size();
        countText.setText("1/" + totalCount);
        // Handler() binds to the UI thread's looper here, so showWaitHint runs there after 3000
        // ms.
        new Handler().postDelayed(() -> showWaitHint(), 3000);
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Object[] progress) {
        // Casts the raw progress array published by copyFile.
        updateProgress((Integer[]) progress);
    }

    /**
     * Hides the ad container when ads are off or the plus purchase exists; otherwise the remote
     * flag smallOneOperationDialog chooses a minimum height of 130 dp or 295 dp and the template
     * used once the ad arrives.
     */
    void loadBannerAd() {
        FrameLayout nativeAdHost = progressDialog.findViewById(ViewIds.adContainer);
        if (nativeAdHost == null) return;
        if (!(MyApplication.adsEnabled && !FileUtils.isPlusPurchased())) {
            nativeAdHost.setVisibility(View.GONE);
            return;
        }
        nativeAdHost.setVisibility(View.VISIBLE);

        boolean small = FirebaseRemoteConfig.getInstance().getBoolean("smallOneOperationDialog");
        nativeAdHost.setMinimumHeight(FileUtils.dpToPx(
                activity, small ? 130 : 295));
        NativeAdLoadCallback callback = (nativeAd, onClosed) ->
                showNativeAd(small, nativeAdHost, nativeAd, onClosed);

        AdManager.requestNativeAd(activity, callback);
    }

    /**
     * Runs on the UI thread after copyAll. FAIL is shown like SUCCESS; CANCELLED either offers the
     * delete action or closes at once.
     */
    protected void finishCopy(CopyResult result) {
        super.onPostExecute(result);
        finished = true;
        try {
            // Once the activity was seen destroyed, the listener gets no callback at all.
            if (activityDestroyed) return;
            // Passes every written path before any summary or dismissal.
            listener.onFilesCopied(copiedPaths);
            waitText.setVisibility(View.GONE);
            if (result != CopyResult.CANCELLED) {
                progressDialog.setCancelable(true);
                TextView titleText = progressDialog.findViewById(ViewIds.cancelButton);
                titleText.setText(StringRes.copyDone);
                progressDialog.findViewById(ViewIds.progressLayout).setVisibility(View.GONE);
                TextView messageText = (TextView) progressDialog.findViewById(ViewIds.messageText);
                messageText.setText(StringRes.copyFinished);
                String copyFinishedText;
                String itemWord;

                itemWord = activity.getString(StringRes.itemWord);

                // With nothing copied the text is failedCount followed by the item word and the
                // skipped word.
                if (copiedCount == 0) {
                    copyFinishedText = failedCount + " " + itemWord + " " + activity.getString(StringRes.skippedText);
                } else {
                    String wordAll = activity.getResources().getString(StringRes.wordAll);
                    // The all word is used only when every source was counted as trashed; e.g. 3
                    // sources with trashedCount 3 give 3, the item word and the all word, while
                    // trashedCount 1 gives the some word.
                    String all = totalCount != trashedCount ? activity.getResources().getString(StringRes.wordSome) : wordAll;
                    if (totalCount > 1) {
                        copyFinishedText = totalCount + " " + itemWord + " " + all;
                    } else {
                        // A single source adds a second line with the skipped count when any file
                        // failed.
                        copyFinishedText = "1" + " " + itemWord + " " + all + (failedCount > 0 ? "\n" + failedCount + " " + itemWord + " " + activity.getResources().getString(StringRes.skippedText) : "");
                    }
                }
                messageText.setText(copyFinishedText);
                ImageView imageView = progressDialog.findViewById(ViewIds.statusIcon);
                android.graphics.drawable.Drawable drawable;
                // Icon for a mixed result, all copied, or only failures; with both counts at zero
                // the icon keeps its layout default.
                if (copiedCount > 0 && failedCount > 0) {
                    drawable = ResourcesCompat.getDrawable(activity.getResources(), DrawableIds.partial_counter, activity.getTheme());
                    imageView.setImageDrawable(drawable);
                } else if (copiedCount > 0) {
                    drawable = ResourcesCompat.getDrawable(activity.getResources(), DrawableIds.completed_color, activity.getTheme());
                    imageView.setImageDrawable(drawable);
                } else if (failedCount > 0) {
                    drawable = ResourcesCompat.getDrawable(activity.getResources(), DrawableIds.oops_color, activity.getTheme());
                    imageView.setImageDrawable(drawable);
                }
                // Collected originals keep the dialog open for the OK or delete choice; a SUCCESS
                // run then always shows the completed icon.
                if (mediaUris.size() > 0) {
                    if (result == CopyResult.SUCCESS) {
                        drawable = ResourcesCompat.getDrawable(activity.getResources(), DrawableIds.completed_color, activity.getTheme());
                        imageView.setImageDrawable(drawable);
                    }
                    showResultActions(result);
                } else
                    cancelView.setOnClickListener((View cancel) -> onDoneClicked(result, cancel));
                imageView.setVisibility(View.VISIBLE);
                // Refreshes MainAct's empty views only when its static instance is set.
                MainAct main = MainAct.instance;
                if (main != null) {
                    main.updateEmptyViews();
                }

            } else {
                TextView messageText = (TextView) progressDialog.findViewById(ViewIds.messageText);
                // After a cancel with collected originals, the dialog stays up with the copied
                // count (or the skipped word) and the result actions, and reporting waits for a
                // tap.
                if (mediaUris.size() > 0) {
                    messageText.setText(activity.getString(StringRes.copyFailed) + " " + activity.getString(StringRes.retryHint));
                    progressDialog.findViewById(ViewIds.progressLayout).setVisibility(View.GONE);
                    ImageView imageView = progressDialog.findViewById(ViewIds.statusIcon);
                    imageView.setVisibility(View.VISIBLE);
                    android.graphics.drawable.Drawable drawable = ResourcesCompat.getDrawable(activity.getResources(), DrawableIds.partial_counter, activity.getTheme());
                    imageView.setImageDrawable(drawable);
                    String wordSome = activity.getResources().getString(StringRes.wordSome);
                    String itemWord = activity.getString(StringRes.itemWord);
                    messageText.setText(copiedCount > 0 ? copiedCount + " " + itemWord + " " + wordSome : activity.getString(StringRes.skippedText));
                    showResultActions(result);
                    return;
                }
                // Without collected originals a cancel closes the dialog and reports straight
                // away.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                listener.onCopyFinished(result, copiedCount, failedCount, restrictedPaths, copiedPaths);
            }
        } catch (Exception e) {
            // Any error while building the summary is recorded to Crashlytics and not rethrown.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    protected void updateProgress(Integer... values) {
        // The only place activityDestroyed is updated, so it changes only on a progress tick.
        activityDestroyed = activity.isDestroyed();
        final int progress = values[0];
        // -1 means the stream gave no size estimate.
        if (progress == -1) {
            progressBar.setIndeterminate(true);
        } else {
            progressBar.setIndeterminate(false);
            // Only increases are drawn; since lastProgress is reset per file, each new file
            // restarts from 0.
            final int percent = progress - lastProgress;
            if (percent > 0 && !activityDestroyed) {
                try {
                    progressBar.setProgress(progress);
                    percentText.setText(progress + "%"); // UPDATE TEXT VIEW.
                    lastProgress = progress;
                } catch (Exception ignored) {
                }
            }
        }
        super.onProgressUpdate(values);
    }
}
