/*
 * Sends login, contact-fetch and message commands through ButtonUtil, and handles their replies as
 * ButtonUtil's callback. loginYo and getYoContacts record the activity and show a loading dialog
 * on its UI thread before sending. onReceiveResponse dismisses that dialog, shows error dialogs,
 * or forwards a successful login or contact result to the YoCallback. Messages go out one command
 * per contact without a loading dialog, and their replies are ignored.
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
import com.evlaria.link.responses.YoResponse;

import java.util.List;

public class YoUtil implements ButtonUtil.Callback {

    /**
     * Overwritten on each loop pass, so after sendYoToContacts it holds the last index; response
     * handling never reads it.
     */
    private int contactIndex;

    private Context context;
    private static final String TAG = "YoUtil";
    /**
     * Set only by loginYo and getYoContacts; sendCommand and the error branches post to it, so one
     * of those calls must come first.
     */
    private Activity currentActivity;

    private YoCallback yoCallback;

    /**
     * Leaves yoCallback unset; the two-argument constructor supplies it.
     */
    public YoUtil(Context context) {
        this.context = context;
    }

    public YoUtil(YoCallback yoCallback, Context context) {
        this.yoCallback = yoCallback;
        this.context = context;
    }

    public void loginYo(Activity activity, String userName, String password) {
        currentActivity = activity;
        Log.d(TAG, "loginYo: userName: " + userName);
        Bundle data = new Bundle();
        data.putString("username", userName);
        data.putString("password", password);
        sendCommand(Command.YO_LOGIN, data);
    }

    public void getYoContacts(Activity activity, String yoToken) {
        currentActivity = activity;
        Log.d(TAG, "getYoContacts");
        Bundle data = new Bundle();
        data.putString("token", yoToken);
        sendCommand(Command.YO_GET_CONTACTS, data);
    }

    public void sendYoToContacts(List<String> yoContacts, String yoToken) {
        Log.d(TAG, "sendYoToContacts: yoContacts.size: " + yoContacts.size());
        // Sends one command per contact, each carrying the same token and a single contact string,
        // back to back without waiting for replies.
        for (int i = 0; i < yoContacts.size(); i++) {
            contactIndex = i;
            Bundle data = new Bundle();
            data.putString("token", yoToken);
            data.putString("contacts", yoContacts.get(contactIndex));
            sendYoMessageCommand(Command.YO_SEND_MESSAGE, data);
        }
    }

    /**
     * Skips the loading dialog and never touches currentActivity, so this path works even before
     * any activity has been recorded.
     */
    private void sendYoMessageCommand(Command yoSendMessage, Bundle data) {
        ButtonUtil.getInstance(context).sendCommand(yoSendMessage, data, this);
    }

    /**
     * The dialog is posted to the UI thread because the caller may be on another thread; the send
     * does not wait for it.
     */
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
        // 601: network unavailable
        if (response.getCode() == 601
            && response.getCommand() != Command.YO_SEND_MESSAGE) {
            currentActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    DialogUtils.dismissLoadingDialog();
                    DialogUtils.dialogErrorNetwork(context);
                }
            });
        }
        else {
            // The cast relies on every response that reaches this branch being a YoResponse.
            YoResponse yoResponse = (YoResponse) response;
            int code = yoResponse.getCode();
            switch (response.getCommand()) {
                case YO_LOGIN:
                    DialogUtils.dismissLoadingDialog();
                    // Code 0 shows the bad-credentials dialog and code 1 forwards the result; any
                    // other code only dismisses the loading dialog.
                    if (code == 0) {
                        DialogUtils.dialogErrorEmailPassword(context);
                        Log.d(TAG, "onReceiveResponse: YO_LOGIN: error");
                    }
                    else if (code == 1) {
                        Log.d(TAG, "onReceiveResponse: YO_LOGIN: success");
                        yoCallback.onReceiveYoResponse(yoResponse);
                    }
                    break;
                case YO_GET_CONTACTS:
                    DialogUtils.dismissLoadingDialog();
                    // Code 2 is only logged, with no dialog shown; code 3 forwards the contact
                    // list.
                    if (code == 2) {
                        Log.d(TAG, "onReceiveResponse: YO_GET_CONTACTS: error");
                    }
                    else if (code == 3) {
                        Log.d(TAG, "onReceiveResponse: YO_GET_CONTACTS: success");
                        yoCallback.onReceiveYoResponse(yoResponse);
                    }
                    break;
                // Replies to message sends are ignored, including the 601 case.
                case YO_SEND_MESSAGE:
                    break;
                // Any other command dismisses the loading dialog and shows an unknown-error
                // dialog.
                default:
                    currentActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            DialogUtils.dismissLoadingDialog();
                            DialogUtils.dialogUtilsNotHeader(context, R.string.unknown_error,
                                    new MaterialDialog.ButtonCallback() {

                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            // The positive button does nothing beyond the default
                                            // handling.
                                            super.onPositive(dialog);
                                        }
                                    });
                        }
                    });

                    break;
            }
        }
    }

    /**
     * Receives only successful responses: YO_LOGIN with code 1 and YO_GET_CONTACTS with code 3.
     */
    public interface YoCallback {

        void onReceiveYoResponse(YoResponse yoResponse);
    }
}
