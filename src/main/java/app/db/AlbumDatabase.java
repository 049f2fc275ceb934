/*
 * Keeps one row per album name with its cover image path in an SQLite table, reached through a
 * single shared helper. getCoverPath looks a cover up, insertAlbum adds or replaces a row, and
 * deleteAlbum removes one. renameAlbum first reads the current cover with getCoverPath, then
 * rewrites both the name and the path in one UPDATE. A missing album reads back as the text
 * "null", not a Java null.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AlbumDatabase extends SQLiteOpenHelper {
    private static AlbumDatabase instance;

    public AlbumDatabase(Context context) {
        super(context, "dbAlbums", null, 1);
    }

    /**
     * Synchronized so two threads can't both see null and build two helpers. The application
     * context is kept, so the singleton holds no shorter-lived context.
     */
    public static synchronized AlbumDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new AlbumDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public String getCoverPath(String album) {
        Cursor cursor = getReadableDatabase().rawQuery("select coverPath from AlbumTable where albumName = ?", new String[]{album});
        cursor.moveToFirst();
        try {
            // When nothing matches, moveToFirst leaves the cursor before any row, so this
            // getString throws CursorIndexOutOfBoundsException, which becomes the text "null".
            return cursor.getString(0);

        } catch (CursorIndexOutOfBoundsException ex) {
            return "null";
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }


    public boolean deleteAlbum(String album) {
        // True only if a row matched; albumName is unique, so at most one row does.
        return getWritableDatabase().delete("AlbumTable", "albumName=?", new String[]{album}) > 0;
    }

    public boolean insertAlbum(String albumName, String coverPath) {
        try {
            SQLiteDatabase database = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("albumName", albumName);
            values.put("coverPath", coverPath);
            // albumName is unique, so CONFLICT_REPLACE deletes an existing row with that name and
            // inserts this one in its place, with a newly assigned id.
            database.insertWithOnConflict("AlbumTable", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception unused) {
        }
        return true;
    }

    public void onCreate(SQLiteDatabase database) {
        database.execSQL("create table AlbumTable (id integer primary key,albumName text not null unique,coverPath text not null)");
    }

    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

    }

    public void renameAlbum(String album, String newAlbum) {
        // Only the album's own folder, the last "/Trip/" segment of coverPath (the cover lies in
        // it), changes. For example, "/Trip/Trip/Trip.jpg" renamed Trip to Beach becomes
        // "/Trip/Beach/Trip.jpg"; replace() swaps the whole old path for the new one.
        String cover = getCoverPath(album);
        // With no "/album/" segment (at is -1), the path is left as it is and only the name
        // changes. For a missing album, the "null" cover has no match and the WHERE clause matches
        // no row.
        int at = cover.lastIndexOf("/" + album + "/");
        String moved = at < 0 ? cover : cover.substring(0, at + 1) + newAlbum + cover.substring(at + album.length() + 1);
        getWritableDatabase().execSQL("UPDATE AlbumTable SET albumName = ?, coverPath = replace(coverPath,?,?) WHERE albumName = ?;", new Object[]{newAlbum, cover, moved, album});
    }
}
