/*
 * Stores button model names in the models table, which has an autoincrement id and a unique name.
 * Each method gets its database from the shared ButtonSqliteHelper instance and wraps its writes
 * in a transaction. Exceptions are logged and swallowed, so callers see -1, null or an empty list
 * instead. getModelByName looks a name up with LIKE; if nothing matches it inserts the name and
 * reads the new row back by id. The static onCreate and onUpgrade are the schema hooks that
 * ButtonSqliteHelper calls.
 */
package com.evlaria.link.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evlaria.link.entities.ButtonModel;

import java.util.ArrayList;
import java.util.List;

import org.parceler.apache.commons.lang.StringUtils;

public class ButtonModelsDataSource {

    private static final String TAG = ButtonModelsDataSource.class
            .getSimpleName();

    public static final String TABLE_NAME = "models";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "_name";

    private static final String[] ALL_COLUMNS = { COLUMN_ID, COLUMN_NAME };
    /**
     * With the name UNIQUE and NOT NULL, inserting a duplicate or null name fails, and
     * SQLiteDatabase.insert reports this by returning -1.
     */
    private static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME
            + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_NAME + " TEXT NOT NULL UNIQUE" + ");";

    private Context mContext;

    public ButtonModelsDataSource(Context context) {
        mContext = context;
    }

    /**
     * Called from ButtonSqliteHelper.onCreate when the database file is first created.
     */
    public static void onCreate(SQLiteDatabase database) {
    	database.execSQL(TABLE_CREATE);
    }

    /**
     * Does nothing, so the models table keeps its schema and rows across version changes.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion,
            int newVersion) {
    }

    /**
     * Returns the new row id, or -1 when the insert is rejected or an exception is caught.
     */
    public long insert(String name) {
        ButtonSqliteHelper helper = ButtonSqliteHelper.getInstance(mContext);
        SQLiteDatabase database = helper.getWritableDatabase();
        long insertId = -1;
        try {
            ContentValues data = new ContentValues();
            data.put(COLUMN_NAME, name);
            database.beginTransaction();
            insertId = database.insert(TABLE_NAME, null, data);
            database.setTransactionSuccessful();
            Log.d(TAG, "Inside " + TAG + ".insert done. Id=" + insertId
                    + ", name=" + name);
        } catch (Exception e) {
            Log.e(TAG, "Error inside " + TAG + ".insert(" + name + ") - e="
                    + e);
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached, and otherwise
            // rolls the insert back.
            database.endTransaction();
        }
        return insertId;
    }

    /**
     * Deleting an id that does not exist removes nothing and raises no error.
     */
    public void delete(int id) {
        ButtonSqliteHelper helper = ButtonSqliteHelper.getInstance(mContext);
        SQLiteDatabase database = helper.getWritableDatabase();
        try {
            database.beginTransaction();
            database.delete(TABLE_NAME, COLUMN_ID + "=?",
                    new String[] { Integer.toString(id) });
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error inside " + TAG + ".delete(" + id + ") - e=" + e);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Matches the name exactly with "=", unlike the LIKE lookup in getModelByName.
     */
    public void delete(String name) {
        ButtonSqliteHelper helper = ButtonSqliteHelper.getInstance(mContext);
        SQLiteDatabase database = helper.getWritableDatabase();
        try {
            database.beginTransaction();
            database.delete(TABLE_NAME, COLUMN_NAME + "=?",
                    new String[] { name });
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG,
                    "Error inside " + TAG + ".delete(" + name + ") - e=" + e);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Looks up columns by name, so the order of ALL_COLUMNS does not matter.
     */
    private ButtonModel cursorToButtonModel(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
        String name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
        return new ButtonModel(id, name);
    }

    /**
     * Returns null when no row has this id or the query fails.
     */
    public ButtonModel getModelById(long id) {
        ButtonSqliteHelper helper = ButtonSqliteHelper.getInstance(mContext);
        SQLiteDatabase db = helper.getReadableDatabase();
        ButtonModel model = null;
        Cursor cursor = null;
        try {
            cursor = db.query(true, TABLE_NAME, ALL_COLUMNS, COLUMN_ID + "=?",
                    new String[] { Long.toString(id) }, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                model = cursorToButtonModel(cursor);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error inside " + TAG + ".getModelById(" + id
                    + ") - e=" + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return model;
    }

    public ButtonModel getModelByName(String name) {
        ButtonModel model = null;
        // A null or empty name returns null without opening the database.
        if ((name != null) && (!StringUtils.isEmpty(name))) {
            ButtonSqliteHelper helper = ButtonSqliteHelper.getInstance(mContext);
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor cursor = null;
            try {
                // SQLite LIKE ignores ASCII case and treats % and _ as wildcards, so "abc" also
                // matches "ABC", and only the first matching row is returned.
                cursor = db.query(true, TABLE_NAME, ALL_COLUMNS, COLUMN_NAME + " LIKE ?",
                        new String[] { name }, null, null, null, null);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    model = cursorToButtonModel(cursor);
                } else {
                    // Not stored yet: add the model and read it back
                    long modelId = insert(name);
                    // For example, a name with no row that inserts as id 7 is returned by reading
                    // row 7; if the insert gave -1, the result stays null.
                    if (modelId > 0) {
                        model = getModelById(modelId);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error inside " + TAG + ".getModelByName(" + name
                        + ") - e=" + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return model;
    }

    /**
     * Returns an empty list when the table is empty or the query fails; no ORDER BY is given, so
     * SQLite decides the row order.
     */
    public List<ButtonModel> getAllModels() {
        List<ButtonModel> modelList = new ArrayList<ButtonModel>();
        ButtonSqliteHelper helper = ButtonSqliteHelper.getInstance(mContext);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(true, TABLE_NAME, ALL_COLUMNS, null, null, null,
                    null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ButtonModel model = cursorToButtonModel(cursor);
                    modelList.add(model);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error inside " + TAG + ".getAllModels - e=" + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return modelList;
    }

}
