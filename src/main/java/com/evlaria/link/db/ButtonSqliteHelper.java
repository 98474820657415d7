/*
 * One shared SQLiteOpenHelper for buttonlink.db at version 3. It passes table creation and
 * upgrades on to each data source's static hooks, turns on foreign key enforcement, and can empty
 * all six tables in one transaction.
 */
package com.evlaria.link.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ButtonSqliteHelper extends SQLiteOpenHelper {

    private static final String TAG = ButtonSqliteHelper.class.getSimpleName();

    public static final String DATABASE_NAME = "buttonlink.db";
    public static final int DATABASE_VERSION = 3;

    /**
     * Created lazily by getInstance and then reused; only the Context from the first call is kept.
     */
    private static ButtonSqliteHelper mInstance = null;

    private ButtonSqliteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that concurrent first calls still create a single helper.
     */
    public synchronized static ButtonSqliteHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ButtonSqliteHelper(context);
        }
        return mInstance;
    }

    /**
     * Foreign keys are turned on here for writable connections, and also in onConfigure, which the
     * framework calls before onCreate and onUpgrade.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.setForeignKeyConstraintsEnabled(true);
    }

    /**
     * Runs only when the database file does not exist yet; each data source creates its own table.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.d(TAG, "Inside " + TAG + ".onCreate");
        ButtonModelsDataSource.onCreate(database);
        ButtonsDataSource.onCreate(database);
        FirmwaresDataSource.onCreate(database);
        SetupLogDataSource.onCreate(database);
        MappingDataSource.onCreate(database);
        ConfigDataSource.onCreate(database);
    }

    /**
     * Each data source decides from oldVersion what to change; for example, the config table is
     * created when upgrading from below 3, and the models table is left as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion,
            int newVersion) {
        ButtonModelsDataSource.onUpgrade(database, oldVersion, newVersion);
        ButtonsDataSource.onUpgrade(database, oldVersion, newVersion);
        FirmwaresDataSource.onUpgrade(database, oldVersion, newVersion);
        SetupLogDataSource.onUpgrade(database, oldVersion, newVersion);
        MappingDataSource.onUpgrade(database, oldVersion, newVersion);
        ConfigDataSource.onUpgrade(database, oldVersion, newVersion);
    }
    
    /**
     * Deletes the rows but keeps the tables. The whole clear is one transaction, so if any delete
     * throws, none of the deletions are kept and the error is only logged.
     */
    public void clearData() {
        SQLiteDatabase database = mInstance.getWritableDatabase();
        try {
            database.beginTransaction();
            database.delete(ButtonModelsDataSource.TABLE_NAME, null, null);
            // These table names are written out here and must match the names their data sources
            // create.
            database.delete("buttons", null, null);
            database.delete("firmwares", null, null);
            database.delete("setuplog", null, null);
            database.delete("mapping", null, null);
            database.delete(ConfigDataSource.TABLE_NAME, null, null);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error inside " + TAG + ".clearData - e=" + e);
        } finally {
            database.endTransaction();
        }
    }

}
