/*
 * Runs the files-collection query for one bucket row produced by BucketCursors, filtering by media
 * type and bucket id, and maps a file type to its MediaStore collection URI.
 */
package app.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.copy.FileType;

public abstract class MediaQueries {
    private static final Uri filesUri = MediaStore.Files.getContentUri("external");

    /**
     * Makes the same choice as BucketCursors.rowUri but without an id: PHOTO gives the external
     * images collection, VIDEO the external video collection, and any other type the files
     * collection.
     */
    public static Uri uriForType(FileType fileType) {
        return fileType == FileType.PHOTO  ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
             : fileType == FileType.VIDEO  ? MediaStore.Video. Media.EXTERNAL_CONTENT_URI
             : MediaStore.Files.getContentUri("external");
    }

    public static Cursor queryBucket(Context context, String bucketId, FileType fileType) {
        final String selection;
        final String[] selectionArgs;

        // the "-1" and "-2" summary buckets are queried without a bucket filter
        if ("-1".equals(bucketId) || "-2".equals(bucketId)) {
            // -1 and -2 are the ids BucketCursors gives its storage summary rows. No path test is
            // added either, so both ids return the same rows for a given type.
            final boolean isPhoto = (fileType == FileType.PHOTO);
            final boolean isVideo = (fileType == FileType.VIDEO);

            selection = "(media_type=? OR media_type=?)";

            selectionArgs = isPhoto
                ? new String[] {
                    String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
                }
                : isVideo
                ? new String[] {
                    String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
                }
                : new String[] {
                    String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                    String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
                }
                ;

        } else {
            final boolean isPhoto = (fileType == FileType.PHOTO);
            final boolean isVideo = (fileType == FileType.VIDEO);
            // Types other than PHOTO and VIDEO match both media types, as in BucketCursors.
            final boolean isFile  = isPhoto == isVideo;

            // For example, VIDEO with bucket 123 gives media_type=? AND bucket_id=? with the video
            // type and 123 as arguments; the bucket id is passed as an argument and never spliced
            // into the text.
            selection = (isFile
                ? "(media_type=? OR media_type=?)"
                : "media_type=?"
            ) + " AND bucket_id=?";

            selectionArgs = isPhoto
                ? new String[] {
                    String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                    bucketId
                }
                : isVideo
                ? new String[] {
                    String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO),
                    bucketId
                }
                : new String[] {
                    String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                    String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ),
                    bucketId
                }
                ;
        }

        // A null projection returns every column. Sorting by _ID descending puts the highest ids
        // first, the same order BucketCursors uses to pick each bucket's representative row.
        return context.getContentResolver()
            .query(
                /* uri            */ MediaQueries.filesUri,
                /* columns        */ null,
                /* selection      */ selection,
                /* selectionArgs  */ selectionArgs,
                /* sortOrder      */ MediaStore.Files.FileColumns._ID + " DESC"
            )
            ;
    }
}
