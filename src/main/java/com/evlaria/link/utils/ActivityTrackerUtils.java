/*
 * Turns a button's activity-tracker flag on or off on the server by running a queue of tasks, each
 * sent as a ButtonUtil command whose reply comes back to onReceiveResponse. enableActivityTracker
 * and disableActivityTracker store the serial, callback and flags on the one shared instance, fill
 * a fresh queue and call doNext. Each successful reply calls doNext again, and once the queue is
 * empty with isFail unset, success is reported. Any failure sets isFail, reports an ErrorCode and
 * clears the queue. All request state lives in fields, so a new call overwrites one still in
 * progress.
 */
package com.evlaria.link.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evlaria.link.entities.Button;
import com.evlaria.link.enums.ButtonLinkOwnership;
import com.evlaria.link.enums.Command;
import com.evlaria.link.enums.DeviceOwnership;
import com.evlaria.link.responses.ButtonApiResponse;
import com.evlaria.link.responses.ButtonLinkOwnerShipResponse;
import com.evlaria.link.responses.LinkingStatusResponse;
import com.evlaria.link.responses.PedometersListDevicesResponse;
import com.evlaria.link.ui.IntroActivity;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Implements ButtonUtil.Callback so that every command sent in doTask passes this instance and
 * gets its reply in onReceiveResponse.
 */
public class ActivityTrackerUtils implements ButtonUtil.Callback {
    /**
     * Created lazily by getInstance and then shared by all callers, so the request fields below
     * belong to whichever call came last.
     */
    private static ActivityTrackerUtils mInstance = null;
    private static final String TAG = ActivityTrackerUtils.class.getSimpleName();

    private String mSerial;
    private Context mContext;
    /**
     * Receives the outcome; when it is null, success and the ErrorCode failures go unreported.
     */
    private ActivityTrackerCallback mCallback;

    /**
     * Created anew by each enable or disable call; before the first one it is null, which doNext
     * treats as an empty queue.
     */
    private Queue<Task> mQueueTask;
    private Task mCurrentTask;

    /**
     * State of the tracker before the change: the EDIT and unlink commands send its negation, so
     * false asks to enable and true asks to disable.
     */
    private boolean isActivityTracker;
    /**
     * Set on any failure so that doNext skips onEnableTrackerSucceed when the queue drains; reset
     * at the start of each request.
     */
    private boolean isFail;

    public interface ActivityTrackerCallback {
        void onEnableTrackerSucceed();

        void onEnableTrackerFail(ErrorCode errorCode);
    }

    /**
     * Reasons passed to onEnableTrackerFail: NETWORK_ERROR for reply code 601, the last three for
     * failed ownership checks, and UNKNOW_ERROR for an empty serial or any other failure code.
     */
    public enum ErrorCode {
        UNKNOW_ERROR,
        NETWORK_ERROR,
        SHARED_FLASH_ERROR,
        ALREADY_TRACKER_ERROR,
        LINKED_ANOTHER_ACCOUNT_ERROR,
    }

    /**
     * enableActivityTracker and disableActivityTracker queue only SEND_TO_SERVER; doTask turns a
     * step into a ButtonUtil command.
     */
    private enum Task {
        LOADING,
        STOP_LOADING,
        BUTTON_CHECK_OWNERSHIP,
        PEDOMETER_LINKING_STATUS,
        PEDOMETERS_OWNERSHIP,
        SEND_TO_SERVER,
        PEDOMETERS_UNLINK
    }

    private ActivityTrackerUtils(Context context) {
        // Keeps the application context so the singleton does not hold on to an activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; later calls ignore
     * their context argument.
     */
    public static synchronized ActivityTrackerUtils getInstance(final Context context) {
        if (mInstance == null) {
            mInstance = new ActivityTrackerUtils(context);
        }
        return mInstance;
    }

    public void setCallback(ActivityTrackerCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Empties the queue and then calls doNext, which finds nothing to run; callers set isFail
     * first so that this drain does not report success.
     */
    private void clearTasks() {
        if (mQueueTask != null) {
            mQueueTask.clear();
        }

        doNext();
    }

    private void doNext() {
        // poll removes the head, or yields null when the queue is empty; a null queue is handled
        // the same way.
        mCurrentTask = mQueueTask == null ? null : mQueueTask.poll();

        if (mCurrentTask != null) {
            doTask(mCurrentTask);
        } else {
            Log.d(TAG, "out of task, is success" + !isFail);
            // Every drain reaches this, including the one inside clearTasks, so isFail alone
            // decides whether success is reported.
            if (mCallback != null && !isFail) {
                mCallback.onEnableTrackerSucceed();
            }
        }
    }

    private void doTask(Task task) {
        Log.d(TAG, "Do task=" + task);
        // Each case sends one command with this as callback; the next step starts only when
        // onReceiveResponse calls doNext.
        switch (task) {
            case PEDOMETERS_OWNERSHIP:
                ButtonUtil.getInstance(mContext).sendCommand(Command.PEDOMETERS_LIST, null, this);
                break;
            case BUTTON_CHECK_OWNERSHIP:
                Bundle paramsBtnOwnership = new Bundle();
                paramsBtnOwnership.putString("serial_number", mSerial);
                ButtonUtil.getInstance(mContext).sendCommand(Command.BUTTON_CHECK_OWNERSHIP, paramsBtnOwnership, this);
                break;
            case SEND_TO_SERVER:
                Bundle paramsEditButton = new Bundle();
                paramsEditButton.putString("serial_number", mSerial);
                // For enable, isActivityTracker is false, so the server gets
                // is_activity_tracker_enabled=true; disable sends false.
                paramsEditButton.putBoolean("is_activity_tracker_enabled", !isActivityTracker);
                ButtonUtil.getInstance(mContext).sendCommand(Command.EDIT, paramsEditButton, this);
                break;
            case PEDOMETER_LINKING_STATUS:
                Bundle paramsLinkingStatus = new Bundle();
                paramsLinkingStatus.putString("serial_number", mSerial);
                ButtonUtil.getInstance(mContext).sendCommand(Command.PEDOMETERS_LINKING_STATUS, paramsLinkingStatus, this);
                break;
            case PEDOMETERS_UNLINK:
                Bundle paramsUnlinkButton = new Bundle();
                paramsUnlinkButton.putString("serial_number", mSerial);
                paramsUnlinkButton.putBoolean("is_activity_tracker_enabled", !isActivityTracker);
                ButtonUtil.getInstance(mContext).sendCommand(Command.PEDOMETERS_UNLINK, paramsUnlinkButton, this);
                break;
        }
    }

    /**
     * Example: enableActivityTracker("S1", cb) queues SEND_TO_SERVER and sends EDIT with the flag
     * true; a code-1000 EDIT reply then calls doNext on the empty queue, which calls
     * cb.onEnableTrackerSucceed.
     */
    public void enableActivityTracker(String serial, ActivityTrackerCallback callback) {
        this.mSerial = serial;
        this.mCallback = callback;
        this.isActivityTracker = false;
        this.isFail = false;

        // The early failure needs a callback; with a null callback, an empty serial falls through
        // and the request still runs.
        if ((mSerial == null || mSerial.isEmpty()) && mCallback != null) {
            Log.d(TAG, "on fail with null serial");
            mCallback.onEnableTrackerFail(ErrorCode.UNKNOW_ERROR);
            return;
        }

        mQueueTask = new ConcurrentLinkedQueue<>();
        mQueueTask.offer(Task.SEND_TO_SERVER);

        doNext();
    }

    /**
     * Mirrors enableActivityTracker, except that isActivityTracker starts true, so the EDIT
     * command sends false.
     */
    public void disableActivityTracker(String serial, ActivityTrackerCallback callback) {
        this.mSerial = serial;
        this.mCallback = callback;
        this.isActivityTracker = true;
        this.isFail = false;

        if ((mSerial == null || mSerial.isEmpty()) && mCallback != null) {
            Log.d(TAG, "on fail with null serial");
            mCallback.onEnableTrackerFail(ErrorCode.UNKNOW_ERROR);
            return;
        }

        mQueueTask = new ConcurrentLinkedQueue<>();
        mQueueTask.offer(Task.SEND_TO_SERVER);

        doNext();
    }

    @Override
    public void onReceiveResponse(ButtonApiResponse response) {
        // check null response
        if (response == null) {
            // A null reply neither advances the queue nor calls the callback.
            return;
        }

        // handler when have some problem, reset task
        if (response.getCode() != 1000) {
            // Failure codes set isFail before clearTasks, so the drain inside clearTasks reports
            // no success. Code 1103 also clears user data and opens the intro screen.
            if (response.getCode() == 601) {
                isFail = true;
                if (mCallback != null) {
                    mCallback.onEnableTrackerFail(ErrorCode.NETWORK_ERROR);
                }
            } else if (response.getCode() == 600) {
                isFail = true;
                if (mCallback != null) {
                    mCallback.onEnableTrackerFail(ErrorCode.UNKNOW_ERROR);
                }
            } else if (response.getCode() == 1103) {
                isFail = true;
                // Clears stored user data before opening the intro screen; no onEnableTrackerFail
                // is sent for this code.
                ConfigUtils.clearUserData(mContext);
                Intent intent = new Intent(mContext, IntroActivity.class);
                // The context is the application context, so the activity starts in a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mContext.startActivity(intent);
            } else {
                isFail = true;
                if (mCallback != null) {
                    mCallback.onEnableTrackerFail(ErrorCode.UNKNOW_ERROR);
                }
            }

            // when have some problem, clear all task
            clearTasks();
            return;
        }

        // handle response when succeed
        if (response.getCommand() == Command.EDIT) {
            Log.d(TAG, "on enable, on send to server success");
            doNext();
        } else if (response.getCommand() == Command.PEDOMETERS_UNLINK) {
            Log.d(TAG, "on enable, on pedometer unlink success");
            doNext();
        } else if (response.getCommand() == Command.BUTTON_CHECK_OWNERSHIP) {
            // The queue continues only when there is no linking or only the owner's account is
            // linked; any other state fails, and here clearTasks runs before the callback, with
            // isFail already set to keep that drain silent.
            ButtonLinkOwnership ownership = ((ButtonLinkOwnerShipResponse) response).getStateLinkOwner();
            if (ownership == ButtonLinkOwnership.ButtonLinkOwnershipNoLinking ||
                    ownership == ButtonLinkOwnership.ButtonLinkOwnershipLinkingOnlyOwnerAccount) {
                doNext();
            } else {
                isFail = true;
                clearTasks();
                if (mCallback != null) {
                    mCallback.onEnableTrackerFail(ErrorCode.SHARED_FLASH_ERROR);
                }
            }
        } else if (response.getCommand() == Command.PEDOMETERS_LIST) {
            // Example: with mSerial B, a list [A tracker on, B tracker off] fails with
            // ALREADY_TRACKER_ERROR, while mSerial A passes because only other serials count; an
            // empty list passes.
            boolean result = true;

            List<Button> buttons = ((PedometersListDevicesResponse) response).getButtons();
            for (Button button : buttons) {
                if (button.isActivityTracker() && !button.getSerialNum().equals(mSerial)) {
                    result = false;
                    break;
                }
            }

            if (result) {
                doNext();
            } else {
                isFail = true;
                clearTasks();

                if (mCallback != null) {
                    mCallback.onEnableTrackerFail(ErrorCode.ALREADY_TRACKER_ERROR);
                }
            }
        } else if (response.getCommand() == Command.PEDOMETERS_LINKING_STATUS) {
            LinkingStatusResponse linkingStatusResponse = (LinkingStatusResponse) response;
            // After this failure clearTasks has already drained the queue, so the doNext below
            // finds it empty with isFail set and reports nothing more; any other status just
            // advances.
            if (linkingStatusResponse.getLinkingStatus() == DeviceOwnership.DeviceOwnershipAlreadyLinkedToAnotherAcc) {
                isFail = true;
                clearTasks();
                if (mCallback != null) {
                    mCallback.onEnableTrackerFail(ErrorCode.LINKED_ANOTHER_ACCOUNT_ERROR);
                }
            }

            doNext();
        }
    }
}
