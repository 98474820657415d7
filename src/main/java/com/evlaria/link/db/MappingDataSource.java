/*
 * Keeps the mapping table, which ties a button row to gestures, each with an action code, extra
 * text and a push state, and converts rows to and from Mapping objects. Gesture and push state are
 * stored as enum ordinals and turned back with values()[n]. Methods reach the database through
 * ButtonSqliteHelper using a context held in a static field, so the static insert depends on a
 * MappingDataSource having been constructed first. onUpgrade rebuilds the table: it copies the
 * rows into a temporary table, drops the old table and renames the copy. Writes run in
 * transactions and log errors instead of throwing.
 */
package com.evlaria.link.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evlaria.link.entities.Button;
import com.evlaria.link.entities.Mapping;
import com.evlaria.link.enums.Gesture;
import com.evlaria.link.enums.PushState;

import java.util.ArrayList;
import java.util.List;

public class MappingDataSource {

    public static final String TABLE_NAME = "mapping";
    public static final String TABLE_NAME_TEMP = "temp";
    private static final String TAG = MappingDataSource.class.getCanonicalName();
    
    private static final String COLUMN_BUTTON_ID = "_buttonId";
    private static final String COLUMN_ACTION = "_action";
    private static final String COLUMN_GESTURE = "_gesture";
    private static final String COLUMN_EXTRA_INFO = "_extraInfo";
    private static final String COLUMN_PUSH_STATE = "_pushState";
    
    /**
     * A row is keyed by button, gesture, action and extra info together. One gesture can therefore
     * carry several actions, but an identical mapping cannot be stored twice. Rows are removed
     * with their button only when SQLite foreign-key enforcement is on.
     */
    private static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME 
                                                + "(" + COLUMN_BUTTON_ID + " INTEGER NOT NULL"
                                                + ", " + COLUMN_ACTION + " INTEGER NOT NULL"
                                                + ", " + COLUMN_GESTURE + " INTEGER NOT NULL"
                                                + ", " + COLUMN_EXTRA_INFO + " TEXT"
                                                + ", " + COLUMN_PUSH_STATE + " TINYINT"
                                                + ", PRIMARY KEY(" + COLUMN_BUTTON_ID + ", " + COLUMN_GESTURE + ", " + COLUMN_ACTION + ", " + COLUMN_EXTRA_INFO + ")"
                                                + " FOREIGN KEY (" + COLUMN_BUTTON_ID + ") REFERENCES "
                                                + "buttons(_id) ON DELETE CASCADE);";

    /**
     * Has the same columns and keys as the main table. It exists only during onUpgrade, where it
     * is filled and then renamed over the main table.
     */
    private static final String TABLE_CREATE_TEMP =   "CREATE TABLE " + TABLE_NAME_TEMP 
                                                        + "(" + COLUMN_BUTTON_ID + " INTEGER NOT NULL"
                                                        + ", " + COLUMN_ACTION + " INTEGER NOT NULL"
                                                        + ", " + COLUMN_GESTURE + " INTEGER NOT NULL"
                                                        + ", " + COLUMN_EXTRA_INFO + " TEXT"
                                                        + ", " + COLUMN_PUSH_STATE + " TINYINT"
                                                        + ", PRIMARY KEY(" + COLUMN_BUTTON_ID + ", " + COLUMN_GESTURE
                                                                           + ", " + COLUMN_ACTION + ", " + COLUMN_EXTRA_INFO + ")"
                                                        + " FOREIGN KEY (" + COLUMN_BUTTON_ID + ") REFERENCES "
                                                        + "buttons(_id) ON DELETE CASCADE);";
    
    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "Inside " + TAG + ".onUpgrade - oldVersion=" + oldVersion + ", newVersion=" + newVersion);
        
        // Only databases at version 1 or below are rebuilt; later versions keep the table as it
        // is.
        if (oldVersion <= 1) {
            db.execSQL(TABLE_CREATE_TEMP);

            List<Mapping> mappings = new ArrayList<Mapping>();
            Cursor cursor = null;
            try {
                // All rows are read into memory first, because the temporary table must be filled
                // before the main table is dropped.
                cursor = db.query(true, TABLE_NAME, ALL_COLUMN, null, null, null, null, null, null);
                if (cursor.getCount() > 0)  {
                    cursor.moveToFirst();
                    while (cursor.isAfterLast() == false) {
                        Mapping mapping = cursorToMapping(cursor);
                        mappings.add(mapping);
                        cursor.moveToNext();
                    }
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Error inside " + TAG + ".onUpgrade - e=" + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            
            try {
                // The copy, drop and rename run in one transaction, so an exception in any step
                // rolls all three back and leaves the original table in place.
                db.beginTransaction();
                for (Mapping mapping : mappings) {
                    ContentValues values = mappingToContentValues(mapping);
                    // db.insert returns -1 instead of throwing when a row fails, so a rejected row
                    // is skipped and the copy goes on.
                    db.insert(TABLE_NAME_TEMP, null, values);
                }
                
                // The drop must follow the copy, and the rename must follow the drop, because the
                // name stays taken until the old table is gone.
                db.execSQL("DROP TABLE " + TABLE_NAME);
                db.execSQL("ALTER TABLE " + TABLE_NAME_TEMP + " RENAME TO " + TABLE_NAME);

                db.setTransactionSuccessful();
                Log.d(TAG, "Inside " + TAG + ".onUpgrade - oldVersion=" + oldVersion + ", newVersion=" + newVersion + ". SUCCEEDED");

            } catch (Exception e) {
                Log.e(TAG, "Error inside " + TAG + ".onUpgrade - e=" + e);
            } finally {
                db.endTransaction();
            }
        }

    }

    /**
     * Column list for full-row reads. cursorToMapping looks columns up by name, so each column it
     * reads must be listed here.
     */
    private static final String[] ALL_COLUMN = new String[] { COLUMN_BUTTON_ID,
        COLUMN_ACTION,
        COLUMN_GESTURE,
        COLUMN_EXTRA_INFO,
        COLUMN_PUSH_STATE
    };

    /**
     * The field is static, so all instances share it, and the last constructor call decides which
     * context every method uses, static ones included.
     */
    private static Context mContext;

    public MappingDataSource(Context context) {
        mContext = context;
    }

    /**
     * Writes every column, with gesture and push state as ordinals; for example, a gesture whose
     * ordinal is 2 is stored as 2. A null gesture or push state throws a NullPointerException
     * here. Reordering either enum changes what the stored rows mean.
     */
    private static ContentValues mappingToContentValues(Mapping mapping) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ACTION, mapping.getAction());
        values.put(COLUMN_GESTURE, mapping.getGesture().ordinal());
        values.put(COLUMN_EXTRA_INFO, mapping.getExtraInfo());
        values.put(COLUMN_BUTTON_ID, mapping.getButtonId());
        values.put(COLUMN_PUSH_STATE, mapping.getPushState().ordinal());
        return values;
    }
    
    /**
     * Sets the button id on the given mapping before storing it, so the caller's object is changed
     * even if the insert then fails. SQLite rejects a row that repeats an existing key, and the
     * method still returns normally.
     */
    public static void insert(Mapping mapping, long buttonId) {
        if (mapping == null) {
            Log.d(TAG, "Error when insert mapping, mapping is null");
            return;
        }
        
        Log.d(TAG, "Inside " + TAG + ".insert - action" + mapping.getAction() + ", gesture=" + mapping.getGesture()
                + ", extraInfos=" + mapping.getExtraInfo());
        
        ButtonSqliteHelper instance = ButtonSqliteHelper.getInstance(mContext);
        SQLiteDatabase db = instance.getWritableDatabase();

        mapping.setButtonId(buttonId);

        try {
            db.beginTransaction();
            
            ContentValues values = mappingToContentValues(mapping);
            
            db.insert(TABLE_NAME, null, values);

            db.setTransactionSuccessful();
           
        } catch (Exception e) {
            Log.e(TAG, "Error inside " + TAG + ".insert - e=" + e);
        } finally {
            db.endTransaction();
        }
    }
    
    public void delete(long buttonId) {
        Log.d(TAG, "Inside " + TAG + ".delete");
        
        ButtonSqliteHelper instance = ButtonSqliteHelper.getInstance(mContext);
        SQLiteDatabase db = instance.getWritableDatabase();
        
        try {
            db.beginTransaction();
            
            // Removes every mapping of the button, whatever the gesture.
            db.delete(TABLE_NAME, COLUMN_BUTTON_ID + "=?", new String[]{Long.toString(buttonId)});
            
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error inside " + TAG + ".delete(" + buttonId + ") - e=" + e);
        } finally {
            db.endTransaction();
        }
    }
    
    public void deleteByGesture(long buttonId, int gestureIndex) {
        Log.d(TAG, "Inside " + TAG + ".delete by gesture");
        
        ButtonSqliteHelper instance = ButtonSqliteHelper.getInstance(mContext);
        SQLiteDatabase db = instance.getWritableDatabase();
        
        try {
            db.beginTransaction();
            
            // Removes only the button's mappings for one gesture. gestureIndex must be the stored
            // ordinal; for example, Gesture.values()[k] is matched by k.
            db.delete(TABLE_NAME, COLUMN_BUTTON_ID + "=? AND " + COLUMN_GESTURE + "=?", new String[]{Long.toString(buttonId), Integer.toString(gestureIndex)});
            
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error inside " + TAG + ".delete(" + buttonId + ") - e=" + e);
        } finally {
            db.endTransaction();
        }
    }
    
    public void deleteMappingBySerial(String serialNumber) {
        Log.d(TAG, "Inside " + TAG + ".delete by serial");
        
        // Get button id
        ButtonsDataSource mDataSource = new ButtonsDataSource(mContext);
        // An unknown serial deletes nothing.
        Button button = mDataSource.getButtonBySerial(serialNumber);
        if (button != null) {
            delete(button.getId());
        }
    }
    
    /**
     * Reads only the current row; callers move the cursor. An ordinal outside the enum's range
     * throws ArrayIndexOutOfBoundsException, which both callers catch and log.
     */
    private static Mapping cursorToMapping(Cursor cursor) {
        Mapping mapping = new Mapping();
        mapping.setAction(cursor.getInt(cursor.getColumnIndex(COLUMN_ACTION)));
        mapping.setExtraInfo(cursor.getString(cursor.getColumnIndex(COLUMN_EXTRA_INFO)));
        mapping.setButtonId(cursor.getLong(cursor.getColumnIndex(COLUMN_BUTTON_ID)));
        int gestureIndex = cursor.getInt(cursor.getColumnIndex(COLUMN_GESTURE));
        mapping.setGesture(Gesture.values()[gestureIndex]);
        int pushStateIndex = cursor.getInt(cursor.getColumnIndex(COLUMN_PUSH_STATE));
        mapping.setPushState(PushState.values()[pushStateIndex]);
        
        return mapping;
    }
    
    /**
     * An unknown serial gives an empty list, not null.
     */
    public List<Mapping> getMappingsByButtonSerial(String buttonSerial) {
        List<Mapping> mappings = new ArrayList<Mapping>();
        ButtonsDataSource mDataSource = new ButtonsDataSource(mContext);
        Button button = mDataSource.getButtonBySerial(buttonSerial);
        if (button != null) {
            mappings = getMappingsByButtonId(button.getId());
        }
        
        return mappings;
    }
    
    public List<Mapping> getMappingsByButtonId(long buttonId) {
        List<Mapping> mappings = new ArrayList<Mapping>();
        ButtonSqliteHelper instance = ButtonSqliteHelper.getInstance(mContext);
        SQLiteDatabase db = instance.getReadableDatabase();
        Cursor cursor = null;
        try {
            // Distinct query over all columns for one button. It has no ORDER BY, so the list
            // follows SQLite's row order.
            cursor = db.query(true, TABLE_NAME, ALL_COLUMN, COLUMN_BUTTON_ID + "=?", new String[] {Long.toString(buttonId)}, null, null, null, null);
            if (cursor.getCount() > 0)  {
                cursor.moveToFirst();
                // If a row fails to convert, the exception ends the loop, and the rows added so
                // far are returned.
                while (cursor.isAfterLast() == false) {
                    Mapping mapping = cursorToMapping(cursor);
                    mappings.add(mapping);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error inside " + TAG + ".getMappingsByButtonId - e=" + e);
        }  finally {
            if (cursor != null) {
                cursor.close();
            }
        }        
        
        return mappings;
    }
    
    /**
     * Sets the same push state on every mapping of the button; for example, a button with three
     * gesture mappings has all three rows changed.
     */
    public void updatePushState(long buttonId, PushState pushState) {
        ButtonSqliteHelper instance = ButtonSqliteHelper.getInstance(mContext);
        SQLiteDatabase db = instance.getWritableDatabase();
        
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(COLUMN_PUSH_STATE, pushState.ordinal());
            db.update(TABLE_NAME, values, COLUMN_BUTTON_ID + "=?", new String[]{Long.toString(buttonId)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error inside " + TAG + ".updatePushState - e=" + e);
        } finally {
            db.endTransaction();
        }
    }

}
