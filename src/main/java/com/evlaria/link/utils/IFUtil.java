/*
 * Calls the IFTTT server commands through the shared ButtonUtil instance, passing itself as the
 * callback for each request. The verify call records the calling activity and shows a loading
 * dialog, and later passes a reply coded 0 or 1 to IFCallback. sendIFTTTToServerWithEventType
 * sends a timestamped event with no dialog, and its reply is ignored. The activity and callback
 * fields are set only by the verify call and the two-argument constructor, so an instance used
 * only for events can leave both null.
 */
package com.evlaria.link.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evlaria.link.R;
import com.evlaria.link.enums.Command;
import com.evlaria.link.responses.ButtonApiResponse;
import com.evlaria.link.responses.IFResponse;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Use this util to verify the IFTTT channel and send IFTTT events to the server.
 */
public class IFUtil implements ButtonUtil.Callback {

    private static final String TAG = "IFUtil";
    private Context context;
    private IFCallback ifCallback;
    /**
     * Set only by verifyEnableEvlariaChannelInIFTTTWithEvlariaUserToken; stays null on instances
     * used only to send events.
     */
    private Activity currentActivity;

    public interface IFCallback {
        void onReceiveIFResponse(IFResponse ifResponse);
    }

    public IFUtil(Context context) {
        this.context = context;
    }

    public IFUtil(IFCallback ifCallback, Context context) {
        this.ifCallback = ifCallback;
        this.context = context;
    }

    public void verifyEnableEvlariaChannelInIFTTTWithEvlariaUserToken(Activity activity, String evlariaToken) {
        currentActivity = activity;
        Log.d(TAG, "verifyEnable...");
        Bundle data = new Bundle();
        data.putString("auth_token", evlariaToken);
        sendCommand(Command.IF_VERIFY_ENABLE, data);
    }

    public void sendIFTTTToServerWithEventType(String serialNumber, String modelType, String eventType) {
        Log.d(TAG, "sendIFTTTToServer...: serialNumber: " + serialNumber + "_modelType: " + modelType + "_eventType: " + eventType);
        // The timestamp uses the device's default time zone with millisecond precision, and a new
        // formatter is created on each call, so none is shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Date now = new Date();
        String strDate = sdf.format(now);

        Bundle data = new Bundle();
        data.putString("SerialNo", serialNumber);
        data.putString("ModelType", modelType);
        data.putString("EventType", eventType);
        data.putString("OccurredAt", strDate);
        // No loading dialog is shown and currentActivity is not needed on this path.
        sendIFMessageCommand(Command.IF_SEND_TO_SERVER, data);
    }

    private void sendIFMessageCommand(Command command, Bundle data) {
        ButtonUtil.getInstance(context).sendCommand(command, data, this);
    }

    private void sendCommand(Command command, Bundle data) {
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.displayLoadingDialog(context);
            }
        });
        ButtonUtil.getInstance(context).sendCommand(command, data, this);
    }

    @Override
    public void onReceiveResponse(ButtonApiResponse response) {
        // Excluding IF_SEND_TO_SERVER means an event reply never reaches the UI-thread call below,
        // even when no activity was recorded.
        if (response.getCode() == 601
                && response.getCommand() != Command.IF_SEND_TO_SERVER) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogUtils.dismissLoadingDialog();
                    DialogUtils.dialogErrorNetwork(context);
                }
            });
            return;
        }

        // The cast expects ButtonUtil to deliver an IFResponse for these commands; any other
        // subclass would throw ClassCastException here.
        IFResponse ifResponse = (IFResponse) response;
        int iEnableChannel;
        switch (response.getCommand()) {

            /*-----------------------------------------
             -- verify enabled
             -----------------------------------------*/
            case IF_VERIFY_ENABLE:
                DialogUtils.dismissLoadingDialog();
                // The reply code reports the channel state: 0 and 1 both reach the callback,
                // logged as error and success, while any other code only closes the loading
                // dialog.
                iEnableChannel = ifResponse.getCode();
                if (iEnableChannel == 0) {
                    ifCallback.onReceiveIFResponse(ifResponse);
                    Log.d(TAG, "onReceiveResponse: IF_VERIFY_ENABLE: error");
                } else if (iEnableChannel == 1) {
                    Log.d(TAG, "onReceiveResponse: IF_VERIFY_ENABLE: success");
                    ifCallback.onReceiveIFResponse(ifResponse);
                }
                break;
            /*-----------------------------------------
             -- Send IFTTT to server
             -----------------------------------------*/
            case IF_SEND_TO_SERVER:
                // Event replies need no handling, and a 601 for this command also ends here
                // without any dialog.
                break;

            default:
                /*-----------------------------------------
                 -- Unknown command
                 -----------------------------------------*/
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.dismissLoadingDialog();
                        DialogUtils.dialogUtilsNotHeader(context,
                                R.string.unknown_error, new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        super.onPositive(dialog);
                                    }
                                });
                    }
                });
                break;
        }
    }
}
