package app.media2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public abstract class MediaUtils {


    /**
     * Public and mutable. It names the folder only on API 29 and up; the older branch in
     * getLockerDirectory spells out "/Locker" itself.
     */
    public static String appFolderName = "Locker";

    public static Object requireNonNull(Object obj) {
        if (obj == null) throw new NullPointerException();
        return obj;
    }

    /**
     * On API 29 and up the folder sits under the public Downloads directory and is created when
     * missing. Below that, the path under the external storage root is returned without creating
     * anything.
     */
    public static String getLockerDirectory() {
        if (isAtLeastSdk(29)) {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File folder = new File(dir, appFolderName);
            if (!folder.exists()) folder.mkdirs();
            return folder.getPath();
        } else {
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Locker";
        }
    }

    /**
     * Returns a Uri such as the chosen table's Uri plus "/42" for the row whose DATA equals
     * filePath, or null when neither volume has it or any step throws.
     */
    public static Uri findMediaUri(Context context, String filePath) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            String mimeType = getMimeType(contentResolver, filePath);

            String[] projection = new String[]{MediaStore.Images.Media._ID};
            String selection = MediaStore.Images.Media.DATA + "=? ";
            String[] selectionArgs = new String[]{filePath};

            Uri mediaUri = null;
            if (mimeType.contains("image")) {
                mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if (mimeType.contains("video")) {
                mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if (mimeType.contains("audio")) {
                mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                mediaUri = MediaStore.Files.getContentUri("external");
            }

            Cursor cursor = contentResolver.query(mediaUri, projection, selection, selectionArgs, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // The Images _ID column name is used whatever table was chosen; the
                        // projection asked for that same name.
                        final int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        if (imageId != -1) {
                            return Uri.withAppendedPath(mediaUri, String.valueOf(imageId));
                        }
                    }
                } finally {
                    cursor.close();
                }
            }

            // Reached when the external query gave no cursor or no row; the same selection and
            // projection are retried on the internal volume.
            if (mimeType.contains("image")) {
                mediaUri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
            } else if (mimeType.contains("video")) {
                mediaUri = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
            } else if (mimeType.contains("audio")) {
                mediaUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
            } else {
                mediaUri = MediaStore.Files.getContentUri("internal");
            }

            cursor = context.getContentResolver().query(mediaUri, projection, selection, selectionArgs, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        final int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        if (imageId != -1) {
                            return Uri.withAppendedPath(mediaUri, String.valueOf(imageId));
                        }
                    }
                } finally {
                    cursor.close();
                }
            }

        } catch (Exception ex) {
            return null;
        }
        return null;
    }


    public static String getMimeType(ContentResolver contentResolver, String path) {
        try {
            Uri uri = Uri.parse(path);
            if ("content".equals(uri.getScheme())) {
                return (String) requireNonNull(contentResolver.getType(uri));
            }
            String ext = FilenameUtils.getExtension(path);
            return (String) requireNonNull(MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase()));
        } catch (Exception ex) {
            return "*/*";
        }
    }

    public static boolean isAtLeastSdk(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

}
