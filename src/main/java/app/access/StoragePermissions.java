package app.access;

import app.media2.MediaUtils;

public abstract class StoragePermissions {
    public static final String[] cameraPermissions;

    public static final String[] mediaPermissions;

    public static final String writeStoragePermission;

    static {
        // Media permissions depend on the SDK level
        // The newest level is checked first, so the first match wins. Level 33 and up gets three
        // media reads, 30 to 32 read storage, and older levels write storage.
        if (MediaUtils.isAtLeastSdk(33)) {
            mediaPermissions = new String[] { "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO" };
        } else if (MediaUtils.isAtLeastSdk(30)) {
            mediaPermissions = new String[] { "android.permission.READ_EXTERNAL_STORAGE" };
        } else {
            mediaPermissions = new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" };
        }
        // Below 33 this equals the single entry of mediaPermissions.
        writeStoragePermission = MediaUtils.isAtLeastSdk(30) ? "android.permission.READ_EXTERNAL_STORAGE" : "android.permission.WRITE_EXTERNAL_STORAGE";
        cameraPermissions = new String[mediaPermissions.length + 1];
        cameraPermissions[0] = "android.permission.CAMERA";
        System.arraycopy(mediaPermissions, 0, cameraPermissions, 1, mediaPermissions.length);
    }
}
