/*
 * Maps a file name to its real path in a one-table SQLite store, reached through a shared helper.
 * insertPath adds or overwrites a mapping. getRealPath reads it back, giving the text "null" when
 * the name is absent, and deletePath removes it.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MediaPathDatabase extends SQLiteOpenHelper {
    private static MediaPathDatabase instance;

    public MediaPathDatabase(Context context) {
        super(context, "dbPaths", null, 1);
    }

    /**
     * Synchronized lazy creation of one helper, built from the application context rather than the
     * caller's context.
     */
    public static synchronized MediaPathDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new MediaPathDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public String getRealPath(String fileName) {
        Cursor cursor = getReadableDatabase().rawQuery("select realPath from media where fileName = ?", new String[]{fileName});
        cursor.moveToFirst();
        try {
            // With no row, moveToFirst fails and this getString throws, which turns into the
            // "null" text below; the finally block then closes the cursor either way.
            return cursor.getString(0);
        } catch (CursorIndexOutOfBoundsException e) {
            return "null";
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    public boolean insertPath(String fileName, String realPath) {
        try {
            SQLiteDatabase writableDatabase = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("fileName", fileName);
            values.put("realPath", realPath);
            // 5 is SQLiteDatabase.CONFLICT_REPLACE. Because fileName is unique, a second insert
            // for the same name replaces the old row and its path.
            writableDatabase.insertWithOnConflict("media", null, values, 5);
        } catch (Exception unused) {
        }
        return true;
    }

    public boolean deletePath(String fileName) {
        // The deleted-row count is not looked at, so deleting an unknown name changes nothing.
        getWritableDatabase().delete("media", "fileName=?", new String[]{fileName});
        return true;
    }

    public void onCreate(SQLiteDatabase database) {
        database.execSQL("create table media (id integer primary key,fileName text not null unique,realPath text not null)");
    }

    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

    }
}
