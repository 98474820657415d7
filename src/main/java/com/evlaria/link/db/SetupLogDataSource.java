/*
 * Persists setup log records in an SQLite table keyed by the pair of start time and serial number,
 * and reads them back as SetupLog objects. The static onCreate runs the CREATE TABLE statement on
 * whatever database it is handed. Every instance method gets the shared ButtonSqliteHelper through
 * the stored context and opens the database for that call. insert and update each write one row
 * inside a transaction; getSetupLog fetches one row by its key, and getPendingLogs returns the
 * rows whose push state is ADD_LOG. Errors are logged and swallowed, so callers get null, an empty
 * or partial list, or an unchanged table rather than an exception.
 */
package com.evlaria.link.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evlaria.link.entities.SetupLog;
import com.evlaria.link.enums.PushState;

import java.util.ArrayList;
import java.util.List;

public class SetupLogDataSource {

	public static final String TABLE_NAME = "setuplog";
	public static final String COLUMN_START_TIME = "_startTime";
	public static final String COLUMN_END_TIME = "_endTime";
	public static final String COLUMN_OS_VERSION = "_osVersion";
	public static final String COLUMN_APP_VERSION = "_appVersion";
	public static final String COLUMN_PHONE_MODEL = "_phoneModel";
	public static final String COLUMN_SERIAL_NUM = "_serialNum";
	public static final String COLUMN_SETUP_RESULT = "_setupResult";
	public static final String COLUMN_PUSH_STATE = "_pushState";
	public static final String COLUMN_BUTTON_COUNT = "_buttonCount";
	public static final String COLUMN_DETAIL_LOG = "_detailLog";
	private static final String TAG = SetupLogDataSource.class.getSimpleName();
	/**
	 * Seven columns are NOT NULL, so a SetupLog with a null phone model or OS version fails the
	 * constraint on insert; detail log, button count and app version may be NULL. Because the key
	 * is composite, the same start time can appear under different serials.
	 */
	private static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + "(" + COLUMN_START_TIME + " INTEGER NOT NULL, " + COLUMN_SETUP_RESULT + " INTEGER NOT NULL, " + COLUMN_SERIAL_NUM + " TEXT NOT NULL, " + COLUMN_PUSH_STATE + " TINYINT NOT NULL, " + COLUMN_PHONE_MODEL + " TEXT NOT NULL, " + COLUMN_OS_VERSION + " TEXT NOT NULL, " + COLUMN_END_TIME + " INTEGER NOT NULL, " + COLUMN_DETAIL_LOG + " TEXT, " + COLUMN_BUTTON_COUNT + " INTEGER, " + COLUMN_APP_VERSION + " TEXT, " + "PRIMARY KEY (_startTime, _serialNum));";
	/**
	 * The order matches the table, but cursorToSetupLog finds each column by name, so the order
	 * here does not affect reading.
	 */
	private final static String[] ALL_COLUMN = {

	COLUMN_START_TIME, COLUMN_SETUP_RESULT, COLUMN_SERIAL_NUM, COLUMN_PUSH_STATE, COLUMN_PHONE_MODEL, COLUMN_OS_VERSION, COLUMN_END_TIME, COLUMN_DETAIL_LOG, COLUMN_BUTTON_COUNT, COLUMN_APP_VERSION

	};
	/**
	 * Used only to get the ButtonSqliteHelper instance on each call.
	 */
	private Context mContext;

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(TABLE_CREATE);
	}

	/**
	 * Makes no schema change, so the table keeps the layout from TABLE_CREATE when the database
	 * version changes.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}

	public SetupLogDataSource(Context context) {
		this.mContext = context;
	}

	public void insert(SetupLog newItem) {
		ButtonSqliteHelper sqLiteHelper = ButtonSqliteHelper.getInstance(mContext);
		SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
		try {
			// The transaction is marked successful once insert returns. Android's
			// SQLiteDatabase.insert reports a failed row, such as a duplicate key or a NOT NULL
			// violation, by returning -1 instead of throwing, so that row is skipped while the
			// transaction still commits.
			db.beginTransaction();
			ContentValues values = new ContentValues();
			values.put(COLUMN_START_TIME, newItem.getStartTime());
			values.put(COLUMN_APP_VERSION, newItem.getAppVersion());
			values.put(COLUMN_BUTTON_COUNT, newItem.getButtonCount());
			values.put(COLUMN_END_TIME, newItem.getEndTime());
			values.put(COLUMN_OS_VERSION, newItem.getOsVersion());
			values.put(COLUMN_PHONE_MODEL, newItem.getPhoneModel());
			// Push state is stored as the enum ordinal. Reordering or adding PushState constants
			// changes the meaning of rows already stored, because cursorToSetupLog and
			// getPendingLogs read the same ordinal.
			values.put(COLUMN_PUSH_STATE, newItem.getPushState().ordinal());
			// When the serial is null, the start time is put as a long. The column's TEXT affinity
			// makes SQLite store it as text, so 12345 becomes '12345', which is the string that
			// update and getSetupLog then match.
			if (newItem.getSerial() != null)
				values.put(COLUMN_SERIAL_NUM, newItem.getSerial());
			else
				values.put(COLUMN_SERIAL_NUM, newItem.getStartTime());
			values.put(COLUMN_SETUP_RESULT, newItem.getSetupResult());
			values.put(COLUMN_DETAIL_LOG, newItem.getDetailLog());
			db.insert(TABLE_NAME, null, values);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// Exceptions raised while building the values, such as a null push state, land here
			// and leave the transaction unmarked, so endTransaction rolls it back.
			Log.e(TAG, "Error inside " + TAG + ".insert - e=" + e);
		} finally {
			// always end transaction regardless of an exception or not.
			db.endTransaction();
		}
	}

	/**
	 * Matches on the item's own start time and serial. A null serial is matched as the start time,
	 * the same value insert stores in that case.
	 */
	public void update(SetupLog existItem) {
		ButtonSqliteHelper sqLiteHelper = ButtonSqliteHelper.getInstance(mContext);
		SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
		try {
			db.beginTransaction();
			ContentValues values = new ContentValues();
			values.put(COLUMN_START_TIME, existItem.getStartTime());
			values.put(COLUMN_APP_VERSION, existItem.getAppVersion());
			values.put(COLUMN_BUTTON_COUNT, existItem.getButtonCount());
			values.put(COLUMN_END_TIME, existItem.getEndTime());
			values.put(COLUMN_OS_VERSION, existItem.getOsVersion());
			values.put(COLUMN_PHONE_MODEL, existItem.getPhoneModel());
			values.put(COLUMN_PUSH_STATE, existItem.getPushState().ordinal());
			String serial = existItem.getSerial() != null ? existItem.getSerial() : Long.toString(existItem.getStartTime());
			values.put(COLUMN_SERIAL_NUM, serial);
			values.put(COLUMN_SETUP_RESULT, existItem.getSetupResult());
			values.put(COLUMN_DETAIL_LOG, existItem.getDetailLog());
			// The WHERE clause uses the item's own key, and the same key values are written back,
			// so the row never moves to another key. If no row matches, nothing is written and
			// nothing is inserted.
			db.update(TABLE_NAME, values, COLUMN_START_TIME + "=?" + " AND " + COLUMN_SERIAL_NUM + "=?", new String[] { Long.toString(existItem.getStartTime()), serial });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, "Error inside " + TAG + ".update - e=" + e);
		} finally {
			// always end transaction regardless of an exception or not.
			db.endTransaction();
		}
	}

	/**
	 * Button count is written by insert and update and read back here; a NULL count loads as 0.
	 */
	private SetupLog cursorToSetupLog(Cursor cursor) {
		SetupLog item = new SetupLog();
		item.setStartTime(cursor.getLong(cursor.getColumnIndex(COLUMN_START_TIME)));
		item.setAppVersion(cursor.getString(cursor.getColumnIndex(COLUMN_APP_VERSION)));
		item.setOsVersion(cursor.getString(cursor.getColumnIndex(COLUMN_OS_VERSION)));
		item.setButtonCount(cursor.getInt(cursor.getColumnIndex(COLUMN_BUTTON_COUNT)));
		// An ordinal outside PushState.values() throws ArrayIndexOutOfBoundsException here. The
		// caller's catch turns that into a null result or a shortened list.
		int pushStateOrdinal = cursor.getInt(cursor.getColumnIndex(COLUMN_PUSH_STATE));
		item.setPushState(PushState.values()[pushStateOrdinal]);
		item.setPhoneModel(cursor.getString(cursor.getColumnIndex(COLUMN_PHONE_MODEL)));
		item.setSerial(cursor.getString(cursor.getColumnIndex(COLUMN_SERIAL_NUM)));
		item.setEndTime(cursor.getLong(cursor.getColumnIndex(COLUMN_END_TIME)));
		item.setSetupResult(cursor.getInt(cursor.getColumnIndex(COLUMN_SETUP_RESULT)));
		item.setDetailLog(cursor.getString(cursor.getColumnIndex(COLUMN_DETAIL_LOG)));
		return item;
	}

	public SetupLog getSetupLog(long startTime, String serialNum) {
		Cursor cursor = null;
		ButtonSqliteHelper sqLiteHelper = ButtonSqliteHelper.getInstance(mContext);
		SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
		try {
			// Distinct is requested, although the primary key already allows at most one row for a
			// given start time and serial.
			cursor = db.query(true, TABLE_NAME, ALL_COLUMN, COLUMN_START_TIME + "=?" + " AND " + COLUMN_SERIAL_NUM + "=?", new String[] { Long.toString(startTime), serialNum }, null, null, null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				// Returning inside try still runs the finally block, so the cursor is closed after
				// the row has been copied into a SetupLog.
				return cursorToSetupLog(cursor);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error inside " + TAG + ".getSetupLog (" + startTime + ", " + serialNum + ") - e=" + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Reached when no row matches or when the query or conversion threw.
		return null;
	}

	public List<SetupLog> getPendingLogs() {
		List<SetupLog> setupLogs = new ArrayList<SetupLog>();
		Cursor cursor = null;
		ButtonSqliteHelper sqLiteHelper = ButtonSqliteHelper.getInstance(mContext);
		SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
		try {
			// The ordinal is bound as a string. The TINYINT column's integer affinity makes SQLite
			// compare it as a number, so '1' matches a stored 1.
			cursor = db.query(true, TABLE_NAME, ALL_COLUMN, COLUMN_PUSH_STATE + "=?", new String[] { Integer.toString(PushState.ADD_LOG.ordinal()) }, null, null, null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				// Each row is converted before the cursor advances. An exception partway through
				// keeps the rows already added, so the returned list can be partial.
				while (!cursor.isAfterLast()) {
					SetupLog tmpSetupLog = cursorToSetupLog(cursor);
					cursor.moveToNext();
					setupLogs.add(tmpSetupLog);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error inside " + TAG + ".getPendingLogs - e=" + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return setupLogs;
	}
}
