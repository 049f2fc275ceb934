/*
 * Copies media shared from other apps into the app's private gallery folders. onCreate reads the
 * share action and MIME type, calls ensurePicturesFolder or ensureVideosFolder to set mediaDir,
 * then passes the intent to a single or multiple handler. Each handler turns every shared Uri into
 * a path through resolveUriToPath and getRealPathFromUri, then starts a FileCopyTask on the thread
 * pool that copies the collected paths into mediaDir. When copying ends, the main screen is asked
 * to reload if it is open and this screen closes. A failure before copying closes the screen with
 * a failure toast instead.
 */
package vault.timerlock;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import app.copy.CopyListener;
import app.copy.CopyResult;
import app.copy.FileCopyTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class GallerShareAct extends BasePermissionActivity {

    /**
     * Destination folder for the current import. It is null until ensurePicturesFolder or
     * ensureVideosFolder runs, so one of them must be called before importImages or importVideos
     * reads it.
     */
    String mediaDir;

    /**
     * Media document ids have the form "type:id", which getRealPathFromUri splits to pick the
     * MediaStore table and row.
     */
    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * onCreate calls this when the single-image handler throws; the three error methods below do
     * the same thing for the other share cases.
     */
    private void showSingleImageError() {
        finish();
        Toast.makeText(GallerShareAct.this, StringRes.importFailed, Toast.LENGTH_LONG).show();
    }

    private void showSingleVideoError() {
        finish();
        Toast.makeText(GallerShareAct.this, StringRes.importFailed, Toast.LENGTH_LONG).show();
    }

    private void showMultipleImageError() {
        finish();
        Toast.makeText(GallerShareAct.this, StringRes.importFailed, Toast.LENGTH_LONG).show();
    }

    private void showMultipleVideoError() {
        finish();
        Toast.makeText(GallerShareAct.this, StringRes.importFailed, Toast.LENGTH_LONG).show();
    }

    /**
     * Points mediaDir at GalleryPictures under the internal files directory and creates any
     * missing parent folders. The result of mkdirs is not checked.
     */
    private void ensurePicturesFolder() {
        mediaDir = GallerShareAct.this.getFilesDir() + "/lockerVault/GalleryPictures";
        File sdCard = new File(mediaDir);
        if (!sdCard.exists()) {
            sdCard.mkdirs();
        }
    }

    /**
     * Video counterpart of ensurePicturesFolder, using GalleryVideos as the folder.
     */
    private void ensureVideosFolder() {
        mediaDir = GallerShareAct.this.getFilesDir() + "/lockerVault/GalleryVideos";
        File sdCard = new File(mediaDir);
        if (!sdCard.exists()) {
            sdCard.mkdirs();
        }
    }

    /**
     * Returns the DATA column of the first row that matches the selection. It returns null when
     * the query yields no cursor or no rows, and the cursor is closed in every case. If the column
     * is missing, getColumnIndexOrThrow throws, and the catch in getRealPathFromUri handles it.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = MediaStore.Files.FileColumns.DATA;
        final String[] projection = {column};

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(columnIndex);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Unlike getDataColumn, this query has no selection, and it falls back to uri.getPath() when
     * there is no cursor or the stored path is null or empty. Any exception from reading the
     * cursor reaches the catch in getRealPathFromUri.
     */
    private static String getDataPath(Context context, Uri uri) {
        String filePath;
        String[] projection = {MediaStore.Files.FileColumns.DATA};

        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            filePath = uri.getPath();
        } else {
            try {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndexOrThrow(projection[0]);
                filePath = cursor.getString(columnIndex);
            } finally {
                cursor.close();
            }
        }

        // If path is still null or empty, try getting path directly
        if (filePath == null || filePath.isEmpty()) {
            filePath = uri.getPath();
        }

        return filePath;
    }

    /**
     * Uris that resolve to null (paths inside app data) are dropped. If every Uri is dropped, no
     * copy starts and the screen closes with the failure toast.
     */
    private void handleMultipleVideos(Intent data) {
        // For ACTION_SEND_MULTIPLE, EXTRA_STREAM holds a list of Uris. It is null when the sender
        // attached none, which leads to the failure branch at the bottom.
        ArrayList<Uri> uris = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (uris != null) {
            ArrayList<String> videoPaths = new ArrayList<>();
            for (Uri uri : uris) {
                // resolveUriToPath returns null only for paths inside app data. An unresolved Uri
                // still comes back as its own string and is passed on to the copy.
                String videoPath = resolveUriToPath(uri);
                if (videoPath != null) {
                    videoPaths.add(videoPath);
                }
            }
            if (!videoPaths.isEmpty()) {
                importVideos(videoPaths);
            } else {
                finish();
                Toast.makeText(GallerShareAct.this, StringRes.importFailed, Toast.LENGTH_LONG).show();
            }
        } else {
            finish();
            Toast.makeText(GallerShareAct.this, StringRes.importFailed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * If EXTRA_STREAM is missing or resolves to a path inside app data, the screen closes with the
     * failure toast.
     */
    private void handleSingleVideo(Intent data) {
        Uri videoUri = data.getParcelableExtra(Intent.EXTRA_STREAM);
        String videoPath = videoUri != null ? resolveUriToPath(videoUri) : null;
        if (videoPath != null) {
            ArrayList<String> videoArray = new ArrayList<>();
            videoArray.add(videoPath);
            importVideos(videoArray);
        } else {
            Toast.makeText(getApplicationContext(), StringRes.importFailed, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Runs the copy on AsyncTask's thread pool, so onCreate returns at once. The activity stays
     * open showing its layout until onCopyFinished calls finish. The result and counts passed to
     * the listener are not used here.
     */
    private void importImages(ArrayList<String> arrayList) {
        new FileCopyTask(this, arrayList, mediaDir, new CopyListener() {
            @Override
            public void onCopyStarted() {
            }

            @Override
            public void onFileCopied(String filePath) {
            }

            @Override
            public void onCopyFinished(CopyResult result, int copiedCount, int failedCount, ArrayList restrictedPaths, ArrayList copiedPaths) {
                // Refresh the main screen if it is open
                try {
                    // MainAct.instance is a static reference and may be null. The reload is only
                    // scheduled when its adapter exists, and any exception is swallowed so that
                    // finish below always runs.
                    MainAct activity = MainAct.instance;
                    if (activity != null && activity.albumAdapter != null) {
                        activity.scheduleReload();
                    }
                } catch (Exception e) {
                }

                finish();
            }
        }).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same flow as importImages. mediaDir points at GalleryVideos here because onCreate called
     * ensureVideosFolder first.
     */
    private void importVideos(ArrayList<String> arrayList) {
        new FileCopyTask(this, arrayList, mediaDir, new CopyListener() {
            @Override
            public void onCopyStarted() {
            }

            @Override
            public void onFileCopied(String filePath) {
            }

            @Override
            public void onCopyFinished(CopyResult result, int copiedCount, int failedCount, ArrayList restrictedPaths, ArrayList copiedPaths) {
                // Refresh the main screen if it is open
                try {
                    MainAct mainAct = MainAct.instance;
                    if (mainAct != null && mainAct.albumAdapter != null) {
                        mainAct.scheduleReload();
                    }
                } catch (Exception e) {
                }

                finish();
            }
        }).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * Maps a Uri to an absolute file path. Document Uris are handled by their authority: external
     * storage, downloads or media. Plain content Uris are queried for DATA, and file Uris return
     * their own path. Anything else, including a non-primary storage id with no matching file,
     * falls through to getDataPath. Any exception ends in the catch, which never returns null.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        try {
            if (DocumentsContract.isDocumentUri(context, contentUri)) {
                if (isExternalStorageDocument(contentUri)) {

                    final String docId = DocumentsContract.getDocumentId(contentUri);
                    // Example: the id "primary:DCIM/a.jpg" splits into "primary" and "DCIM/a.jpg",
                    // giving the external storage root followed by "/DCIM/a.jpg". An id without a
                    // colon makes split[1] throw, and the catch handles it.
                    final String[] split = docId.split(":");
                    final String type = split[0];

                    if ("primary".equalsIgnoreCase(type)) {
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    } else {

                        // For a volume other than primary, each storage root is tried in turn. If
                        // the file exists under none of them, control falls out of this block to
                        // getDataPath.
                        ArrayList<String> roots = FileUtils.getStorageRoots(context);
                        for (String root : roots) {
                            File file = new File(root, split[1]);
                            if (file.exists()) {
                                return file.getPath();
                            }
                        }
                    }
                } else if (isDownloadsDocument(contentUri)) {
                    Uri documentUri;
                    try {
                        String id = DocumentsContract.getDocumentId(contentUri);
                        // An id such as "raw:/storage/emulated/0/Download/x.pdf" already holds the
                        // path, so only the prefix is removed.
                        if (!TextUtils.isEmpty(id) && id.startsWith("raw:")) {
                            return id.replaceFirst("raw:", "");
                        }

                        documentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
                    } catch (NumberFormatException e) {

                        documentUri = contentUri;
                    }
                    return getDataColumn(context, documentUri, null, null);
                } else if (isMediaDocument(contentUri)) {
                    final String docId = DocumentsContract.getDocumentId(contentUri);
                    final String[] split = docId.split(":");
                    final String type = split[0];

                    // mediaUri stays null for any type other than image, video or audio.
                    Uri mediaUri = null;
                    if ("image".equals(type)) {
                        mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }

                    final String selection = "_id=?";
                    // Example: the id "image:42" queries the images table with _id=? and the
                    // argument "42".
                    final String[] selectionArgs = new String[]{split[1]};

                    return getDataColumn(context, mediaUri, selection, selectionArgs);
                }
            }

            else if ("content".equalsIgnoreCase(contentUri.getScheme())) {
                return getDataColumn(context, contentUri, null, null);
            } else if ("file".equalsIgnoreCase(contentUri.getScheme())) {
                return contentUri.getPath();
            }

            // In other cases try to obtain the path with ContentResolver
            return getDataPath(context, contentUri);
        } catch (Exception e) {
            String uriString=contentUri.toString();
            if (uriString.contains("/external_files/")) {
                int index = uriString.indexOf("/external_files/");
                String relativePath = uriString.substring(index + "/external_files/".length());
                return Environment.getExternalStorageDirectory() + "/" + relativePath;
            } else {
                return contentUri.toString();
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. Adding the separator
     * keeps a sibling such as "<base>X" from counting as inside. An IOException is treated as
     * inside, so the item is dropped.
     */
    private boolean isInsideAppData(String path) {
        try {
            String target = new File(path).getCanonicalPath();
            String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Returns null only when the resolved path lies inside the app's data directory, and returns
     * the real path when that file exists. In every other case it returns uri.toString(): other
     * schemes, a null or blank result, or a path that is not on disk.
     */
    public String resolveUriToPath(Uri uri) {
        if ("content".equals(uri.getScheme()) || "file".equals(uri.getScheme())) {

            String realPath = getRealPathFromUri(getApplicationContext(), uri);
            // trim makes a path made only of whitespace count as unresolved.
            if (realPath != null && !TextUtils.isEmpty(realPath.trim())) {
                if (isInsideAppData(realPath)) {
                    return null;
                }
                if (new File(realPath).exists()) {
                    return realPath;
                }
            }
        }

        // If all conversion fails, return the original URI as string as fallback
        return uri.toString();
    }

    /**
     * Image counterpart of handleSingleVideo; a missing stream or a path inside app data ends with
     * the failure toast.
     */
    void handleSingleImage(Intent intent) {
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        String imagePath = imageUri != null ? resolveUriToPath(imageUri) : null;
        if (imagePath != null) {
            ArrayList<String> imageArray = new ArrayList<>();
            imageArray.add(imagePath);
            importImages(imageArray);
        } else {
            finish();
            Toast.makeText(getApplicationContext(), StringRes.importFailed, Toast.LENGTH_LONG).show();
        }
    }

    void handleMultipleImages(Intent intent) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
            ArrayList<String> imagePaths = new ArrayList<>();
            for (Uri uri : imageUris) {
                String imagePath = resolveUriToPath(uri);
                if (imagePath != null) {
                    imagePaths.add(imagePath);
                }
            }
            if (!imagePaths.isEmpty()) {
                importImages(imagePaths);
            } else {
                finish();
                Toast.makeText(GallerShareAct.this, StringRes.importFailed, Toast.LENGTH_LONG).show();
            }
        } else {
            finish();
            Toast.makeText(GallerShareAct.this, StringRes.importFailed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityGallerShare);
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // The MIME prefix picks both the destination folder and the handler. The folder must be
        // set first because the import methods read mediaDir.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                ensurePicturesFolder();
                try {
                    handleSingleImage(intent);
                } catch (Exception e) {
                    // onCreate already runs on the UI thread, so runOnUiThread runs the error
                    // method at once.
                    runOnUiThread(this::showSingleImageError);
                }
            } else if (type.startsWith("video/")) {
                ensureVideosFolder();
                try {
                    handleSingleVideo(intent);
                } catch (Exception e) {
                    runOnUiThread(this::showSingleVideoError);
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                ensurePicturesFolder();
                try {
                    handleMultipleImages(intent);
                } catch (Exception e) {
                    runOnUiThread(this::showMultipleImageError);
                }
            } else if (type.startsWith("video/")) {
                ensureVideosFolder();
                try {
                    handleMultipleVideos(intent);
                } catch (Exception e) {
                    runOnUiThread(this::showMultipleVideoError);
                }
            } else if (type.equals("*/*")) {
                Toast.makeText(GallerShareAct.this, StringRes.unsupportedShareType, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
}
