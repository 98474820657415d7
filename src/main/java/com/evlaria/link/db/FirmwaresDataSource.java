/*
 * Stores firmware records in a SQLite table and turns them back into Firmware objects. Each row
 * holds a device-model foreign key. Writes look up the firmware's model name through
 * ButtonModelsDataSource to get a row id, and reads turn that id back into a name the same way.
 * Every method opens the database through the shared ButtonSqliteHelper instance, and the table
 * exists only after onCreate has run on that database. Writes run inside a transaction that
 * commits only when no exception is thrown; errors are logged, not rethrown.
 */
package com.evlaria.link.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evlaria.link.entities.ButtonModel;
import com.evlaria.link.entities.Firmware;

import java.util.Calendar;

public class FirmwaresDataSource {

    public static final String TABLE_NAME = "firmwares";
    private static final String TAG = FirmwaresDataSource.class.getSimpleName();

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_CHANGELOG = "_changelog";
    private static final String COLUMN_CHECKSUM = "_checksum";
    private static final String COLUMN_CREATED_AT = "_createdAt";
    private static final String COLUMN_DEVICE_MODEL = "_deviceModel";
    
    private static final String COLUMN_DOWNLOAD_URL = "_downloadUrl";
    private static final String COLUMN_IS_LATEST = "_isLatest";
    private static final String COLUMN_UPDATED_AT = "_updatedAt";
    private static final String COLUMN_VERSION_NUM = "_versionNum";
    
    /**
     * Dates are kept as epoch milliseconds in INTEGER columns, and the latest flag as a TINYINT
     * holding 1 or 0. The foreign key makes deleting a models row remove its firmwares, but SQLite
     * applies that cascade only when foreign-key enforcement is switched on for the connection.
     */
    private static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME 
            + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
            + ", " + COLUMN_CHANGELOG + " TEXT"
            + ", " + COLUMN_CHECKSUM + " VARCHAR(32)"
            + ", " + COLUMN_CREATED_AT + " INTEGER"
            + ", " + COLUMN_DEVICE_MODEL + " INTEGER NOT NULL"
            + ", " + COLUMN_DOWNLOAD_URL + " TEXT"
            + ", " + COLUMN_IS_LATEST + " TINYINT"
            + ", " + COLUMN_UPDATED_AT + " INTEGER"
            + ", " + COLUMN_VERSION_NUM + " TEXT"
            + ", FOREIGN KEY (" + COLUMN_DEVICE_MODEL + ") REFERENCES "
                                + "models(" + COLUMN_ID + ") ON DELETE CASCADE);";

    /**
     * Runs the DDL above; the statement has no IF NOT EXISTS, so running it on a database that
     * already has the table throws.
     */
    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Do nothing now
    }
    
    private Context mContext;
    /**
     * Projection for full-row reads. cursorToFirmware looks each column up by name, so the order
     * here does not matter, but every column it reads must be listed.
     */
    private static final String[] ALL_COLUMNS = new String[] {
        COLUMN_ID,
        COLUMN_CHANGELOG,
        COLUMN_CHECKSUM,
        COLUMN_CREATED_AT,
        COLUMN_DEVICE_MODEL,
        COLUMN_DOWNLOAD_URL,
        COLUMN_IS_LATEST,
        COLUMN_UPDATED_AT,
        COLUMN_VERSION_NUM
    };
    
    //-------------------------------------------------------------------------
    public FirmwaresDataSource(Context context) {
        // The context is only handed on to ButtonSqliteHelper and ButtonModelsDataSource, and it
        // is kept for the object's whole life.
        mContext = context;
    }
    
    //-------------------------------------------------------------------------
    public long insert(Firmware firmware) {
        // Stays -1 when no row is stored, both when db.insert fails and when an exception is
        // caught before it.
        long insertId = -1L;
        ButtonSqliteHelper instance = ButtonSqliteHelper.getInstance(mContext);
        SQLiteDatabase db = instance.getWritableDatabase();
        
        try {
            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put(COLUMN_CHANGELOG, firmware.getChangeLog());
            values.put(COLUMN_CHECKSUM, firmware.getChecksum());
            // A null date is stored as 0, which cursorToFirmware reads as no date: createdAt null
            // becomes 0, and setCreatedAt is then never called on read.
            values.put(COLUMN_CREATED_AT, firmware.getCreatedAt() == null ? 0 : firmware.getCreatedAt().getTime());
            
            ButtonModelsDataSource modelsDataSource = new ButtonModelsDataSource(mContext);
            ButtonModel buttonModel = modelsDataSource.getModelByName(firmware.getDeviceModel());
            // When no model has this name the column is left out; because the schema declares it
            // NOT NULL, SQLite rejects the row and db.insert returns -1, which becomes the result.
            if (buttonModel != null) {
                values.put(COLUMN_DEVICE_MODEL, buttonModel.getId());
            }
            
            values.put(COLUMN_DOWNLOAD_URL, firmware.getDownloadUrl());
            // The boolean is stored as 1 or 0 and read back with getInt > 0.
            values.put(COLUMN_IS_LATEST, firmware.isLatest());
            values.put(COLUMN_UPDATED_AT, firmware.getUpdatedAt() != null ? firmware.getUpdatedAt().getTime() : 0);
            values.put(COLUMN_VERSION_NUM, firmware.getVersionNum());
            
            insertId = db.insert(TABLE_NAME, null, values);
            
            // Reached only when nothing above threw, so endTransaction in the finally block
            // commits in that case and rolls back otherwise.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error inside " + TAG + ".insert - e=" + e);
        } finally {
            db.endTransaction();
        }
        
        return insertId;
    }
    
    //-------------------------------------------------------------------------
    public void delete(int id) {
        ButtonSqliteHelper instance = ButtonSqliteHelper.getInstance(mContext);
        SQLiteDatabase db = instance.getWritableDatabase();
        
        try {
            db.beginTransaction();
            
            // Deletes by primary key; an id with no row deletes nothing and is not reported.
            db.delete(TABLE_NAME, COLUMN_ID + "=?", new String[]{Long.toString(id)});
            
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error inside " + TAG + ".delete(" + id + ") - e=" + e);
        } finally {
            db.endTransaction();
        }
    }
    
    //-------------------------------------------------------------------------
    public void update(Firmware firmware) {
        ButtonSqliteHelper instance = ButtonSqliteHelper.getInstance(mContext);
        SQLiteDatabase db = instance.getWritableDatabase();
        
        try {
            db.beginTransaction();

            ContentValues values = new ContentValues();
            // The id is both written and used in the WHERE clause, so the row keeps its key.
            values.put(COLUMN_ID, firmware.getId());
            values.put(COLUMN_CHANGELOG, firmware.getChangeLog());
            values.put(COLUMN_CHECKSUM, firmware.getChecksum());
            values.put(COLUMN_CREATED_AT, firmware.getCreatedAt() == null ? 0 : firmware.getCreatedAt().getTime());
            
            ButtonModelsDataSource modelsDataSource = new ButtonModelsDataSource(mContext);
            ButtonModel buttonModel = modelsDataSource.getModelByName(firmware.getDeviceModel());
            // With no matching model the device-model column is not part of the update, so the row
            // keeps its earlier model.
            if (buttonModel != null) {
                values.put(COLUMN_DEVICE_MODEL, buttonModel.getId());
            }
            
            values.put(COLUMN_DOWNLOAD_URL, firmware.getDownloadUrl());
            values.put(COLUMN_IS_LATEST, firmware.isLatest());
            values.put(COLUMN_UPDATED_AT, firmware.getUpdatedAt() != null ? firmware.getUpdatedAt().getTime() : 0);
            values.put(COLUMN_VERSION_NUM, firmware.getVersionNum());
            
            // Affects at most one row, since _id is the primary key; an id with no row changes
            // nothing and gives no error.
            db.update(TABLE_NAME, values, COLUMN_ID + "=?", new String[]{Long.toString(firmware.getId())});
            
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error inside " + TAG + ".update - e=" + e);
        } finally {
            db.endTransaction();
        }
    }
    
    //-------------------------------------------------------------------------
    public Firmware getFirmwareByModel(String deviceModel) {
        // Looks the name up as a models row id first; an unknown name returns null, the same
        // result as a known model with no firmware.
        ButtonModelsDataSource buttonModelsDataSource = new ButtonModelsDataSource(mContext);
        ButtonModel model = buttonModelsDataSource.getModelByName(deviceModel);
        Firmware firmware = null;
        
        if (model != null) {
            firmware = getFirmwareByModel(model.getId());
        }
        
        return firmware;
    }
    
    //-------------------------------------------------------------------------
    public Firmware getFirmwareByModel(long modelId) {
        Firmware firmware = null;
        ButtonSqliteHelper instance = ButtonSqliteHelper.getInstance(mContext);
        SQLiteDatabase db = instance.getReadableDatabase();
        Cursor cursor = null;
        try {
            // Only the first row of the result is used, because cursorToFirmware moves to it. With
            // several firmwares for one model, which one comes back depends on SQLite's row order.
            cursor = db.query(true, TABLE_NAME, ALL_COLUMNS, COLUMN_DEVICE_MODEL + "=?", new String[] { Long.toString(modelId) }, null, null, null, null);
            if (cursor.getCount() > 0)  {
                firmware = cursorToFirmware(cursor);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error inside " + TAG + ".getFirmwareByModel(" + modelId + ") - e=" + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return firmware;
    }
    
    //-------------------------------------------------------------------------
    public String getDownloadUrl(int modelId) {
        String downloadUrl = null;
        ButtonSqliteHelper instance = ButtonSqliteHelper.getInstance(mContext);
        SQLiteDatabase db = instance.getReadableDatabase();
        Cursor cursor = null;
        try {
            // Reads just the download URL column instead of building a whole Firmware; null means
            // no row for the model, or an error.
            cursor = db.query(true, TABLE_NAME, new String[] { COLUMN_DOWNLOAD_URL }, COLUMN_DEVICE_MODEL + "=?", new String[] {Long.toString(modelId)}, null, null, null, null);
            if (cursor.getCount() > 0)  {
                // Only the first matching row is used.
                cursor.moveToFirst();
                downloadUrl = cursor.getString(cursor.getColumnIndex(COLUMN_DOWNLOAD_URL));
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error inside " + TAG + ".getDownloadUrl(" + modelId + ") - e=" + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return downloadUrl;
    }
    
    //-------------------------------------------------------------------------
    private Firmware cursorToFirmware(Cursor cursor) {
        // Moves to the first row itself, so callers need not position the cursor, and it closes
        // the cursor before returning.
        cursor.moveToFirst();
        Firmware firmware = new Firmware();

        firmware.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
        firmware.setChangeLog(cursor.getString(cursor.getColumnIndex(COLUMN_CHANGELOG)));
        firmware.setChecksum(cursor.getString(cursor.getColumnIndex(COLUMN_CHECKSUM)));
        
        // The stored model id is turned back into a name by a second lookup; if that models row is
        // gone, the firmware's device model is left unset.
        long modelId = cursor.getLong(cursor.getColumnIndex(COLUMN_DEVICE_MODEL));
        ButtonModelsDataSource buttonModelsDataSource = new ButtonModelsDataSource(mContext);
        ButtonModel model = buttonModelsDataSource.getModelById(modelId);
        if (model != null) {
            firmware.setDeviceModel(model.getName());
        }
        
        firmware.setIsLatest(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_LATEST)) > 0);
        firmware.setDownloadUrl(cursor.getString(cursor.getColumnIndex(COLUMN_DOWNLOAD_URL)));
        firmware.setVersionNum(cursor.getString(cursor.getColumnIndex(COLUMN_VERSION_NUM)));
        
        // Only positive values become dates, so the 0 written for a null date leaves the field
        // unset. getTime returns a new Date on each call, so the two dates do not share an object
        // even though cal is reused.
        long timeMillis = cursor.getLong(cursor.getColumnIndex(COLUMN_CREATED_AT));
        Calendar cal = Calendar.getInstance();
        if (timeMillis > 0) {
            cal.setTimeInMillis(timeMillis);
            firmware.setCreatedAt(cal.getTime());
        }
        
        timeMillis = cursor.getLong(cursor.getColumnIndex(COLUMN_UPDATED_AT));
        if (timeMillis > 0) {
            cal.setTimeInMillis(timeMillis);
            firmware.setUpdatedAt(cal.getTime());
        }
        
        cursor.close();
        return firmware;
    }
}
