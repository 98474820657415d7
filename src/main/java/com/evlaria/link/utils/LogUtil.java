/*
 * Keeps one in-memory setup log per log id and passes each finished log on to local storage and
 * the server. A caller starts a record with startLog and feeds it through onFoundDevice,
 * setSerial, the four message methods and setResultCode. endLog closes the record, then uploadLog
 * inserts it with SetupLogDataSource, sends an ADD_LOG command through ButtonUtil and drops it
 * from the pending map. The server reply comes back through onReceiveResponse, which finds the
 * stored row by start time and serial and changes its push state. Every mutator silently ignores a
 * log id that has no pending record.
 */
package com.evlaria.link.utils;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.evlaria.link.db.SetupLogDataSource;
import com.evlaria.link.entities.SetupLog;
import com.evlaria.link.enums.Command;
import com.evlaria.link.enums.PushState;
import com.evlaria.link.models.PInfo;
import com.evlaria.link.responses.AddLogResponse;
import com.evlaria.link.responses.ButtonApiResponse;

import java.util.Calendar;
import java.util.HashMap;

public class LogUtil implements ButtonUtil.Callback {

	private static LogUtil mInstance;
	private static final String TAG = LogUtil.class.getSimpleName();
	private static final String TAG_EMPTY = "";
	private static final String TAG_DEBUG = "[DEBUG] ";
	private static final String TAG_INFO = "[INFO] ";
	private static final String TAG_ERROR = "[ERROR] ";

	private Context mContext;
	private HashMap<String, SetupLog> mPendingLogs = new HashMap<>();

	private LogUtil(Context context) {
		// Keeps the application context rather than the caller's, so this process-wide singleton
		// does not hold on to an activity.
		mContext = context.getApplicationContext();
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance; the context passed on
	 * later calls is ignored.
	 */
	public synchronized static LogUtil getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new LogUtil(context);
		}
		return mInstance;
	}

	/**
	 * Returns the start time in milliseconds; together with the serial it is the key
	 * onReceiveResponse uses to find the stored row. Starting again with a log id that is already
	 * pending replaces the earlier record.
	 */
	public long startLog(String logId) {
		SetupLog log = new SetupLog();
		log.setStartTime(Calendar.getInstance().getTimeInMillis());
		log.setLogId(logId);
		// The record keeps ADD_LOG, in memory and later in its stored row, until onReceiveResponse
		// sees the matching reply.
		log.setPushState(PushState.ADD_LOG);

		PInfo pInfo = AppUtil.getAppInfo(mContext, mContext.getPackageName());
		log.setAppVersion(pInfo.getVersionName() + " - " + pInfo.getVersionCode());

		String phoneModel = DeviceUtils.getDeviceName();
		log.setPhoneModel(phoneModel);

		String osVersion = Build.VERSION.RELEASE;
		log.setOsVersion(osVersion);

		log.appendLog(TAG_EMPTY, "Android OS|" + phoneModel + "|" + osVersion);

		synchronized (mPendingLogs) {
			mPendingLogs.put(logId, log);
		}

		return log.getStartTime();
	}

	public void onFoundDevice(String logId, String found) {
		SetupLog log = mPendingLogs.get(logId);
		if (log != null)
			log.addCandidate(found);
	}

	public void setSerial(String logId, String serial) {
		SetupLog log = mPendingLogs.get(logId);
		if (log != null)
			log.setSerial(serial);
	}

	public void log(String logId, String message) {
		doAppendLog(TAG_EMPTY, logId, message);
	}

	public void error(String logId, String message) {
		doAppendLog(TAG_ERROR, logId, message);
	}

	public void debug(String logId, String message) {
		doAppendLog(TAG_DEBUG, logId, message);
	}

	public void info(String logId, String message) {
		doAppendLog(TAG_INFO, logId, message);
	}

	private void doAppendLog(String tag, String logId, String message) {
		SetupLog log = mPendingLogs.get(logId);
		if (log != null) {
			log.appendLog(tag, message);
			mPendingLogs.put(logId, log);
		}
	}

	/**
	 * The end time is stored in milliseconds, as the start time is.
	 */
	public void endLog(String logId) {
		SetupLog log = mPendingLogs.get(logId);
		if (log != null) {
			// Reads the result current at this moment, so setResultCode must run before endLog for
			// the closing line to carry it.
			log.appendLog(TAG_EMPTY, "Session stopped with result: " + log.getSetupResult());
			log.setEndTime(Calendar.getInstance().getTimeInMillis());
			synchronized (mPendingLogs) {
				mPendingLogs.put(logId, log);
			}
		}
	}

	public void setResultCode(String logId, int resultCode) {
		SetupLog log = mPendingLogs.get(logId);
		if (log != null) {
			log.setSetupResult(resultCode);
			synchronized (mPendingLogs) {
				mPendingLogs.put(logId, log);
			}
		}
	}

	public void uploadLog(String logId) {
		flushPendingLogs(logId);
	}
	
	/**
	 * Only the record for the given id is stored and sent; other records stay pending. The row is
	 * written locally before sending so the reply can find it. The record leaves the pending map
	 * whether or not the server later answers.
	 */
	private void flushPendingLogs(String logId) {
		if (mPendingLogs.size() == 0)
			return;

		SetupLog log = mPendingLogs.get(logId);
		if (log != null) {
			SetupLogDataSource ds = new SetupLogDataSource(mContext);
			ds.insert(log);
			// Send command to server
			Bundle args = new Bundle();
			args.putSerializable("log", log);
			ButtonUtil.getInstance(mContext).sendCommand(Command.ADD_LOG, args, mInstance);
			Log.d(TAG, "Uploading log - startTime=" + log.getStartTime() + ", serial=" + log.getSerial());

			synchronized (mPendingLogs) {
				mPendingLogs.remove(logId);
			}
		}
	}

	public boolean logExisted(String logId) {
		return mPendingLogs.containsKey(logId);
	}

	@Override
	public void onReceiveResponse(ButtonApiResponse response) {
		if (response == null) {
			return;
		}

		// Any other command or code leaves the stored row in its ADD_LOG state.
		if (response.getCommand() == Command.ADD_LOG && response.getCode() == 1000) {
			AddLogResponse rs = (AddLogResponse) response;

			SetupLogDataSource ds = new SetupLogDataSource(mContext);
			SetupLog log = ds.getSetupLog(rs.getStartTime(), rs.getSerialNum());
			if (log != null) {
				log.setPushState(PushState.NO_CHANGES);
				ds.update(log);
			}
		}
	}
}
