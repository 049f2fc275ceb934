/*
 * Records pictures, each with a file path, a time text and an app name, in an SQLite table behind
 * a shared helper. insertPicture adds a row, deletePicture removes rows by path, and
 * getAllPictures reads every row back as LinkInfo objects in query order. The table and column
 * names come from the final fields, which onCreate uses to build the schema, while the queries
 * spell the same names out literally.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.gallery.LinkInfo;

import java.util.ArrayList;

public class SelfieDatabase extends SQLiteOpenHelper {
    private static SelfieDatabase instance;
    /**
     * getAllPictures and its column look-ups use these names as literals, so changing a field's
     * value here means changing those strings too.
     */
    private final String table = "pictures";
    private final String pathColumn = "filePath";
    private final String timeColumn = "fileTime";
    private final String appColumn = "appName";

    public SelfieDatabase(Context context) {
        super(context, "dbSelfie", null, 1);
    }

    public static synchronized SelfieDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new SelfieDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public ArrayList getAllPictures() {
        ArrayList arrayList = new ArrayList();
        SQLiteDatabase readableDatabase = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery("select * from pictures", new String[0]);
            cursor.moveToFirst();
            // On an empty table, moveToFirst fails and the cursor is already after the last row,
            // so the loop adds nothing and an empty list is returned.
            while (!cursor.isAfterLast()) {
                // Columns are found by name, so the column order of select * doesn't matter.
                // LinkInfo receives path, time and app name in that order.
                arrayList.add(new LinkInfo(cursor.getString(cursor.getColumnIndex("filePath")), cursor.getString(cursor.getColumnIndex("fileTime")), cursor.getString(cursor.getColumnIndex("appName"))));
                cursor.moveToNext();
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception unused) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Throwable th) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            throw th;
        }
        return arrayList;
    }

    public boolean insertPicture(String filePath, String fileTime, String appName) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("fileTime", fileTime);
        contentValues.put("filePath", filePath);
        contentValues.put("appName", appName);
        // filePath is unique, and SQLiteDatabase.insert reports a conflict by returning -1 rather
        // than throwing, so a repeated path leaves the first row as it was.
        writableDatabase.insert(this.table, null, contentValues);
        return true;
    }

    public boolean deletePicture(String filePath) {
        getWritableDatabase().delete(this.table, "filePath=?", new String[]{filePath});
        return true;
    }

    public void onCreate(SQLiteDatabase database) {
        database.execSQL("create table " + this.table + " (id integer primary key," + this.pathColumn + " text not null unique," + this.timeColumn + " text not null," + this.appColumn + " text not null)");
    }

    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Any version change drops every stored picture and rebuilds an empty table.
        database.execSQL("DROP TABLE IF EXISTS " + this.table);
        onCreate(database);
    }
}
