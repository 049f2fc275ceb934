/*
 * Builds a list of media folders as one cursor. It queries the shared files collection for images,
 * videos or both, and groups the rows by bucket_id. Ahead of the buckets it places up to two
 * summary rows with ids -1 and -2, which total the counts for paths under
 * Environment.getExternalStorageDirectory() and for all other paths. Before Android Q the grouping
 * runs in SQL; from Q on it runs in two Java passes over one cursor. Both paths copy values into
 * MatrixCursors that share mergedColumns, close the query cursor, and return the summary rows
 * before the bucket rows.
 */
package app.media;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.copy.FileType;
import java.util.Optional;
import vault.timerlock.StringRes;

public abstract class BucketCursors {
    /**
     * This is the generic files collection, queried for every type; the URI of each row comes from
     * rowUri instead.
     */
    private static final Uri filesUri = MediaStore.Files.getContentUri("external");

    /**
     * This is the output layout shared by every MatrixCursor built here. addRow arrays must list
     * their values in this order, and uri and count are computed rather than read from the
     * provider.
     */
    private static final String[] mergedColumns = {
          MediaStore.Files.FileColumns._ID
        , MediaStore.Files.FileColumns.BUCKET_ID
        , MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME
        , MediaStore.Files.FileColumns.MIME_TYPE
        , "uri"
        , MediaStore.Files.FileColumns.DATA
        , "count"
    };

    /**
     * This projection is used only before Android Q. The COUNT alias lets the loop read each
     * bucket's total from a column named count.
     */
    private static final String[] countColumns = {
          MediaStore.Files.FileColumns._ID
        , MediaStore.Files.FileColumns.BUCKET_ID
        , MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME
        , MediaStore.Files.FileColumns.MIME_TYPE
        , MediaStore.Files.FileColumns.DATA
        , "COUNT(*) AS count"
    };

    /**
     * This projection is used from Android Q on, where grouping is done in Java, so there is no
     * aggregate column.
     */
    private static final String[] plainColumns = {
          MediaStore.Files.FileColumns._ID
        , MediaStore.Files.FileColumns.BUCKET_ID
        , MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME
        , MediaStore.Files.FileColumns.MIME_TYPE
        , MediaStore.Files.FileColumns.DATA
    };

    /**
     * These are the arguments for the two placeholders of the combined image-or-video filter.
     */
    private static final String[] mediaTypeArgs = {
          String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
        , String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
    };

    /**
     * Appends the row's _ID to a collection chosen by type. For example, _ID 42 with PHOTO gives
     * the external images URI ending in /42; any type other than PHOTO or VIDEO uses the files
     * collection. The cursor must be positioned on a row that has an _ID column.
     */
    public static Uri rowUri(Cursor cursor, FileType fileType) {
        final int index = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
        final long id = cursor.getLong(index);

        final Uri fileUri = fileType == FileType.PHOTO  ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                          : fileType == FileType.VIDEO  ? MediaStore.Video. Media.EXTERNAL_CONTENT_URI
                          : MediaStore.Files.getContentUri("external");

        return ContentUris.withAppendedId(fileUri, id);
    }

    public static Cursor queryBuckets(Context context, FileType fileType) {
        // This one flag picks the projection, the selection text, and which of the two loops below
        // builds the result.
        final boolean    useGroupBy = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
        final boolean     isPhoto   = fileType == FileType.PHOTO;
        final boolean     isVideo   = fileType == FileType.VIDEO;
        // This is true only when the type is neither PHOTO nor VIDEO, since one type cannot equal
        // both; such types match images and videos together.
        final boolean      isFile   = isPhoto == isVideo;
        final String    topSelection;
        final String[] selectionArgs;

        // before Android Q the selection can carry a GROUP BY clause
        if (isFile) {
            // The unbalanced parentheses rely on the provider wrapping the selection in
            // parentheses, so the text becomes (...) GROUP BY (bucket_id) and returns one row per
            // bucket.
            topSelection = useGroupBy
                ? "(media_type=? OR media_type=?)) GROUP BY (bucket_id"
                : "(media_type=? OR media_type=?)"
                ;

            selectionArgs = mediaTypeArgs;
        } else {
            final String mediaType = String.valueOf(isPhoto
                ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                : MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            );

            topSelection = useGroupBy
                ? "media_type=?) GROUP BY (bucket_id"
                : "media_type=?"
                ;

            selectionArgs = new String[] {
                mediaType
            };
        }

        // Rows whose DATA path starts with this directory count toward the -1 summary row; all
        // other rows count toward the -2 row.
        final String     internalStoragePath = Environment.getExternalStorageDirectory().getPath()
        ;

        // Sorting by _ID descending makes the first row seen for each bucket the one with the
        // highest _ID, and the Q loop keeps that row as the bucket's representative.
        final Cursor topCursor = context.getContentResolver()
            .query(
                /* uri            */ filesUri,
                /* columns        */ useGroupBy ? countColumns : plainColumns,
                /* selection      */ topSelection,
                /* selectionArgs  */ selectionArgs,
                /* sortOrder      */ MediaStore.Files.FileColumns._ID + " DESC"
            )
            ;

        // This cursor holds at most two summary rows, which go ahead of the bucket rows in the
        // returned MergeCursor.
        final MatrixCursor           mergedCursor = new MatrixCursor(mergedColumns);

        // These hold the running totals and the first path and URI seen on each side; each URI
        // stays null until some row lands on that side.
        int          internalCount = 0;
        int          externalCount = 0;
        String        internalPath = null;
        String        externalPath = null;
        Uri           internalUri  = null;
        Uri           externalUri  = null;

        if (useGroupBy) {
            final MatrixCursor postM23Cursor = new MatrixCursor(mergedColumns);

            if (topCursor != null) while (topCursor.moveToNext()) {
                final int      idIndex = topCursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                final long          id = topCursor.getLong(idIndex);

                final int    bucketIdIndex = topCursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID);
                final long        bucketId  = topCursor.getLong(bucketIdIndex);

                final int    bucketNameIndex = topCursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME);
                final String     bucketName  = topCursor.getString(bucketNameIndex);

                final int    mimeIndex = topCursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
                final String     mime  = topCursor.getString(mimeIndex);

                final Uri        uri  = rowUri(topCursor, fileType);

                final int    pathIndex = topCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                final String     path  = topCursor.getString(pathIndex);

                final String   countColumn = "count";
                final int      countIndex  = topCursor.getColumnIndex(countColumn);
                // This is the bucket's total from COUNT(*), not a count of rows in this cursor.
                final int            count = topCursor.getInt(countIndex);

                // Each bucket goes to one side based on its row's path, and its whole count is
                // added to that side's total.
                if (path.startsWith(internalStoragePath)) {
                    internalCount += count;

                    // Only the first bucket on each side sets that side's path and URI.
                    if (internalUri == null) {
                        internalPath = path;
                        internalUri  = uri;
                    }
                } else {
                    externalCount += count;

                    if (externalUri == null) {
                        externalPath = path;
                        externalUri  = uri;
                    }
                }

                // Numbers are stored as strings because every row here is added as a String array.
                postM23Cursor.addRow(new String[] {
                    /* _ID          */ Long.toString(id),
                    /* BUCKET_ID    */ Long.toString(bucketId),
                    /* bucket name  */ bucketName,
                    /* mime type    */ mime,
                    /* uri          */ uri.toString(),
                    /* path         */ path,
                    /* count        */ String.valueOf(count)
                });
            }
            // Everything is copied into the matrix cursors, so the query cursor is done.
            if (topCursor != null) topCursor.close();

            // The side's URI is non-null whenever its total is positive, because the first row
            // that adds to the total also sets the URI. A side with a total of zero gets no row.
            if(internalCount > 0) mergedCursor.addRow(new String[] {
                /* _ID          */ "-1",
                /* BUCKET_ID    */ "-1",
                /* bucket name  */ context.getString(StringRes.internal_storage),
                /* mime type    */ null,
                /* uri          */ internalUri.toString(),
                /* path         */ internalPath,
                /* count        */ String.valueOf(internalCount)
            });

            if(externalCount > 0) mergedCursor.addRow(new String[] {
                /* _ID          */ "-2",
                /* BUCKET_ID    */ "-2",
                /* bucket name  */ context.getString(StringRes.external_storage),
                /* mime type    */ null,
                /* uri          */ externalUri.toString(),
                /* path         */ externalPath,
                /* count        */ String.valueOf(externalCount)
            });

            // Summary rows come first, then the buckets in query order.
            return new MergeCursor(new Cursor[] {
                mergedCursor,
                postM23Cursor
            });
        }

        // from Android Q on, rows are counted per bucket here
        final Map<Long, Long> bucketCounts = new HashMap<>();

        // The first pass counts rows per bucket id; for example, bucket ids 7, 7, 9 give 7 a count
        // of 2 and 9 a count of 1.
        if (topCursor != null) while (topCursor.moveToNext()) {
            final int    bucketIndex = topCursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID);
            final long       bucket  = topCursor.getLong(bucketIndex);
            final Long       count   = bucketCounts.get(bucket);

            final Long nextCount = count == null
                ? 1L
                : count + 1L
                ;

            bucketCounts.put(bucket, nextCount);
        }

        final MatrixCursor bucketCursor = new MatrixCursor(mergedColumns);

        // The second pass rewinds the same cursor. If the result is empty, moveToFirst returns
        // false, both totals stay 0, and the returned cursor has no rows.
        if (topCursor != null && topCursor.moveToFirst()) {
            // This set holds the buckets already emitted, so only the first row of each bucket,
            // the one with the highest _ID, becomes its output row.
            final Set<Long> bucketSet = new HashSet<>();

            do {
                final int    bucketIndex = topCursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID);
                final long       bucket  = topCursor.getLong(bucketIndex);
                final Boolean contains   = bucketSet.contains(bucket);

                if (!contains) {
                    final int           idIndex = topCursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                    final long               id = topCursor.getLong(idIndex);

                    final int    bucketNameIndex = topCursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME);
                    final String     bucketName  = topCursor.getString(bucketNameIndex);

                    final int    mimeIndex = topCursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
                    final String     mime  = topCursor.getString(mimeIndex);

                    final Uri               uri  = rowUri(topCursor, fileType);

                    final int    pathIndex = topCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                    final String     path  = topCursor.getString(pathIndex);

                    final Long    count      = bucketCounts.get(bucket);
                    // The count falls back to 0 if the bucket is missing from the map, though the
                    // first pass saw every bucket in this cursor.
                    final long    countValue = Optional.ofNullable(count).orElse(0L);

                    bucketCursor.addRow(new String[] {
                        /* _ID          */ Long.toString(id),
                        /* BUCKET_ID    */ Long.toString(bucket),
                        /* bucket name  */ bucketName,
                        /* mime type    */ mime,
                        /* uri          */ uri.toString(),
                        /* path         */ path,
                        /* count        */ String.valueOf(countValue)
                    });

                    bucketSet.add(bucket);

                    // The bucket's whole count goes to the side of its representative path, as in
                    // the pre-Q branch.
                    if (path.startsWith(internalStoragePath)) {
                        internalCount += countValue;

                        if (internalUri == null) {
                            internalPath = path;
                            internalUri  = uri;
                        }
                    } else {
                        externalCount += countValue;

                        if (externalUri == null) {
                            externalPath = path;
                            externalUri  = uri;
                        }
                    }
                }
            } while (topCursor.moveToNext());
        }
        // The cursor is closed only after both passes, because the second pass reads it again.
        if (topCursor != null) topCursor.close();

        if(internalCount > 0) mergedCursor.addRow(new String[] {
            /* _ID          */ "-1",
            /* BUCKET_ID    */ "-1",
            /* bucket name  */ context.getString(StringRes.internal_storage),
            /* mime type    */ null,
            /* uri          */ internalUri.toString(),
            /* path         */ internalPath,
            /* count        */ String.valueOf(internalCount)
        });

        if(externalCount > 0) mergedCursor.addRow(new String[] {
            /* _ID          */ "-2",
            /* BUCKET_ID    */ "-2",
            /* bucket name  */ context.getString(StringRes.external_storage),
            /* mime type    */ null,
            /* uri          */ externalUri.toString(),
            /* path         */ externalPath,
            /* count        */ String.valueOf(externalCount)
        });

        // The order is the same as before Q: summary rows, then one row per bucket in descending
        // _ID order of each bucket's first row.
        return new MergeCursor(new Cursor[] {
            mergedCursor,
            bucketCursor
        });
    }
}
