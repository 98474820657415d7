/*
 * Key-value settings stored in the config table, where the key is the primary key. update is an
 * upsert: it updates the row for a key and inserts one only if no row changed, all in one
 * transaction. getConfigByKey returns null for a missing key, a stored null or a failed query. The
 * table is created on a fresh install, or when upgrading from a version below 3.
 */
package com.evlaria.link.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import hugo.weaving.DebugLog;

public class ConfigDataSource {

    private static final String TAG = ConfigDataSource.class.getCanonicalName();

    public static final String TABLE_NAME = "config";

    private static final String COLUMN_KEY = "_key";
    private static final String COLUMN_VALUE = "_value";

    private static final String[] ALL_COLUMNS = { COLUMN_KEY, COLUMN_VALUE };

    private static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME
            + "(" + COLUMN_KEY + " TEXT NOT NULL, " + COLUMN_VALUE
            + " TEXT " + ", PRIMARY KEY(" + COLUMN_KEY + ") );";

    /**
     * Static and overwritten by each constructor; the static update reads it, so if no instance
     * has been built and the helper does not exist yet, getInstance receives null.
     */
    private static Context mContext;

    public static void onCreate(SQLiteDatabase database) {
    	database.execSQL(TABLE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
            int newVersion) {
        // Databases below version 3 have no config table; fresh installs get it from onCreate and
        // never reach this branch. For example, upgrading from 2 to 3 creates the table, and
        // upgrading from 3 onward does nothing.
        if (oldVersion < 3) {
            Log.d(TAG, "create table");
            database.execSQL(TABLE_CREATE);
        }
    }

    public ConfigDataSource(Context context) {
        mContext = context;
    }
    
    @DebugLog
    public static void update(String key, String value) {
        ButtonSqliteHelper helper = ButtonSqliteHelper.getInstance(mContext);
        SQLiteDatabase database = helper.getWritableDatabase();
        try {
            database.beginTransaction();
            ContentValues data = new ContentValues();
            data.put(COLUMN_VALUE, value);
            // update returns the number of rows changed, not an id: 1 when the key exists, 0 when
            // it does not. A null value is allowed because the value column is nullable.
            int insertId = database.update(TABLE_NAME, data,
                    COLUMN_KEY + "=?", new String[] { key });
            // No existing row for this key: insert it
            if (insertId == 0) {
                data.put(COLUMN_KEY, key);
                database.insert(TABLE_NAME, null, data);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error inside " + TAG + ".insert - e=" + e);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Deleting a key that is not stored removes nothing and raises no error.
     */
    @DebugLog
    public void delete(String key) {
        ButtonSqliteHelper helper = ButtonSqliteHelper.getInstance(mContext);
        SQLiteDatabase database = helper.getWritableDatabase();
        try {
            database.beginTransaction();
            database.delete(TABLE_NAME, COLUMN_KEY + "=?",
                    new String[] { key });
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG,
                    "Error inside " + TAG + ".delete(" + key + ") - e=" + e);
        } finally {
            database.endTransaction();
        }
    }

    @DebugLog
    public String getConfigByKey(String key) {
        ButtonSqliteHelper helper = ButtonSqliteHelper.getInstance(mContext);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = null;
        String value = null;
        try {
            cursor = db.query(true, TABLE_NAME, ALL_COLUMNS, COLUMN_KEY
                    + "=?", new String[] { key }, null, null, null, null);
            if (cursor != null) {
                // moveToFirst returns false on an empty cursor, and the count check below keeps
                // getString from being called in that case.
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    value = cursor.getString(cursor
                            .getColumnIndex(COLUMN_VALUE));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error inside " + TAG + ".getConfigByKey - e=" + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }

}
