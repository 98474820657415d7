/*
 * Declares the schema of a ringtone table that links a button and gesture to a ringtone name, with
 * an optional serial number and extension; only constants are defined, with no methods.
 */
package com.evlaria.link.db;

public class RingtoneDataSource {

    public static final String TABLE_NAME = "ringtone";
    private static final String TAG = MappingDataSource.class.getSimpleName();
    
    private static final String COLUMN_BUTTON_ID = "_buttonId";
    private static final String COLUMN_RINGTONE_NAME = "_ringtoneName";
    private static final String COLUMN_GESTURE = "_gesture";
    private static final String COLUMN_SERIAL_NUMBER = "_serialNumber";
    private static final String COLUMN_EXTENSION = "_extension";
    
    /**
     * The key on button and gesture allows one ringtone per gesture of a button. Rows are removed
     * with their button only when SQLite foreign-key enforcement is on.
     */
    private static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME 
                                                + "(" + COLUMN_BUTTON_ID + " INTEGER NOT NULL"
                                                + ", " + COLUMN_RINGTONE_NAME + " TEXT NOT NULL"
                                                + ", " + COLUMN_GESTURE + " INTEGER NOT NULL"
                                                + ", " + COLUMN_SERIAL_NUMBER + " TEXT"
                                                + ", " + COLUMN_EXTENSION + " TEXT"
                                                + ", PRIMARY KEY(" + COLUMN_BUTTON_ID + ", " + COLUMN_GESTURE + ")"
                                                + " FOREIGN KEY (" + COLUMN_BUTTON_ID + ") REFERENCES "
                                                + "buttons(_id) ON DELETE CASCADE);";
    
    /**
     * Lists every table column, for full-row queries.
     */
    private static final String[] ALL_COLUMN = new String[] { COLUMN_BUTTON_ID,
        COLUMN_RINGTONE_NAME,
        COLUMN_GESTURE,
        COLUMN_SERIAL_NUMBER,
        COLUMN_EXTENSION
    };


}
