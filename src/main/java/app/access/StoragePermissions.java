package app.access;

import app.media2.MediaUtils;

public abstract class StoragePermissions {
    public static final String[] cameraPermissions;

    public static final String[] mediaPermissions;

    public static final String writeStoragePermission;

    static {
        // Media permissions depend on the SDK level
        String[] strArr;
        // The newest level is checked first, so the first match wins. Level 33 and up gets three
        // media reads, 30 to 32 read storage, and older levels write storage.
        if (MediaUtils.isAtLeastSdk(33)) {
            strArr = new String[] { "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO" };
        } else if (MediaUtils.isAtLeastSdk(30)) {
            strArr = new String[] { "android.permission.READ_EXTERNAL_STORAGE" };
        } else {
            strArr = new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" };
        }
        mediaPermissions = strArr;
        // Below 33 this equals the single entry of mediaPermissions.
        writeStoragePermission = MediaUtils.isAtLeastSdk(30) ? "android.permission.READ_EXTERNAL_STORAGE" : "android.permission.WRITE_EXTERNAL_STORAGE";
        cameraPermissions = new String[strArr.length + 1];
        cameraPermissions[0] = "android.permission.CAMERA";
        System.arraycopy(strArr, 0, cameraPermissions, 1, strArr.length);
    }
}
