/*
 * Keeps three tables in one SQLite file through a single process-wide helper: history rows kept
 * one per url, bookmarks unique by url with a tile colour, and download entries keyed by the
 * caller's own id. Several public methods only forward to another (getHistory, insertBookmark,
 * load, getClosedTabs, deleteHistoryEntry, clearAll, deleteDownload), so either name reaches the
 * same rows. Each read builds its entries column by column in the order of its projection and
 * closes the cursor through try-with-resources.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Random;

import app.model.BookmarkEntry;
import app.model.DownloadEntry;
import app.model.HistoryEntry;

/**
 * The browser's store: visited pages (history), start-page bookmarks and downloads. Lists come
 * oldest first; the screens reverse them.
 */
public class HistoryDatabase extends SQLiteOpenHelper {
    /**
     * Created on the first getInstance call and kept for the life of the process; it is built from
     * the application context, so it holds no activity.
     */
    private static HistoryDatabase instance;

    /**
     * Synchronized so that two threads calling at once cannot create two helpers on the same file.
     */
    public static synchronized HistoryDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new HistoryDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private HistoryDatabase(Context context) {
        // Version 1: onCreate runs only when browser.db does not exist yet.
        super(context, "browser.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The url column has no UNIQUE constraint; updateBookmarkTitle keeps one row per url by
        // deleting before it inserts.
        db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT)");
        // The UNIQUE url is what makes addBookmark's CONFLICT_IGNORE insert return -1 for a url
        // that is already bookmarked.
        db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT UNIQUE, icon TEXT, color INTEGER)");
        // The _id column has no AUTOINCREMENT; its value always comes from DownloadEntry.getId.
        db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY, url TEXT, name TEXT, folder TEXT, total INTEGER, progress INTEGER, speed TEXT, size TEXT, status INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---- history ----

    /** Records a visit: the page moves to the newest place with its latest title. */
    public void updateBookmarkTitle(String title, String url) {
        // A null url cannot be bound as a selection argument, so the call does nothing.
        if (url == null) return;
        SQLiteDatabase db = getWritableDatabase();
        // Deleting before inserting gives a revisited page a new, larger _id, so the _id order of
        // getAll puts it last and only one row remains.
        db.delete("history", "url = ?", new String[]{url});
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        db.insert("history", null, values);
    }

    public ArrayList<HistoryEntry> getAll() {
        ArrayList<HistoryEntry> list = new ArrayList<>();
        // Ordering by _id gives insertion order.
        try (Cursor c = getReadableDatabase().query("history", new String[]{"title", "url"}, null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                list.add(new HistoryEntry(c.getString(0), c.getString(1)));
            }
        }
        return list;
    }

    public ArrayList<HistoryEntry> getHistory() {
        return getAll();
    }

    public void deleteByUrl(String url) {
        getWritableDatabase().delete("history", "url = ?", new String[]{url});
    }

    public void deleteHistoryEntry(String url) {
        deleteByUrl(url);
    }

    public boolean clearHistory() {
        getWritableDatabase().delete("history", null, null);
        // This always returns true.
        return true;
    }

    public void clearAll() {
        clearHistory();
    }

    // ---- bookmarks ----

    /**
     * Stores a bookmark and returns its tile colour (a random opaque colour when 0 is given), or 0
     * when the url is already bookmarked.
     */
    public int addBookmark(String title, String url, String iconPath, int color) {
        // A colour of 0 means that one is picked here. Each channel is below 200, which keeps the
        // tile away from white, and Color.rgb makes it opaque: 10, 150 and 90 give 0xFF0A965A.
        if (color == 0) {
            Random random = new Random();
            color = Color.rgb(random.nextInt(200), random.nextInt(200), random.nextInt(200));
        }
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        values.put("icon", iconPath);
        values.put("color", color);
        // On a repeat url the existing row, including its older colour, is left untouched.
        long row = getWritableDatabase().insertWithOnConflict("bookmarks", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // Every stored colour is non-zero (a given one, or one with full alpha), so 0 always means
        // a duplicate.
        return row == -1 ? 0 : color;
    }

    public int insertBookmark(String title, String url, String iconPath, int color) {
        return addBookmark(title, url, iconPath, color);
    }

    public ArrayList<BookmarkEntry> getBookmarks() {
        ArrayList<BookmarkEntry> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("bookmarks", new String[]{"_id", "title", "url", "icon", "color"}, null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                BookmarkEntry entry = new BookmarkEntry();
                entry.setId(c.getInt(0));
                entry.setTitle(c.getString(1));
                entry.setUrl(c.getString(2));
                entry.setIconPath(c.getString(3));
                entry.setColor(c.getInt(4));
                list.add(entry);
            }
        }
        return list;
    }

    /** The icon file of the bookmark of url, "" when there is none. */
    public String getBookmarkPath(String url) {
        // String.valueOf turns a null url into "null", so the bind never receives null. An unknown
        // url and a null icon both give "".
        try (Cursor c = getReadableDatabase().query("bookmarks", new String[]{"icon"}, "url = ?", new String[]{String.valueOf(url)}, null, null, null)) {
            return c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
        }
    }

    public boolean isBookmarkedStatus(String url) {
        try (Cursor c = getReadableDatabase().query("bookmarks", new String[]{"_id"}, "url = ?", new String[]{String.valueOf(url)}, null, null, null)) {
            return c.moveToFirst();
        }
    }

    public void updateBookmarkColor(String url, int color) {
        ContentValues values = new ContentValues();
        values.put("color", color);
        // An update with an unknown url changes no row.
        getWritableDatabase().update("bookmarks", values, "url = ?", new String[]{url});
    }

    public void deleteBookmark(String url) {
        getWritableDatabase().delete("bookmarks", "url = ?", new String[]{url});
    }

    // ---- downloads ----

    /** Updates the stored entry with the same id; a removed download stays removed. */
    public void saveDownload(DownloadEntry d) {
        getWritableDatabase().update("downloads", downloadValues(d), "_id = ?", new String[]{String.valueOf(d.getId())});
    }

    /** Inserts or replaces the entry with the same id. */
    public void insert(DownloadEntry d) {
        // CONFLICT_REPLACE drops the row that has the same _id and writes every column from d.
        getWritableDatabase().insertWithOnConflict("downloads", null, downloadValues(d), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Shared by saveDownload and insert, so both write the same nine columns that getDownloads
     * reads back.
     */
    private static ContentValues downloadValues(DownloadEntry d) {
        ContentValues values = new ContentValues();
        values.put("_id", d.getId());
        values.put("url", d.getUrl());
        values.put("name", d.getFileName());
        values.put("folder", d.getFolder());
        values.put("total", d.getTotalSize());
        values.put("progress", d.getProgress());
        values.put("speed", d.getSpeed());
        values.put("size", d.getSizeText());
        values.put("status", d.getStatus());
        return values;
    }

    public void removeDownload(int id) {
        getWritableDatabase().delete("downloads", "_id = ?", new String[]{String.valueOf(id)});
    }

    public void deleteDownload(int id) {
        removeDownload(id);
    }

    /** running: the unfinished downloads; otherwise the completed ones (status 4). */
    public ArrayList<DownloadEntry> getDownloads(boolean running) {
        ArrayList<DownloadEntry> list = new ArrayList<>();
        // Both lists are split by the single value 4: running matches every other status.
        try (Cursor c = getReadableDatabase().query("downloads", new String[]{"_id", "url", "name", "folder", "total", "progress", "speed", "size", "status"},
                running ? "status != ?" : "status = ?", new String[]{"4"}, null, null, null)) {
            while (c.moveToNext()) {
                DownloadEntry d = new DownloadEntry();
                d.setId(c.getInt(0));
                d.setUrl(c.getString(1));
                d.setFileName(c.getString(2));
                d.setFolder(c.getString(3));
                // total is read as a long and progress as an int, matching the DownloadEntry
                // setters.
                d.setTotalSize(c.getLong(4));
                d.setProgress(c.getInt(5));
                d.setSpeed(c.getString(6));
                d.setSizeText(c.getString(7));
                d.setStatus(c.getInt(8));
                list.add(d);
            }
        }
        return list;
    }

    public ArrayList<DownloadEntry> load(boolean running) {
        return getDownloads(running);
    }

    public ArrayList<DownloadEntry> getClosedTabs(boolean running) {
        return getDownloads(running);
    }

    /**
     * Rows are removed through the db argument, not through this helper; every element must be a
     * DownloadEntry, or the cast throws.
     */
    public void delete(HistoryDatabase db, ArrayList list) {
        for (Object d : list) {
            db.removeDownload(((DownloadEntry) d).getId());
        }
    }
}
