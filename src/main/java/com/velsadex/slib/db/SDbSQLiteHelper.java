/*
 * Wraps an SQLite open helper so callers can run SQL text and read rows as string maps, opening
 * one writable handle lazily and keeping the last error message. When the platform runs onCreate
 * or onUpgrade, the database it passes is kept in mDbInEvent and the SOnDbEventHandler runs with
 * the shared SDbQuery. The schema helpers (add column, rename, drop, create table or index, insert
 * initial rows) run only against that kept database. mAllowClose decides whether the helper closes
 * itself after a callback; open() holds it false while opening, so the callbacks never close a
 * database still being opened.
 */
package com.velsadex.slib.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class SDbSQLiteHelper extends SQLiteOpenHelper {
    private final static boolean DEBUG = false;
    private static final String TAG = "SDbSQLiteHelper";

    private static void log(String txt) {
        if (!DEBUG) return;
        Log.d(TAG, txt);
    }

    /**
     * Stored in mLastError and returned when open() reports no database.
     */
    public static final String ERROR_DB_CAN_NOT_OPEN = "Can NOT open database.";
    private final SDbQuery mDbQuery;
    private final SOnDbEventHandler mOnDbEventHandler;
    /**
     * Holds the most recent failure; later successful calls do not clear it, so getError can
     * return an older error.
     */
    private String mLastError;
    /**
     * mDb is the handle from open() and is reset by close(); mDbInEvent is the database passed to
     * the latest onCreate or onUpgrade and is the only target of the schema helpers.
     */
    private SQLiteDatabase mDb, mDbInEvent;
    /**
     * When true, the create and upgrade callbacks close the helper after the handler returns.
     */
    private boolean mAllowClose;

    public SDbSQLiteHelper(Context context, SDbQuery dbQuery, String dbPath, int currentVersion, SOnDbEventHandler onDbEventHandler) {
        super(context, dbPath, null, currentVersion);
        mDbQuery = dbQuery;
        mOnDbEventHandler = onDbEventHandler;
        mAllowClose = true;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Saved before the handler runs, so schema helpers called during the handler act on this
        // database.
        mDbInEvent = db;
        if (mOnDbEventHandler != null) {
            mOnDbEventHandler.onCreate(mDbQuery);
        }
        // Inside open() this flag is false, so the database being opened is not closed under it.
        if (mAllowClose) {
            log("close by onCreate");
            close();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        mDbInEvent = db;
        if (mOnDbEventHandler != null) {
            mOnDbEventHandler.onUpgrade(mDbQuery, oldVersion, newVersion);
        }
        if (mAllowClose) {
            log("close by onUpgrade");
            close();
        }
    }

    /**
     * Opens lazily and reuses mDb until close(); the finally block restores the flag even if
     * getWritableDatabase throws.
     */
    public boolean open() {
        if (mDb == null) {
            boolean allowClose = mAllowClose;
            mAllowClose = false;
            try {
                // This call can run onCreate or onUpgrade synchronously, which is why closing is
                // disabled around it.
                mDb = this.getWritableDatabase();
            } finally {
                mAllowClose = allowClose;
            }
        }
        return (mDb != null);
    }

    @Override
    public void close() {
        // Clearing mDb after the helper closes makes the next open() fetch a fresh handle.
        super.close();
        log("closed");
        if (mDb != null) {
            mDb = null;
        }
    }

    public String getError() {
        return mLastError;
    }

    /**
     * Returns an empty string on success and the error message on failure, so callers check
     * whether the result is empty.
     */
    public String exec(String sql) {
        mAllowClose = false;
        if (open()) {
            mAllowClose = true;
            try {
                mDb.execSQL(sql);
                return "";
            } catch (SQLException e) {
                // The exception message becomes both the stored error and the return value.
                mLastError = e.getMessage();
                return mLastError;
            }
        }
        mLastError = ERROR_DB_CAN_NOT_OPEN;
        return mLastError;
    }

    /**
     * Each row becomes a map from column name to string value; no rows give an empty list, while
     * null means failure, with the reason in getError. If two columns share a name, the later
     * column's value replaces the earlier one.
     */
    public List<HashMap<String, String>> query(String sql) {
        mAllowClose = false;
        if (open()) {
            try {
                List<HashMap<String, String>> result = new ArrayList<>();
                Cursor cursor = mDb.rawQuery(sql, null);
                // moveToFirst is false when there are no rows, so the loop is skipped.
                if (cursor.moveToFirst()) {
                    do {
                        HashMap<String, String> data = new HashMap<>();
                        for (int i=0; i< cursor.getColumnCount(); i++) {
                            data.put(cursor.getColumnName(i), cursor.getString(i));
                        }
                        result.add(data);
                    } while (cursor.moveToNext());
                }
                mAllowClose = true;
                cursor.close();
                return result;
            } catch (SQLException e) {
                mAllowClose = true;
                mLastError = e.getMessage();
                return null;
            }
        } else {
            mAllowClose = true;
            mLastError = ERROR_DB_CAN_NOT_OPEN;
            return null;
        }
    }

    /**
     * These helpers silently do nothing before a create or upgrade callback has set mDbInEvent, or
     * when an argument is null or empty. Arguments are pasted in verbatim, e.g. ("notes", "tag
     * TEXT") runs ALTER TABLE notes ADD COLUMN tag TEXT;
     */
    public void addTableColumn(String tableName, String columnDec) {
        if (mDbInEvent == null || tableName == null || columnDec == null ||
                tableName.isEmpty() || columnDec.isEmpty())
            return;

        String sql = "ALTER TABLE " + tableName +
                " ADD COLUMN " + columnDec + ";";
        mDbInEvent.execSQL(sql);
    }

    public void alterTableColumn(String tableName, String columnDec) {
    }

    public void dropTableColumn(String tableName, String columnName) {
    }

    /**
     * For example, ("a", "b") runs ALTER TABLE a RENAME TO b;
     */
    public void renameTable(String oldName, String newName) {
        if (mDbInEvent == null || oldName == null || newName == null ||
                oldName.isEmpty() || newName.isEmpty())
            return;

        String sql = "ALTER TABLE " + oldName +
                " RENAME TO " + newName + ";";
        mDbInEvent.execSQL(sql);
    }

    /**
     * columnDec must hold the whole clause, e.g. "old TO new" gives ALTER TABLE t RENAME COLUMN
     * old TO new;
     */
    public void renameTableColumn(String tableName, String columnDec) {
        if (mDbInEvent == null || tableName == null || columnDec == null ||
                tableName.isEmpty() || columnDec.isEmpty())
            return;

        String sql = "ALTER TABLE " + tableName +
                " RENAME COLUMN " + columnDec + ";";
        mDbInEvent.execSQL(sql);
    }

    public void renameTableColumn(String tableName, String oldName, String newName) {
        if (mDbInEvent == null || tableName == null || oldName == null || newName == null ||
                tableName.isEmpty() || oldName.isEmpty() || newName.isEmpty())
            return;

        String sql = "ALTER TABLE " + tableName +
                " RENAME COLUMN " + oldName + " TO " + newName + ";";
        mDbInEvent.execSQL(sql);
    }

    public void dropTable(String tableName) {
        if (mDbInEvent == null || tableName == null || tableName.isEmpty())
            return;

        String sql = SqlText.join("DROP TABLE ", tableName, ";");
        mDbInEvent.execSQL(sql);
    }

    /**
     * sql is the column list, e.g. "id INTEGER, name TEXT" gives CREATE TABLE t ( id INTEGER, name
     * TEXT );
     */
    public void createTable(String tableName, String sql) {
        if (mDbInEvent == null || tableName == null || tableName.isEmpty())
            return;

        sql = "CREATE TABLE " + tableName + " ( " + sql + " );";
        mDbInEvent.execSQL(sql);
    }

    /**
     * fieldVal must include its parentheses: fieldNames "id,name" with fieldVal "(1,'a'),(2,'b')"
     * runs INSERT INTO t (id,name) VALUES (1,'a'),(2,'b'); an empty fieldNames omits the column
     * list.
     */
    public void initialData(String tableName, String fieldNames, String fieldVal) {
        if (mDbInEvent == null || tableName == null || tableName.isEmpty() ||
                fieldVal == null || fieldVal.isEmpty())
            return;

        String sql = "INSERT INTO " + tableName;
        if (fieldNames != null && !fieldNames.isEmpty()) {
            sql += " (" + fieldNames +")";
        }
        sql += " VALUES " + fieldVal + ";";
        mDbInEvent.execSQL(sql);
    }

    /**
     * For example, ("ix", "t", "a, b") runs CREATE INDEX ix ON t ( a, b );
     */
    public void createIndex(String indexName, String tableName, String fieldName) {
        if (mDbInEvent == null || indexName == null || indexName.isEmpty()
                || tableName == null || tableName.isEmpty()
                || fieldName == null || fieldName.isEmpty())
            return;

        String sql = "CREATE INDEX " + indexName + " ON " + tableName + " ( ";
        sql = SqlText.join(sql, fieldName, " );");
        mDbInEvent.execSQL(sql);
    }
}
