/*
 * Stores button devices as rows of an SQLite table named "buttons", and converts Button objects to
 * rows and back. The static onCreate and onUpgrade work on a raw SQLiteDatabase, while all
 * instance reads and writes go through ButtonContentProvider via the ContentResolver. A full
 * Button is assembled from three other stores: the models table turns the model name into a row id
 * and back, MappingDataSource keeps the mapping list keyed by the button row id, and
 * ConfigDataSource keeps a per-serial "true"/"false" tracker flag. Writes go through
 * constructValues to the provider and then to those stores, and reads go through cursorToButton,
 * which queries them again for each row.
 */
package com.evlaria.link.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.evlaria.link.entities.Button;
import com.evlaria.link.entities.ButtonModel;
import com.evlaria.link.entities.Mapping;
import com.evlaria.link.enums.ButtonType;
import com.evlaria.link.enums.LinkStatus;
import com.evlaria.link.enums.PushState;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An instance holds only a Context, so it is cheap to create; every method builds the helper data
 * sources it needs on each call.
 */
public class ButtonsDataSource {

  private static final String TAG = ButtonsDataSource.class.getSimpleName();
  /**
   * Used both to reach the ContentResolver and to construct the model, mapping and config data
   * sources, so it must stay valid as long as this object is used.
   */
  private Context mContext;

  // Column names
  public static final String COLUMN_ID = "_id";
  public static final String COLUMN_BUTTON_ID = "_buttonId";
  public static final String COLUMN_SERIAL_NUM = "_serialNum";
  public static final String COLUMN_SERVER_ID = "_serverId";
  /**
   * Holds the integer from ButtonType.getValue(), read back through ButtonType.fromInt, so those
   * two must stay inverse to each other.
   */
  public static final String COLUMN_MODE = "_mode";
  public static final String COLUMN_LAST_LOC = "_lastLocation";
  /**
   * Holds LinkStatus.ordinal(); cursorToButton indexes LinkStatus.values() with it, so reordering
   * or removing enum constants changes the meaning of stored rows.
   */
  public static final String COLUMN_LINK_STATUS = "_linkStatus";
  public static final String COLUMN_FW_VERSION = "_fwVersion";
  public static final String COLUMN_BATT_LAST_READ = "_battLastRead";
  public static final String COLUMN_BATT_LAST_VAL = "_battLastVal";
  public static final String COLUMN_IS_ACTIVITY_TRACKER = "_isActivityTracker";
  /**
   * Holds the _id of a row in the models table, not the model name; constructValues and
   * cursorToButton translate between the two.
   */
  public static final String COLUMN_DEVICE_MODEL = "_deviceModel";
  public static final String COLUMN_LAST_TIME_CONNECTED = "_lastTimeConnected";
  public static final String COLUMN_CLIENT_UPDATED_AT = "_clientUpdatedAt";
  public static final String COLUMN_SERVER_UPDATED_AT = "_serverUpdatedAt";
  public static final String COLUMN_CREATED_AT = "_createdAt";
  /**
   * Holds PushState.ordinal(); the serial and button list queries exclude rows whose value equals
   * the UNLINKING ordinal.
   */
  public static final String COLUMN_PUSH_STATE = "_pushState";
  public static final String COLUMN_MAPPINGS_CREATED_AT = "_mappingsCreatedAt";
  public static final String COLUMN_MAPPINGS_UPDATED_AT = "_mappingsUpdatedAt";
  /**
   * Text form of the button's extra infos, written from getExtraInfoString() and read back through
   * setExtraInfos; tables from version 2 or older lack this column.
   */
  public static final String COLUMN_EXTRA_INFOS = "_extraInfos";

  // Table name
  public static final String TABLE_NAME = "buttons";
  
  /**
   * Serial numbers are NOT NULL and UNIQUE, so a second row with the same serial is refused by
   * SQLite. The model foreign key cascades deletes from models only when foreign key enforcement
   * is switched on for the connection, which SQLite leaves off by default.
   */
  private static final String TABLE_CREATE = 
      "CREATE TABLE " + TABLE_NAME + "(" +
          COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
          COLUMN_BUTTON_ID + " TEXT, " +                          // buttonId
          COLUMN_SERIAL_NUM + " TEXT NOT NULL UNIQUE, " +         // serialNum
          COLUMN_SERVER_ID + " TEXT, " +                          // serverId
          COLUMN_MODE + " INTEGER, " +                            // mode
          COLUMN_LAST_LOC + " TEXT, " +                           // lastLocation
          COLUMN_LINK_STATUS + " INTEGER, " +                     // linkStatus
          COLUMN_FW_VERSION + " TEXT, " +                         // firmwareVer
          COLUMN_BATT_LAST_READ + " INTEGER, " +                  // battLastRead
          COLUMN_BATT_LAST_VAL + " INTEGER, " +                   // battLastVal
          COLUMN_IS_ACTIVITY_TRACKER + " TINYINT, " +             // isActivityTracker
          COLUMN_DEVICE_MODEL + " INTEGER, " +                    // model
          COLUMN_LAST_TIME_CONNECTED + " INTEGER, " +             // lastTimeConnected
          COLUMN_CREATED_AT + " REAL, " +                         // create at
          COLUMN_SERVER_UPDATED_AT + " REAL, " +                  // server update at
          COLUMN_CLIENT_UPDATED_AT + " REAL, " +                  // client update at
          COLUMN_PUSH_STATE + " TINYINT, " +                      // push state
          COLUMN_MAPPINGS_CREATED_AT + " REAL, " +                // mappings create at
          COLUMN_MAPPINGS_UPDATED_AT + " REAL, " +                // mappings update at
          COLUMN_EXTRA_INFOS + " TEXT, " +                        // extra infos
          "FOREIGN KEY ("+ COLUMN_DEVICE_MODEL +") REFERENCES models(_id) ON DELETE CASCADE" +
          ");";

  // Temporary table used when upgrading from version 2 or older
  public static final String TABLE_NAME_TEMP = "temp";
  /**
   * Column for column the same schema as TABLE_CREATE, so that after the upgrade renames it to
   * "buttons" the table matches one built by onCreate on a fresh install.
   */
  private static final String TABLE_CREATE_TEMP =
      "CREATE TABLE " + TABLE_NAME_TEMP + "(" +
          COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
          COLUMN_BUTTON_ID + " TEXT, " +                          // buttonId
          COLUMN_SERIAL_NUM + " TEXT NOT NULL UNIQUE, " +         // serialNum
          COLUMN_SERVER_ID + " TEXT, " +                          // serverId
          COLUMN_MODE + " INTEGER, " +                            // mode
          COLUMN_LAST_LOC + " TEXT, " +                           // lastLocation
          COLUMN_LINK_STATUS + " INTEGER, " +                     // linkStatus
          COLUMN_FW_VERSION + " TEXT, " +                         // firmwareVer
          COLUMN_BATT_LAST_READ + " INTEGER, " +                  // battLastRead
          COLUMN_BATT_LAST_VAL + " INTEGER, " +                   // battLastVal
          COLUMN_IS_ACTIVITY_TRACKER + " TINYINT, " +             // isActivityTracker
          COLUMN_DEVICE_MODEL + " INTEGER, " +                    // model
          COLUMN_LAST_TIME_CONNECTED + " INTEGER, " +             // lastTimeConnected
          COLUMN_CREATED_AT + " REAL, " +                         // create at
          COLUMN_SERVER_UPDATED_AT + " REAL, " +                  // server update at
          COLUMN_CLIENT_UPDATED_AT + " REAL, " +                  // client update at
          COLUMN_PUSH_STATE + " TINYINT, " +                      // push state
          COLUMN_MAPPINGS_CREATED_AT + " REAL, " +                // mappings create at
          COLUMN_MAPPINGS_UPDATED_AT + " REAL, " +                // mappings update at
          COLUMN_EXTRA_INFOS + " TEXT, " +                        // extra infos
          "FOREIGN KEY ("+ COLUMN_DEVICE_MODEL +") REFERENCES models(_id) ON DELETE CASCADE" +
          ");";

  // All existed columns
  public static final String[] ALL_COLUMNS = {
      COLUMN_ID,
      COLUMN_BUTTON_ID,
      COLUMN_SERVER_ID,
      COLUMN_SERIAL_NUM,
      COLUMN_MODE,
      COLUMN_LAST_LOC,
      COLUMN_LINK_STATUS,
      COLUMN_FW_VERSION,
      COLUMN_BATT_LAST_READ,
      COLUMN_BATT_LAST_VAL,
      COLUMN_IS_ACTIVITY_TRACKER,
      COLUMN_DEVICE_MODEL,
      COLUMN_LAST_TIME_CONNECTED,
      COLUMN_CREATED_AT,
      COLUMN_SERVER_UPDATED_AT,
      COLUMN_CLIENT_UPDATED_AT,
      COLUMN_PUSH_STATE,
      COLUMN_MAPPINGS_CREATED_AT,
      COLUMN_MAPPINGS_UPDATED_AT,
      COLUMN_EXTRA_INFOS
  };

  // All existed columns of old button table
  private static final String[] ALL_COLUMNS_OLD = {
      COLUMN_ID,
      COLUMN_BUTTON_ID,
      COLUMN_SERVER_ID,
      COLUMN_SERIAL_NUM,
      COLUMN_MODE,
      COLUMN_LAST_LOC,
      COLUMN_LINK_STATUS,
      COLUMN_FW_VERSION,
      COLUMN_BATT_LAST_READ,
      COLUMN_BATT_LAST_VAL,
      COLUMN_IS_ACTIVITY_TRACKER,
      COLUMN_DEVICE_MODEL,
      COLUMN_LAST_TIME_CONNECTED,
      COLUMN_CREATED_AT,
      COLUMN_SERVER_UPDATED_AT,
      COLUMN_CLIENT_UPDATED_AT,
      COLUMN_PUSH_STATE,
      COLUMN_MAPPINGS_CREATED_AT,
      COLUMN_MAPPINGS_UPDATED_AT
  };

  /**
   * Runs the create statement once; the models table named by the foreign key is not created here.
   */
  public static void onCreate(SQLiteDatabase database) {
    database.execSQL(TABLE_CREATE);
  }

  /**
   * Rebuilds the table in place for databases at version 2 or older: it reads every old row into
   * memory, creates the temp table with the current schema, copies the rows over, drops the old
   * table and renames temp to "buttons". Newer versions pass through unchanged.
   */
  public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    Log.d(TAG, "Inside " + TAG + ".onUpgrade - oldVersion=" + oldVersion + ", newVersion="
        + newVersion);
    // Any oldVersion of 2 or less takes the same path, for example an upgrade from 1 to 5 as well
    // as from 2 to 3.
    if (oldVersion <= 2) {
      
      // create temp table
      database.execSQL(TABLE_CREATE_TEMP); 
      
      // get old data
      Cursor cursor = null;
      // The rows are buffered in memory so the read cursor is closed before the source table is
      // dropped.
      List<Button> buttonList = new ArrayList<Button>();
      try {
        // ALL_COLUMNS_OLD is ALL_COLUMNS without _extraInfos, so the query can run against a table
        // that has no such column; distinct is true.
        cursor = database.query(true, TABLE_NAME, ALL_COLUMNS_OLD, null, null, null, null, null, null);
        if (cursor != null) {
          // On an empty table moveToFirst fails and isAfterLast is already true, so the loop adds
          // nothing and an empty temp table replaces the old one.
          cursor.moveToFirst();
          while (!cursor.isAfterLast()) {
            Button button = cursorToButtonOld(cursor);
            buttonList.add(button);
            cursor.moveToNext();
          }
        }
      } catch (Exception e) {
        // A read failure is only logged; buttonList keeps whatever rows were converted before it,
        // and the copy step below still runs with them.
        Log.e(TAG, "Error inside " + TAG + ".onUpgrade - e=" + e);
      } finally {
        if (cursor != null)
           cursor.close();
      }
      
      // copy data to temp
      try {
        // Copy, drop and rename run in one transaction, so a failure in any of them leaves the old
        // table as it was.
        database.beginTransaction();
        for (Button button : buttonList) {
          // The old row id is carried over whenever it is above zero, so mapping rows that
          // reference button ids still point to the same buttons after the rebuild.
          ContentValues contentValues = buttonToContentValuesOld(button);
          database.insert(TABLE_NAME_TEMP, null, contentValues);
        }
        // drop buttons table
        database.execSQL("DROP TABLE " + TABLE_NAME);
        
        // rename temp to button
        database.execSQL("ALTER TABLE " + TABLE_NAME_TEMP + " RENAME TO " + TABLE_NAME);
        
        // Reached only when every insert, the drop and the rename finished without throwing;
        // otherwise endTransaction rolls the whole block back.
        database.setTransactionSuccessful();
        Log.d(TAG, "Inside " + TAG + ".onUpgrade - oldVersion=" + oldVersion + ", newVersion="
            + newVersion + ". SUCCEEDED");
      } catch (Exception e) {
        Log.e(TAG, "Error inside " + TAG + ".onUpgrade - e=" + e);
      } finally {
        database.endTransaction();
      }
    }
  }

  public ButtonsDataSource(Context context) {
    mContext = context;
  }

  /**
   * Writes each mapping of the button under the given row id; getMappings() must not return null,
   * and an empty list writes nothing.
   */
  private void insertMappings(Button button, long buttonId) {
    if (button.getMappings().size() > 0) {
      MappingDataSource mappingDataSource = new MappingDataSource(mContext);
      for (Mapping mapping : button.getMappings()) {
        mappingDataSource.insert(mapping, buttonId);
      }
    }
  }

  /**
   * Removes every mapping row stored for the given button row id through MappingDataSource.delete.
   */
  private void deleteMappings(long buttonId) {
    MappingDataSource mappingDataSource = new MappingDataSource(mContext);
    mappingDataSource.delete(buttonId);
  }

  /**
   * Turns a Button into a full set of column values for both insert and update; the row id is left
   * out for new buttons so the AUTOINCREMENT key assigns one.
   */
  public ContentValues constructValues(Button button) {
    ContentValues values = new ContentValues();
    // An id of zero or less means the button has no row yet; for example a Button with id 0 is
    // inserted with a fresh id such as 18.
    if (button.getId() > 0) {
      values.put(ButtonsDataSource.COLUMN_ID, button.getId());
    }
    values.put(ButtonsDataSource.COLUMN_BUTTON_ID, button.getButtonId());
    values.put(ButtonsDataSource.COLUMN_SERVER_ID, button.getServerId());
    values.put(ButtonsDataSource.COLUMN_BATT_LAST_READ, button.getBattLastRead());
    values.put(ButtonsDataSource.COLUMN_BATT_LAST_VAL, button.getBattLastVal());
    values.put(ButtonsDataSource.COLUMN_CLIENT_UPDATED_AT, button.getClientUpdatedAt());
    values.put(ButtonsDataSource.COLUMN_CREATED_AT, button.getCreatedAt());

    // The model name is resolved to its models row id; when no model of that name is found the
    // column is omitted, so an insert stores null and an update keeps the old value.
    ButtonModelsDataSource mModelsDataSource = new ButtonModelsDataSource(mContext);
    ButtonModel deviceModel = mModelsDataSource.getModelByName(button.getModel());
    if (deviceModel != null) {
      values.put(ButtonsDataSource.COLUMN_DEVICE_MODEL, deviceModel.getId());
    }

    // The boolean is stored as 1 or 0; cursorToButton treats any value above zero as true.
    values.put(ButtonsDataSource.COLUMN_IS_ACTIVITY_TRACKER, button.isActivityTracker());
    values.put(ButtonsDataSource.COLUMN_FW_VERSION, button.getFirmwareVer());
    values.put(ButtonsDataSource.COLUMN_LAST_TIME_CONNECTED, button.getLastTimeConnected());
    // Ordinal storage; getLinkStatus() and getPushState() below must not return null or this
    // throws a NullPointerException.
    values.put(ButtonsDataSource.COLUMN_LINK_STATUS, button.getLinkStatus().ordinal());
    values.put(ButtonsDataSource.COLUMN_MODE, button.getMode().getValue());
    values.put(ButtonsDataSource.COLUMN_SERIAL_NUM, button.getSerialNum());
    // The button's updatedAt value is the server-side update time and goes to _serverUpdatedAt,
    // not to _clientUpdatedAt.
    values.put(ButtonsDataSource.COLUMN_SERVER_UPDATED_AT, button.getUpdatedAt());
    values.put(ButtonsDataSource.COLUMN_PUSH_STATE, button.getPushState().ordinal());
    // The location is stored as the string from getLocationString() and read back through
    // setLastLocation.
    values.put(ButtonsDataSource.COLUMN_LAST_LOC, button.getLocationString());
    values.put(ButtonsDataSource.COLUMN_MAPPINGS_CREATED_AT, button.getMappingsCreatedAt());
    values.put(ButtonsDataSource.COLUMN_MAPPINGS_UPDATED_AT, button.getMappingsUpdatedAt());
    values.put(ButtonsDataSource.COLUMN_EXTRA_INFOS, button.getExtraInfoString());

    return values;
  }

  /**
   * Inserts the button row through the provider, then its mappings, then its tracker flag, and
   * returns the new row id or -1 when the provider returns no Uri.
   */
  public long insert(Button button) {
    Log.d(TAG, "Inside " + TAG + ".insert");
    long insertId = -1;
    ContentValues values = constructValues(button);
    Uri insertedUri = mContext.getContentResolver().insert(ButtonContentProvider.CONTENT_URI, values);
    if (insertedUri != null) {
      // The new row id is the last segment of the returned Uri, so a Uri ending in /17 yields 17;
      // mappings are written only after this because they need that id.
      insertId = Long.parseLong(insertedUri.getLastPathSegment());
      // Insert mappings
      insertMappings(button, insertId);

      // History tracker info
      ConfigDataSource mConfigDataSource = new ConfigDataSource(mContext);
      // The tracker flag is kept in ConfigDataSource under the serial number as the string "true"
      // or "false", not in the buttons table.
      mConfigDataSource.update(button.getSerialNum(), String.valueOf(button.isCurrentTracker()));
    }
    return insertId;
  }

  /**
   * Rewrites all button columns for the row at button.getId() and refreshes the tracker flag; the
   * mapping rows are left as stored.
   */
  public void update(Button button) {
    Log.d(TAG, "Inside " + TAG + ".update");
    ContentValues values = constructValues(button);
    // The row is chosen by appending the id to the content Uri, so the Button must carry its real
    // row id; with id 0 the path ends in /0.
    mContext.getContentResolver().update(
        Uri.parse(ButtonContentProvider.CONTENT_URI + "/" + button.getId()), values, null, null);

    // Update History tracker info
    ConfigDataSource mConfigDataSource = new ConfigDataSource(mContext);
    // Run even when the provider updated no row, so the config entry for this serial is written
    // regardless.
    mConfigDataSource.update(button.getSerialNum(), String.valueOf(button.isCurrentTracker()));
  }

  @DebugLog
  public void updateLocation(Button button, String newLoc) {
    ContentValues values = new ContentValues();
    values.put(ButtonsDataSource.COLUMN_ID, button.getId());
    values.put(ButtonsDataSource.COLUMN_LAST_LOC, newLoc);
    mContext.getContentResolver().update(
        Uri.parse(ButtonContentProvider.CONTENT_URI + "/" + button.getId()), values, null, null);
  }

  /**
   * Partial update of only the last-connected time for the row at button.getId(), leaving every
   * other column and the mappings untouched.
   */
  @DebugLog
  public void updateLastTimeConnected(Button button, long lastTimeConnected) {
    ContentValues values = new ContentValues();
    values.put(ButtonsDataSource.COLUMN_ID, button.getId());
    values.put(ButtonsDataSource.COLUMN_LAST_TIME_CONNECTED, lastTimeConnected);
    mContext.getContentResolver().update(
        Uri.parse(ButtonContentProvider.CONTENT_URI + "/" + button.getId()), values, null, null);
  }

  /**
   * Deletes by row id through a where clause on the base content Uri; the tracker flag and mapping
   * rows are not removed by this method.
   */
  public void delete(long id) {
    mContext.getContentResolver().delete(ButtonContentProvider.CONTENT_URI, COLUMN_ID + "=?",
        new String[] {
          Long.toString(id)
        });
  }

  /**
   * Matches with LIKE, so the comparison ignores ASCII letter case and any % or _ in the serial
   * acts as a wildcard and can match more than one row.
   */
  public void delete(String serialNum) {
    mContext.getContentResolver().delete(ButtonContentProvider.CONTENT_URI,
        ButtonsDataSource.COLUMN_SERIAL_NUM + " LIKE ?", new String[] {
          serialNum
        });
    
    // The tracker flag stored under this serial is removed as well, after the button rows.
    ConfigDataSource mConfigDataSource = new ConfigDataSource(mContext);
    mConfigDataSource.delete(serialNum);
  }

  /**
   * A null selection deletes every button row through the provider; config entries and mappings
   * are not touched here.
   */
  public void deleteAll() {
    mContext.getContentResolver().delete(ButtonContentProvider.CONTENT_URI, null, null);
  }

  /**
   * Returns the button with this row id, including model name, tracker flag and mappings, or null
   * when no row matches or the query throws.
   */
  public Button getButtonById(long id) {
    Button result = null;
    Cursor cursor = null;
    try {
      cursor = mContext.getContentResolver().query(ButtonContentProvider.CONTENT_URI, ALL_COLUMNS, 
          ButtonsDataSource.COLUMN_ID + "=?", new String[] {
            Long.toString(id)
          }, null, null);
      if (cursor != null) {
        // Only the first row is converted; getCount guards the empty case so cursorToButton never
        // reads from an empty cursor.
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
          result = cursorToButton(cursor);
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "Error inside " + TAG + ".getButtonById - e=" + e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Looks up one button by serial with the same LIKE matching as delete(String); a null serial
   * returns null without querying.
   */
  public Button getButtonBySerial(String serial) {
    Button result = null;
    Cursor cursor = null;
    if (serial != null) {
      try {
        cursor = mContext.getContentResolver().query(ButtonContentProvider.CONTENT_URI,
            ALL_COLUMNS,
            ButtonsDataSource.COLUMN_SERIAL_NUM + " LIKE ?", new String[] {
              serial
            }, null,
            null);
        if (cursor != null) {
          cursor.moveToFirst();
          if (cursor.getCount() > 0) {
            result = cursorToButton(cursor);
          }
        }
      } catch (Exception e) {
        Log.e(TAG, "Error inside " + TAG + ".getButtonBySerial - e=" + e);
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }
    return result;
  }

  /**
   * Collects serials of rows whose button id is neither null nor empty; together with
   * getFlagshipSerials it covers every row, and neither filters by push state.
   */
  public Set<String> getLinkButtonSerials() {
    Set<String> listSerialsLinked = new HashSet<String>();
    Cursor cursor = null;
    try {
      // Only the serial column is fetched, so getString(0) below reads it; the HashSet drops
      // duplicates and keeps no order.
      cursor = mContext.getContentResolver().query(ButtonContentProvider.CONTENT_URI,
          new String[] {
            COLUMN_SERIAL_NUM
          },
          COLUMN_BUTTON_ID + " is not null AND " + COLUMN_BUTTON_ID + " <> ''", null, null);
      if (cursor != null) {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          String serial = cursor.getString(0);
          listSerialsLinked.add(serial);

          cursor.moveToNext();
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "Error inside " + TAG + ".getLinkButtonSerials - e=" + e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return listSerialsLinked;
  }

  /**
   * The complement of getLinkButtonSerials: serials of rows whose button id is null or the empty
   * string.
   */
  public Set<String> getFlagshipSerials() {
    Set<String> listSerialsFS = new HashSet<String>();
    Cursor cursor = null;
    try {
      cursor = mContext.getContentResolver().query(ButtonContentProvider.CONTENT_URI,
          new String[] {
            COLUMN_SERIAL_NUM
          },
          COLUMN_BUTTON_ID + " is null or " + COLUMN_BUTTON_ID + " = ''", null, null);
      if (cursor != null) {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          String serial = cursor.getString(0);
          listSerialsFS.add(serial);

          cursor.moveToNext();
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "Error inside " + TAG + ".getFlagshipSerials - e=" + e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return listSerialsFS;
  }

  /**
   * Collects serials of all rows whose push state is not UNLINKING; by SQL's rules a row with a
   * null _pushState fails the <> test and is left out too.
   */
  public Set<String> getAllSerials() {
    Set<String> listSerials = new HashSet<String>();
    Cursor cursor = null;
    try {
      // The UNLINKING ordinal is bound as a string, and SQLite converts it to a number for
      // comparison with the INTEGER column.
      cursor = mContext.getContentResolver().query(ButtonContentProvider.CONTENT_URI,
          new String[] {
            COLUMN_SERIAL_NUM
          },
          COLUMN_PUSH_STATE + "<> ?", new String[] {
            Integer.toString(PushState.UNLINKING.ordinal())
          }, null);
      if (cursor != null) {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          String serial = cursor.getString(0);
          listSerials.add(serial);

          cursor.moveToNext();
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "Error inside " + TAG + ".getAllSerials - e=" + e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return listSerials;
  }

  /**
   * Same filter as getAllSerials, narrowed to one model; the model name is first resolved to its
   * models row id.
   */
  public Set<String> getSerialsByDeviceModel(String deviceModel) {
    Set<String> listSerials = new HashSet<String>();
    ButtonModelsDataSource mModelsDataSource = new ButtonModelsDataSource(mContext);
    // When the name matches no model the method returns an empty set without querying the buttons
    // table.
    ButtonModel buttonModel = mModelsDataSource.getModelByName(deviceModel);
    if (buttonModel != null) {
      Cursor cursor = null;
      try {
        cursor = mContext.getContentResolver().query(ButtonContentProvider.CONTENT_URI,
            new String[] {
              COLUMN_SERIAL_NUM
            },
            COLUMN_PUSH_STATE + "<> ? AND " + COLUMN_DEVICE_MODEL + "=?", new String[] {
                Integer.toString(PushState.UNLINKING.ordinal()), Long.toString(buttonModel.getId())
            }, null);
        if (cursor != null) {
          cursor.moveToFirst();
          while (!cursor.isAfterLast()) {
            String serial = cursor.getString(0);
            listSerials.add(serial);

            cursor.moveToNext();
          }
        }
      } catch (Exception e) {
        Log.e(TAG, "Error inside " + TAG + ".getSerialsByDeviceModel - e=" + e);
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }
    return listSerials;
  }

  /**
   * Returns every button whose push state is not UNLINKING, fully built by cursorToButton; on a
   * query error it returns the buttons converted so far.
   */
  public List<Button> getAllButtons() {
    List<Button> buttons = new ArrayList<Button>();
    Cursor cursor = null;
    try {
      cursor = mContext.getContentResolver().query(ButtonContentProvider.CONTENT_URI, ALL_COLUMNS,
          COLUMN_PUSH_STATE + "<> ?", new String[] {
            Integer.toString(PushState.UNLINKING.ordinal())
          }, null);
      if (cursor != null) {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          Button button = cursorToButton(cursor);
          buttons.add(button);
          cursor.moveToNext();
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "Error inside " + TAG + ".getAllButtons - e=" + e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return buttons;
  }

  /**
   * Builds a Button from the cursor's current row by column name, so the column order of the
   * projection does not matter. Each call also runs one config lookup, one model lookup and one
   * mapping query, so listing n buttons costs about 3n extra queries.
   */
  private Button cursorToButton(Cursor cursor) {
    Button button = new Button();
    button.setId(cursor.getLong(cursor.getColumnIndex(ButtonsDataSource.COLUMN_ID)));
    button.setButtonId(cursor.getString(cursor.getColumnIndex(ButtonsDataSource.COLUMN_BUTTON_ID)));
    button.setServerId(cursor.getString(cursor.getColumnIndex(ButtonsDataSource.COLUMN_SERVER_ID)));
    int modeInt = cursor.getInt(cursor.getColumnIndex(ButtonsDataSource.COLUMN_MODE));
    button.setMode(ButtonType.fromInt(modeInt));
    int linkStatusInt =
        cursor.getInt(cursor.getColumnIndex(ButtonsDataSource.COLUMN_LINK_STATUS));
    // An ordinal outside LinkStatus.values() throws ArrayIndexOutOfBoundsException, which the
    // calling method catches and logs.
    button.setLinkStatus(LinkStatus.values()[linkStatusInt]);
    // The server update time fills the Button's updatedAt, the reverse of constructValues.
    button.setUpdatedAt(cursor.getLong(cursor.getColumnIndex(ButtonsDataSource.COLUMN_SERVER_UPDATED_AT)));
    button.setSerialNum(cursor.getString(cursor.getColumnIndex(ButtonsDataSource.COLUMN_SERIAL_NUM)));
    button.setBattlastRead(cursor.getLong(cursor.getColumnIndex(ButtonsDataSource.COLUMN_BATT_LAST_READ)));
    button.setBattLastVal(cursor.getShort(cursor.getColumnIndex(ButtonsDataSource.COLUMN_BATT_LAST_VAL)));
    button.setClientUpdatedAt(cursor.getLong(cursor.getColumnIndex(ButtonsDataSource.COLUMN_CLIENT_UPDATED_AT)));
    button.setFirmwareVer(cursor.getString(cursor.getColumnIndex(ButtonsDataSource.COLUMN_FW_VERSION)));
    // Stored 1 reads back as true, and 0 or any negative value as false.
    button.setIsActivityTracker(cursor.getInt(cursor.getColumnIndex(ButtonsDataSource.COLUMN_IS_ACTIVITY_TRACKER)) > 0);
    button.setLastTimeConnected(cursor.getLong(cursor.getColumnIndex(ButtonsDataSource.COLUMN_LAST_TIME_CONNECTED)));
    button.setMappingsCreatedAt(cursor.getLong(cursor.getColumnIndex(ButtonsDataSource.COLUMN_MAPPINGS_CREATED_AT)));
    button.setMappingsUpdatedAt(cursor.getLong(cursor.getColumnIndex(ButtonsDataSource.COLUMN_MAPPINGS_UPDATED_AT)));
    button.setExtraInfos(cursor.getString(cursor.getColumnIndex(ButtonsDataSource.COLUMN_EXTRA_INFOS)));
    button.setCreatedAt(cursor.getLong(cursor.getColumnIndex(ButtonsDataSource.COLUMN_CREATED_AT)));
    
    // History tracker info
    ConfigDataSource mConfigDataSource = new ConfigDataSource(mContext);
    // Only the exact string "true" sets the flag; an absent, empty or any other value leaves the
    // flag as the new Button was created.
    String curTrackerInfo = mConfigDataSource.getConfigByKey(button.getSerialNum());
    if (!TextUtils.isEmpty(curTrackerInfo) && curTrackerInfo.equals("true")) {
      button.setCurrentTracker(true);
    }
    
    // Model info
    int modelId = cursor.getInt(cursor.getColumnIndex(ButtonsDataSource.COLUMN_DEVICE_MODEL));
    ButtonModelsDataSource mModelsDataSource = new ButtonModelsDataSource(mContext);
    // The stored models row id is turned back into a name; when no model has that id the model
    // field is left unset.
    ButtonModel model = mModelsDataSource.getModelById(modelId);
    if (model != null) {
      button.setModel(model.getName());
    }
    
    button.setLastLocation(cursor.getString(cursor.getColumnIndex(ButtonsDataSource.COLUMN_LAST_LOC)));
    
    int pushStateInt = cursor.getInt(cursor.getColumnIndex(ButtonsDataSource.COLUMN_PUSH_STATE));
    // Same rule as the link status: the stored ordinal must be a valid index into
    // PushState.values().
    button.setPushState(PushState.values()[pushStateInt]);

    // Mappings info
    MappingDataSource mappingDataSource = new MappingDataSource(mContext);
    // Mappings are loaded by the row id set at the top of this method, so that id must be read
    // before this line.
    List<Mapping> listOfMappings = mappingDataSource.getMappingsByButtonId(button.getId());
    button.setMappings(listOfMappings);
    return button;
  }

  //////////////////////////////////////////////////////////////////
  // DATA FOR MIGRATION FROM VERSION 2 OR OLDER
  //////////////////////////////////////////////////////////////////
  
  private static Button cursorToButtonOld(Cursor cursor) {
    // Reads a row of the pre-upgrade table: it omits _extraInfos and does no config, model or
    // mapping lookups, since those stores may not be usable while the schema is being upgraded.
    Button button = new Button();
    button.setId(cursor.getLong(cursor.getColumnIndex(ButtonsDataSource.COLUMN_ID)));
    button.setButtonId(cursor.getString(cursor.getColumnIndex(ButtonsDataSource.COLUMN_BUTTON_ID)));
    button.setServerId(cursor.getString(cursor.getColumnIndex(ButtonsDataSource.COLUMN_SERVER_ID)));
    int modeInt = cursor.getInt(cursor.getColumnIndex(ButtonsDataSource.COLUMN_MODE));
    button.setMode(ButtonType.fromInt(modeInt));
    int linkStatusInt = cursor
        .getInt(cursor.getColumnIndex(ButtonsDataSource.COLUMN_LINK_STATUS));
    button.setLinkStatus(LinkStatus.values()[linkStatusInt]);
    button.setUpdatedAt(cursor.getLong(cursor.getColumnIndex(ButtonsDataSource.COLUMN_SERVER_UPDATED_AT)));
    button.setSerialNum(cursor.getString(cursor.getColumnIndex(ButtonsDataSource.COLUMN_SERIAL_NUM)));
    button.setBattlastRead(cursor.getLong(cursor.getColumnIndex(ButtonsDataSource.COLUMN_BATT_LAST_READ)));
    button.setBattLastVal(cursor.getShort(cursor.getColumnIndex(ButtonsDataSource.COLUMN_BATT_LAST_VAL)));
    button.setClientUpdatedAt(cursor.getLong(cursor.getColumnIndex(ButtonsDataSource.COLUMN_CLIENT_UPDATED_AT)));
    button.setFirmwareVer(cursor.getString(cursor.getColumnIndex(ButtonsDataSource.COLUMN_FW_VERSION)));
    button.setIsActivityTracker(cursor.getInt(cursor.getColumnIndex(ButtonsDataSource.COLUMN_IS_ACTIVITY_TRACKER)) > 0);
    button.setLastTimeConnected(cursor.getLong(cursor.getColumnIndex(ButtonsDataSource.COLUMN_LAST_TIME_CONNECTED)));
    button.setMappingsCreatedAt(cursor.getLong(cursor.getColumnIndex(ButtonsDataSource.COLUMN_MAPPINGS_CREATED_AT)));
    button.setMappingsUpdatedAt(cursor.getLong(cursor.getColumnIndex(ButtonsDataSource.COLUMN_MAPPINGS_UPDATED_AT)));
    int modelId = cursor.getInt(cursor.getColumnIndex(ButtonsDataSource.COLUMN_DEVICE_MODEL));
    // The raw models row id is parked in the model field as a string, for example 4 becomes "4",
    // so buttonToContentValuesOld can write the same id back.
    button.setModel(modelId + "");
    button.setCreatedAt(cursor.getLong(cursor.getColumnIndex(ButtonsDataSource.COLUMN_CREATED_AT)));
    button.setLastLocation(cursor.getString(cursor.getColumnIndex(ButtonsDataSource.COLUMN_LAST_LOC)));
    int pushStateInt = cursor.getInt(cursor.getColumnIndex(ButtonsDataSource.COLUMN_PUSH_STATE));
    button.setPushState(PushState.values()[pushStateInt]);
    
    return button;
  }

  /**
   * Counterpart of cursorToButtonOld used only by onUpgrade; it writes the model id as found
   * instead of looking up a name, and leaves _extraInfos out, so it is null in every copied row.
   */
  private static ContentValues buttonToContentValuesOld(Button button) {
    ContentValues values = new ContentValues();
    if (button.getId() > 0) {
      values.put(ButtonsDataSource.COLUMN_ID, button.getId());
    }
    values.put(ButtonsDataSource.COLUMN_BUTTON_ID, button.getButtonId());
    values.put(ButtonsDataSource.COLUMN_SERVER_ID, button.getServerId());
    values.put(ButtonsDataSource.COLUMN_BATT_LAST_READ, button.getBattLastRead());
    values.put(ButtonsDataSource.COLUMN_BATT_LAST_VAL, button.getBattLastVal());
    values.put(ButtonsDataSource.COLUMN_CLIENT_UPDATED_AT, button.getClientUpdatedAt());
    values.put(ButtonsDataSource.COLUMN_CREATED_AT, button.getCreatedAt());

    String modelName = button.getModel();
    int modelId = 0;
    try {
      // A model field that is not a whole number, including null, leaves modelId at 0, so for
      // example "4" writes 4 while "abc" writes 0.
      modelId = Integer.parseInt(modelName);
    } catch (Exception e) {}
    values.put(ButtonsDataSource.COLUMN_DEVICE_MODEL, modelId);

    values.put(ButtonsDataSource.COLUMN_IS_ACTIVITY_TRACKER, button.isActivityTracker());
    values.put(ButtonsDataSource.COLUMN_FW_VERSION, button.getFirmwareVer());
    values.put(ButtonsDataSource.COLUMN_LAST_TIME_CONNECTED, button.getLastTimeConnected());
    values.put(ButtonsDataSource.COLUMN_LINK_STATUS, button.getLinkStatus().ordinal());
    values.put(ButtonsDataSource.COLUMN_MODE, button.getMode().getValue());
    values.put(ButtonsDataSource.COLUMN_SERIAL_NUM, button.getSerialNum());
    values.put(ButtonsDataSource.COLUMN_SERVER_UPDATED_AT, button.getUpdatedAt());
    values.put(ButtonsDataSource.COLUMN_PUSH_STATE, button.getPushState().ordinal());
    values.put(ButtonsDataSource.COLUMN_LAST_LOC, button.getLocationString());
    values.put(ButtonsDataSource.COLUMN_MAPPINGS_CREATED_AT, button.getMappingsCreatedAt());
    values.put(ButtonsDataSource.COLUMN_MAPPINGS_UPDATED_AT, button.getMappingsUpdatedAt());

    return values;
  }
}
