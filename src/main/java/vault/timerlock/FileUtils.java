/*
 * Static helpers for the file and vault screens. They classify a path by its extension against
 * string-array resources, format sizes, dates and durations, find storage volume roots, and reach
 * files on removable storage through Storage Access Framework tree URIs. findDocumentFileForPath
 * and existsAt depend on getPrimaryStorageRoot, which picks the first storage root outside the
 * primary external storage path, so they resolve only paths on such a volume. The public static
 * fields are mutable and visible to every class. prefs and cachedStoragePath are each filled once
 * per class load. Several helpers catch exceptions and return a neutral value ("", 0, false or
 * null) instead of throwing.
 */
package vault.timerlock;

import app.db.AlbumDatabase;
import app.model.NamedItem;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import app.copy.FileType;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.documentfile.provider.DocumentFile;

import sorting.FileNameComparator;

public class FileUtils {

    /**
     * Created once, when FileUtils is first loaded, from the application instance; isPlusPurchased
     * reads it.
     */
    private static final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
    /**
     * Used by getStorageRoots to split a path into its folder names.
     */
    public static Pattern slashPattern = Pattern.compile("/");
    public static ArrayList recentFiles;
    public static int totalCount;
    public static int pendingCount;
    public static String rootPath;
    public static String currentFolder;
    public static boolean cancelled;
    public static boolean loaded;
    public static boolean scanning;
    public static boolean sortAscending = true;
    public static String selectedPath;
    /**
     * Vault folder of the open albums screen: filesDir/lockerVault, or filesDir/FVault in a decoy
     * session.
     */
    public static String currentVaultPath;
    public static boolean directSdAccess;
    public static boolean externalCardAvailable;
    public static boolean primaryOptionSelected;
    /**
     * Filled lazily by getPrimaryStoragePath and then kept while the class stays loaded, so a
     * later change of the external storage directory is not seen.
     */
    private static String cachedStoragePath;

    /**
     * Derives each volume's root from the app-specific external files dir Android reports for it.
     * The part before "/Android/data" is kept and canonicalised, so
     * "/storage/emulated/0/Android/data/<pkg>/files/external" yields "/storage/emulated/0". Null
     * entries, which the platform returns for volumes that are not available, are skipped, and a
     * dir without that segment is only logged.
     */
    static String[] getExternalStorageRoots(Context context) {
        List<String> paths = new ArrayList<>();
        for (File file : context.getExternalFilesDirs("external")) {
            if (file == null) continue;
            int index = file.getAbsolutePath().lastIndexOf("/Android/data");
            if (index < 0) {
                Log.w("", "Unexpected external file dir: " + file.getAbsolutePath());
            } else {
                String path = file.getAbsolutePath().substring(0, index);
                try {
                    // If canonicalisation fails, the uncanonicalised prefix is kept as it is.
                    path = new File(path).getCanonicalPath();
                } catch (IOException e) {
                }
                paths.add(path);
            }
        }
        // With no usable dir at all, a fixed SD card path is returned, so callers never get an
        // empty array.
        if (paths.isEmpty()) {
            paths.add("/storage/sdcard1");
        }
        return paths.toArray(new String[0]);
    }

    /**
     * Maps a file type to its type drawable; UNKNOWN and any other unlisted value fall back to
     * icTypeOther.
     */
    public static int getFileTypeNameRes(FileType fileType) {
        if (fileType == FileType.PHOTO) {
            return DrawableIds.icTypePhoto;
        } else if (fileType == FileType.VIDEO) {
            return DrawableIds.icTypeVideo;
        } else if (fileType == FileType.AUDIO) {
            return DrawableIds.icTypeAudio;
        } else if (fileType == FileType.TEXT) {
            return DrawableIds.icTypeText;
        } else if (fileType == FileType.DOC) {
            return DrawableIds.icTypeDoc;
        } else if (fileType == FileType.CONTACTS) {
            return DrawableIds.icTypeContacts;
        } else if (fileType == FileType.APP) {
            return DrawableIds.icTypeApp;
        } else if (fileType == FileType.PDF) {
            return DrawableIds.icTypePdf;
        } else if (fileType == FileType.EXCEL) {
            return DrawableIds.icTypeExcel;
        } else {
            return DrawableIds.icTypeOther;
        }
    }

    /**
     * Same mapping onto the file-icon drawables; unlisted types, UNKNOWN included, get
     * icTypeOther.
     */
    public static int getFileTypeIconRes(FileType fileType) {
        if (fileType == FileType.PHOTO) {
            return DrawableIds.fileIconPhoto;
        } else if (fileType == FileType.VIDEO) {
            return DrawableIds.fileIconVideo;
        } else if (fileType == FileType.AUDIO) {
            return DrawableIds.fileIconAudio;
        } else if (fileType == FileType.TEXT) {
            return DrawableIds.fileIconText;
        } else if (fileType == FileType.DOC) {
            return DrawableIds.fileIconDoc;
        } else if (fileType == FileType.CONTACTS) {
            return DrawableIds.fileIconContacts;
        } else if (fileType == FileType.APP) {
            return DrawableIds.fileIconApp;
        } else if (fileType == FileType.PDF) {
            return DrawableIds.fileIconPdf;
        } else if (fileType == FileType.EXCEL) {
            return DrawableIds.fileIconExcel;
        } else {
            return DrawableIds.icTypeOther;
        }
    }


    /**
     * Asks the media scanner to index one path with no MIME type and no completion callback; the
     * scan runs asynchronously and any exception from starting it is ignored.
     */
    public static void scanMediaFile(Context context, File file) {
        try {
            MediaScannerConnection.scanFile(context,
                    new String[]{file.getPath()},
                    null,
                    null
            );
        } catch (Exception e) {
        }
    }

    /**
     * Issues the same single-path scan request as scanMediaFile, with the same ignored exceptions.
     */
    public static void rescanMediaFile(Context context, File file) {
        try {
            MediaScannerConnection.scanFile(context,
                    new String[]{file.getPath()},
                    null,
                    null
            );
        } catch (Exception e) {
        }
    }

    /**
     * Takes a string resource id and shows it for the long toast duration.
     */
    public static void showToast(Context context, int id) {
        Toast.makeText(context, id, Toast.LENGTH_LONG).show();
    }

    public static void showToastText(Context context, String text) {
        // Concatenating with "" turns a null text into the word null instead of passing null to
        // makeText.
        Toast.makeText(context, "" + text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The extension is the text after the last dot, lowercased, so "/a/Song.MP3" checks "mp3"; a
     * path with no dot has lastIndexOf -1 and the whole lowercased path is compared.
     */
    public static boolean isAudioFile(Context context, String path) {
        String ext = path.substring(path.lastIndexOf(".") + 1,
                path.length()).toLowerCase();
        List<String> types = Arrays.asList(context.getResources()
                .getStringArray(ArrayIds.fileExtAudio));
        return types.contains(ext);
    }

    public static boolean isVideoFile(Context context, String path) {
        String ext = path.substring(path.lastIndexOf(".") + 1,
                path.length()).toLowerCase();
        List<String> types = Arrays.asList(context.getResources()
                .getStringArray(ArrayIds.fileExtVideos));
        return types.contains(ext);
    }

    /**
     * Tests the extension against each category in a fixed order and returns the first match, so
     * an extension listed in more than one resource array gets the earlier category. "txt" becomes
     * TEXT before the document list is consulted, "pdf" is checked before the app list, and
     * "xls"/"xlsx" only after all arrays; anything else is UNKNOWN.
     */
    public static FileType getFileType(Context context, String path) {
        String ext = path.substring(path.lastIndexOf(".") + 1).
                toLowerCase();
        List<String> types = Arrays.asList(context.getResources()
                .getStringArray(ArrayIds.fileExtImages));
        if (types.contains(ext)) {
            return FileType.PHOTO;
        }

        types = Arrays.asList(context.getResources().getStringArray
                (ArrayIds.fileExtVideos));
        if (types.contains(ext)) {
            return FileType.VIDEO;
        }

        types = Arrays.asList(context.getResources()
                .getStringArray(ArrayIds.fileExtAudio));
        if (types.contains(ext)) {
            return FileType.AUDIO;
        }
        if (ext.equals("txt")) {
            return FileType.TEXT;
        }

        types = Arrays.asList(context.getResources().getStringArray
                (ArrayIds.fileExtDocuments));
        if (types.contains(ext)) {
            return FileType.DOC;
        }

        types = Arrays.asList(context.getResources().getStringArray
                (ArrayIds.fileExtContacts));
        if (types.contains(ext)) {
            return FileType.CONTACTS;
        }

        if (ext.equals("pdf")) {
            return FileType.PDF;
        }

        types = Arrays.asList(context.getResources().getStringArray
                (ArrayIds.fileExtApps));
        if (types.contains(ext)) {
            return FileType.APP;
        }
        if (ext.equals("xlsx") || ext.equals("xls")) {
            return FileType.EXCEL;
        }

        return FileType.UNKNOWN;
    }

    /**
     * Picks the unit from the base-1024 magnitude, digitGroups = floor(log10(bytes) /
     * log10(1024)), then prints at most one decimal: 1536 gives 1 and "1.5 kB", 5,242,880 gives 2
     * and "5 MB". Zero and negative sizes return "0 B" before the logarithm, which is undefined
     * there.
     */
    private static String formatFileSize(long bytes) {
        if (bytes <= 0) return "0 B";
        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        final int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(bytes /
                Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * A missing file has length 0 and so reads "0 B"; the empty string comes only from an
     * exception, such as a null file.
     */
    public static String getFileSizeText(File file) {
        try {
            return formatFileSize(file.length());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Path form of getFileSizeText; a null path makes the File constructor throw and gives "".
     */
    public static String getFileSizeTextFromPath(String path) {
        try {
            return formatFileSize(new File(path).length());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Same extension rule as isAudioFile, checked against the image extension array.
     */
    public static boolean isImageFile(Context context, String path) {
        String ext = path.substring(path.lastIndexOf(".") + 1,
                path.length()).toLowerCase();
        List<String> types = Arrays.asList(context.getResources()
                .getStringArray(ArrayIds.fileExtImages));
        return types.contains(ext);
    }

    /**
     * True when the file already sits in a trash: a MediaStore ".trashed-" item or a file under a
     * ".Trash" folder.
     */
    public static boolean isTrashPath(File file) {
        // This prefix test is case-sensitive, unlike the folder test below.
        if (file.getName().startsWith(".trashed-")) return true;
        // Walks every ancestor up to the filesystem root, so "/sdcard/.Trash/a/b.jpg" matches
        // through its grandparent.
        for (File parent = file.getParentFile(); parent != null; parent = parent.getParentFile()) {
            // Locale.ROOT keeps the lowercasing independent of the device language; any folder
            // name that merely starts with ".trash" also matches.
            if (parent.getName().toLowerCase(java.util.Locale.ROOT).startsWith(".trash")) return true;
        }
        return false;
    }

    /**
     * Plain string-prefix test against the cached primary storage path; an exception, such as from
     * a null path, yields false.
     */
    public static boolean isNotPrimaryStorage(String path) {
        try {
            return !path.startsWith(getPrimaryStoragePath());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True for a tree URI from the external storage provider that points at a whole volume other
     * than primary storage, i.e. a tree document id ending in ":" and not containing "primary".
     */
    public static boolean isSdCardTreeUri(Uri uri) {
        return isExternalStorageUri(uri) && isRootTreeUri(uri)
                && !isPrimaryStorageUri(uri);
    }

    public static boolean isExternalStorageUri(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isPrimaryStorageUri(Uri uri) {
        // The "primary" test is a substring match on the tree document id, so both "primary:" and
        // "primary:DCIM" pass.
        return isExternalStorageUri(uri) &&
                DocumentsContract.getTreeDocumentId(uri).contains("primary");
    }

    private static boolean isRootTreeUri(Uri uri) {
        // A volume root's document id ends right after the colon: "primary:" passes,
        // "primary:DCIM" does not.
        return DocumentsContract.getTreeDocumentId(uri).endsWith(":");
    }

    private static String getPrimaryStoragePath() {
        if (cachedStoragePath == null) {
            cachedStoragePath = Environment.getExternalStorageDirectory().getPath();
        }
        return cachedStoragePath;
    }

    public static String formatDate(long timestamp, String pattern) {
        // Formats a millisecond epoch timestamp with Android's DateFormat pattern letters.
        return DateFormat.format(pattern, timestamp).toString();
    }

    public static int dpToPx(Context ctx, int dp) {
        // The converted value is truncated toward zero: 10 dp at density 2.75 gives 27.5 and
        // returns 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, ctx.getResources().getDisplayMetrics());
    }

    public int scaleByPercent(int value, int percent) {
        return (int) ((value / 100d) * (percent / 1000)) * 1000;
    }

    public int percentComplete(long position, long duration) {
        // Both values are cut to whole seconds before dividing and the percentage is truncated:
        // position 30,500 ms of 61,000 ms gives 30 / 61 and returns 49.
        return (int) ((((int) (position / 1000)) / (double)
                ((int) (duration / 1000))) * 100);
    }

    /**
     * Both bounds are inclusive and max comes first: (5, 2) calls nextInt(4) and adds 2, giving 2
     * to 5. If max is below min, nextInt gets a non-positive bound and throws
     * IllegalArgumentException.
     */
    public static int randomInRange(int max, int min) {
        Random random = new Random();
        return random.nextInt(max - min + 1) + min;
    }

    public static boolean isAndroid13OrLater() {
        // TIRAMISU is API level 33.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * Returns a raw list of root path strings; callers cast each element to String, as
     * getPrimaryStorageRoot does.
     */
    public static ArrayList getStorageRoots(Context context) {
        ArrayList paths = new ArrayList();
        String primaryPath = System.getenv("EXTERNAL_STORAGE");
        String secondaryStorages = System.getenv("SECONDARY_STORAGE");
        String emulatedPath = System.getenv("EMULATED_STORAGE_TARGET");
        String path;
        if (TextUtils.isEmpty(emulatedPath)) {
            if (!TextUtils.isEmpty(primaryPath)) {
                path = primaryPath;
            } else {
                File sdcard = new File("/storage/sdcard0");

                if (sdcard.exists()) {
                    path = "/storage/sdcard0";
                } else {
                    path = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
            }
            paths.add(path);
        } else {
            String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            String[] folders = slashPattern.split(storagePath);
            String lastFolder = folders[folders.length - 1];
            try {
                Integer.valueOf(lastFolder);
            } catch (NumberFormatException e) {
                lastFolder = "";
            }
            if (!TextUtils.isEmpty(lastFolder)) {
                path = emulatedPath + File.separator + lastFolder;
                paths.add(path);
            } else {
                paths.add(emulatedPath);
            }
        }
        if (!TextUtils.isEmpty(secondaryStorages)) {
            String[] secondaryPaths = secondaryStorages.split(File.pathSeparator);
            Collections.addAll(paths, secondaryPaths);
        }
        paths.clear();
        // The returned list is built from getExternalStorageRoots alone, keeping each root once
        // and only when it is a readable directory.
        for (String root : getExternalStorageRoots(context)) {
            File file = new File(root);
            if (!paths.contains(root) && isReadableDirectory(file)) {
                paths.add(root);
            }
        }
        return paths;
    }

    private static boolean isReadableDirectory(File file) {
        return file.canRead() && file.isDirectory();
    }

    public static boolean isValidEmail(String email) {
        String mailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
                + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(mailPattern);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    public static boolean isTimeoutElapsed(long mStartTime, long mCurrentTime) {
        final int TIMEOUT_MILLI = 1000 * 20;
        // Strictly greater: a gap of exactly 20,000 ms is not yet a timeout.
        return (mCurrentTime - mStartTime) > TIMEOUT_MILLI;
    }

    public static boolean existsAt(String path, Uri treeUri) {
        // existCheck false only builds the document URI, so nothing is created; exists() then asks
        // the provider.
        DocumentFile df = findDocumentFileForPath(path, treeUri, false);
        return df != null && df.exists();
    }

    protected static boolean isActivityDestroyed(Activity activity) {
        return activity.isDestroyed();
    }

    /**
     * Walks a tree URI down the folders of an absolute path and returns the final document; each
     * missing name, the last one included, is created as a directory.
     */
    public static DocumentFile resolveDocumentFile(Context context, File file, Uri treeUri) {
        DocumentFile document = DocumentFile.fromTreeUri(context, treeUri);
        String[] parts = file.getAbsolutePath().split("/");
        List<String> names = new ArrayList<>(Arrays.asList(parts));
        if (!names.isEmpty() && names.size() > 1) {
            // drop the leading empty part and the storage volume root
            names.remove(0);
            // For "/storage/SD/DCIM/Vault" the parts are "", "storage", "SD", "DCIM" and "Vault";
            // the three removals leave DCIM and Vault to walk.
            names.remove(0);
            names.remove(0);
            for (String name : names) {
                // findFile matches a child by display name; when it is absent, a directory of that
                // name is created and the walk continues inside it.
                DocumentFile child = document.findFile(name);
                if (child == null) {
                    document = document.createDirectory(name);
                    continue;
                }
                document = child;
            }
        }
        return document;
    }

    /**
     * Maps an absolute path under the root from getPrimaryStorageRoot onto a document inside the
     * given tree. With existCheck false it only builds the document for the path; with true it
     * creates any missing parent folders and a new file for the last name. Any exception,
     * including from a null root, returns null.
     */
    public static DocumentFile findDocumentFileForPath(String path,
                                                         Uri treeUri, boolean existCheck) {
        if (treeUri == null) return null;
        try {
            MyApplication myApplication = MyApplication.getInstance();
            String rootPath = getPrimaryStorageRoot(myApplication);
            // Strips the root and the slash after it: root "/storage/SD" and path
            // "/storage/SD/DCIM/a.jpg" give "DCIM/a.jpg".
            String relativePath = path.substring(rootPath.length() + 1);
            DocumentFile rootDf = DocumentFile.fromTreeUri(myApplication, treeUri);
            // The document id is the tree root's id with the relative path appended, e.g. "SD:"
            // plus "DCIM/a.jpg" gives "SD:DCIM/a.jpg", which relies on the root id ending in a
            // colon.
            Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri,
                    DocumentsContract.getDocumentId(rootDf.getUri())
                            + relativePath);
            DocumentFile df = DocumentFile.fromSingleUri(myApplication, docUri);

            if (existCheck) {
                String[] folders = relativePath.split("/");
                DocumentFile currentDf = null;
                // Each folder except the last is found or created in turn, starting at the tree
                // root.
                for (int i = 0; i < folders.length - 1; i++) {
                    if (currentDf == null) {
                        currentDf = rootDf;
                    }
                    DocumentFile child = currentDf.findFile(folders[i]);
                    if (child != null) {
                        currentDf = child;
                    } else {
                        currentDf = currentDf.createDirectory(folders[i]);
                    }
                }
                // For a one-name relative path the loop never runs, so the tree root itself
                // becomes the parent.
                if (currentDf == null && relativePath.equals(new File(path).getName())) {
                    currentDf = rootDf;
                }
                // Creates the last name as a new file, with a null MIME type, in the resolved
                // folder.
                return currentDf.createFile(null, folders[folders.length - 1]);
            }
            return df;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the "hasPlusPurchased" flag from default preferences; false when it was never written.
     */
    public static boolean isPlusPurchased() {
        return prefs.getBoolean("hasPlusPurchased", false);
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, pads only the seconds and omits hours
     * when zero: 3,725,000 ms gives "1:2:05", 65,000 ms gives "1:05".
     */
    public String formatDuration(long duration) {
        int hours = (int) (duration / (60 * 60 * 1000));
        duration = duration % (60 * 60 * 1000);
        // The cast binds to duration before the division; after the modulo it is below 3,600,000,
        // so it fits an int.
        int minutes = (int) duration / (60 * 1000);
        duration = duration % (60 * 1000);
        int seconds = (int) (duration / 1000);

        String mmss = "";
        if (hours > 0) {
            mmss += hours + ":";
        }

        mmss += minutes + ":";
        if (seconds < 10) {
            mmss += "0" + seconds;
        } else {
            mmss += seconds;
        }
        return mmss;
    }

    /**
     * Counts the entries of the folder named by namedItem.key and chooses its cover. A stored
     * cover path longer than five characters whose file still exists wins and leaves the item
     * untouched; if that file is gone, the album record is deleted and a new cover is picked. The
     * entries are sorted with FileNameComparator and the first (isTimeSort true) or last entry
     * becomes the item's note, with the count as its index.
     */
    public static int prepareFolderPreview(Context context, boolean isTimeSort, NamedItem namedItem) {
        String path = namedItem.key;
        try {
            File directory = new File(path);
            final File[] fileList = directory.listFiles();

            // An unreadable or empty folder returns 0 without changing the item.
            if (fileList == null || fileList.length == 0) {
                return 0;
            }

            int count = fileList.length;
            String note = AlbumDatabase.getInstance(context).getCoverPath(directory.getName());

            if (note.length() > 5) {
                boolean exists = new File(note).exists();
                if (exists) {
                    return count;
                } else {
                    AlbumDatabase.getInstance(context).deleteAlbum(directory.getName());
                }
            }

            Arrays.sort(fileList, FileNameComparator.INSTANCE);

            File firstFile;
            if (!isTimeSort) {
                firstFile = fileList[count - 1];
            } else {
                firstFile = fileList[0];
            }
            path = firstFile.getAbsolutePath();
            namedItem.setNote(path);
            namedItem.setIndex(count);
            return count;
        } catch (Exception e) {
            namedItem.setNote("");
            namedItem.setIndex(0);
            return 0;
        }
    }

    /**
     * Returns the first storage root that does not start with the primary external storage path,
     * or null when there is none; findDocumentFileForPath strips this root from its input.
     */
    public static String getPrimaryStorageRoot(Context context) {
        ArrayList roots = getStorageRoots(context);
        for (Object o : roots) {
            String root = (String) o;
            if (isNotPrimaryStorage(root)) {
                return root;
            }
        }
        return null;
    }


}
