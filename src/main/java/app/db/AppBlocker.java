/*
 * Keeps one row per package name in the "apps" table of the "dbAppLock" database, and hands out a
 * single cached helper through getInstance. Inserts go through insertWithOnConflict, so the same
 * call adds a package or leaves it alone (addApp) or overwrites it (setLockState). Locking a
 * package with setLockState also sets that package's notification lock to 1 in
 * NotificationLockManager. Reads return plain package-name lists or a single boolean.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import lock.store.NotificationLockManager;

/**
 * The app-lock store: one row per package with its lock state (1 locked, 0 unlocked). ApplistAct
 * writes it, CurrentAppDetectServ reads the locked packages, ClockAct drops old entries.
 */
public class AppBlocker extends SQLiteOpenHelper {
    /**
     * Shared by every getInstance caller until a call arrives with a different application
     * context.
     */
    private static AppBlocker instance;
    private final String table = "apps";
    private final Context context;

    public AppBlocker(Context context) {
        super(context, "dbAppLock", null, 1);
        this.context = context;
    }

    public static synchronized AppBlocker getInstance(Context context) {
        // Comparing against the application context lets calls from any Activity reuse the same
        // helper.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AppBlocker(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Adds the package with the given state only if it has no row yet, so a stored state stays.
     */
    public void addApp(String packageName, int state) {
        ContentValues values = new ContentValues();
        values.put("packageName", packageName);
        values.put("locked", state);
        // The ignore mode depends on packageName being the primary key, so a second insert for a
        // stored package is dropped without an error.
        getWritableDatabase().insertWithOnConflict(this.table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void setLockState(String packageName, int state) {
        ContentValues values = new ContentValues();
        values.put("packageName", packageName);
        values.put("locked", state);
        // Replace mode removes any existing row for the package and inserts the new one, so this
        // works whether or not the package was stored before.
        getWritableDatabase().insertWithOnConflict(this.table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // Only state 1 touches notifications; unlocking with 0 leaves the notification lock as it
        // was.
        if (state == 1) {
            // locking an app again holds its notifications again
            NotificationLockManager.getInstance(this.context).setNotificationLockState(packageName, 1);
        }
    }

    public boolean isLocked(String packageName) {
        try (Cursor cursor = getReadableDatabase().rawQuery("select locked from apps where packageName=?", new String[]{packageName})) {
            // A package with no row reads as unlocked, as does any stored state other than 1.
            return cursor.moveToFirst() && cursor.getInt(0) == 1;
        }
    }

    public ArrayList<String> getLockedApps() {
        return query("select packageName from apps where locked=1");
    }

    /** Every stored package, locked or not. */
    public ArrayList<String> getAllApps() {
        return query("select packageName from apps");
    }

    private ArrayList<String> query(String sql) {
        ArrayList<String> list = new ArrayList<>();
        // The cursor is closed even if reading fails, and a table with no matching rows gives an
        // empty list.
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, new String[0])) {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        }
        return list;
    }

    public void removePackage(String packageName) {
        getWritableDatabase().delete(this.table, "packageName=?", new String[]{packageName});
    }

    public void onCreate(SQLiteDatabase database) {
        // The primary key on packageName is what makes the conflict modes in addApp and
        // setLockState act per package.
        database.execSQL("create table " + this.table + " (packageName text primary key, locked integer not null)");
    }

    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // A version change drops every stored lock state instead of migrating it.
        database.execSQL("DROP TABLE IF EXISTS " + this.table);
        onCreate(database);
    }
}
