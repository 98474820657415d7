/*
 * Sends Harmony hub requests through the shared ButtonUtil instance and handles their replies,
 * passing itself as the callback for each request. fetchHubsWithHarmonyToken records the calling
 * activity, shows a loading dialog on its UI thread, and the hub list reply goes to
 * HarmonyCallback. Sending an activity takes two exchanges: the reply to the hub-and-activity
 * request is checked for whether that activity id is already listed, and a second request then
 * sends "/start" or "/end" for it. The hub list reply needs the callback from the two-argument
 * constructor, and the unknown-command branch needs the activity recorded by the fetch.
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
import com.evlaria.link.responses.HarmonyResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use this util to fetch Harmony hubs and send Harmony activity commands to the server.
 */
public class HarmonyUtil implements ButtonUtil.Callback {

    private static final String TAG = "HarmonyUtil";
    private Context context;
    private HarmonyCallback harmonyCallback;
    /**
     * Set only by fetchHubsWithHarmonyToken; stays null on an instance used only to send activity
     * commands.
     */
    private Activity currentActivity;

    public interface HarmonyCallback {
        void onReceiveHarmonyResponse(HarmonyResponse harmonyResponse);
    }

    /**
     * Leaves harmonyCallback null, which suits sending activity commands, since their replies
     * never use the callback.
     */
    public HarmonyUtil(Context context) {
        this.context = context;
    }

    public HarmonyUtil(HarmonyCallback harmonyCallback, Context context) {
        this.harmonyCallback = harmonyCallback;
        this.context = context;
    }

    public void fetchHubsWithHarmonyToken(Activity activity, String harmonyToken) {
        currentActivity = activity;
        Log.d(TAG, "fetchHubsWithHarmonyToken");
        Bundle data = new Bundle();
        // The token is sent as a Bearer Authorization value, e.g. token abc becomes "Bearer abc".
        String authToken = "Bearer " + harmonyToken;
        data.putString("Authorization", authToken);
        sendCommand(Command.HARMONY_FETCH_HUBS, data);
    }


    /**
     * Unlike the fetch, this neither records an activity nor shows a loading dialog; its reply
     * starts the second step in onReceiveResponse.
     */
    public void sendHarmonyCommandToServerWithHubId(String harmonyToken, String hubID, String activityID) {
        Log.d(TAG, "sendHarmonyCommandToServerWithHubId: hubID: " + hubID + "_activityID: " + activityID);
        Bundle data = new Bundle();
        String authToken = "Bearer " + harmonyToken;
        data.putString("Authorization", authToken);
        data.putString("hubId", hubID);
        data.putString("activityId", activityID);

        sendHarmonyMessageCommand(Command.HARMONY_SEND_TO_SERVER, data);
    }

    public void sendHarmonyCommandToServerWithUrl(String harmonyToken, String hubID, String activityID, String strStartEnd) {
        Log.d(TAG, "sendHarmonyCommandToServerWithUrl: hubID: " + hubID + "_activityID: " + activityID + "_strStartEnd: " + strStartEnd);
        Bundle data = new Bundle();
        // The token is stored as given, with no Bearer prefix added here; the caller in
        // onReceiveResponse passes the token carried back on the earlier reply.
        data.putString("Authorization", harmonyToken);
        data.putString("hubId", hubID);
        data.putString("activityId", activityID);
        // Holds "/start" or "/end", as chosen by getStartEndUrl.
        data.putString("harmony_start_end", strStartEnd);

        sendHarmonyMessageCommand(Command.HARMONY_SEND_TO_SERVER_WITH_URL, data);
    }

    private void sendHarmonyMessageCommand(Command command, Bundle data) {
        ButtonUtil.getInstance(context).sendCommand(command, data, this);
    }

    private void sendCommand(Command command, Bundle data) {
        // Posting to the activity's UI thread lets the dialog show no matter which thread calls
        // this; currentActivity must already be set, as fetchHubsWithHarmonyToken does first.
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
        // Code 601 is handled as a network error for every command except IF_SEND_TO_SERVER. A
        // command sent without an activity, as from a button press, has no screen to show it on.
        if (response.getCode() == 601
                && response.getCommand() != Command.IF_SEND_TO_SERVER) {
            if (currentActivity == null) {
                return;
            }
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogUtils.dismissLoadingDialog();
                    DialogUtils.dialogErrorNetwork(context);
                }
            });
            return;
        }

        // The cast expects ButtonUtil to deliver a HarmonyResponse for these commands; any other
        // subclass would throw ClassCastException here.
        HarmonyResponse ifResponse = (HarmonyResponse) response;
        switch (response.getCommand()) {

            /*-----------------------------------------
             -- Fetch hub
             -----------------------------------------*/
            case HARMONY_FETCH_HUBS:
                // Closes the loading dialog opened by sendCommand before the hub list goes to the
                // callback.
                DialogUtils.dismissLoadingDialog();
                harmonyCallback.onReceiveHarmonyResponse(ifResponse);
                break;

            /*-----------------------------------------
             -- Send command to server
             -----------------------------------------*/
            case HARMONY_SEND_TO_SERVER:

                Log.d(TAG, "onReceiveResponse: HARMONY_SEND_TO_SERVER: " + ifResponse.getResponse());

                JSONObject jsonObject = null;
                try {
                    // The body is parsed as JSON, and data.currentActivities holds the array
                    // compared with the activity id; if data or that key is missing, or the body
                    // is not valid JSON, no second request is sent.
                    jsonObject = new JSONObject(ifResponse.getResponse());
                    if(jsonObject.has("data")){
                        JSONObject jsonData = jsonObject.getJSONObject("data");
                        if(jsonData.has("currentActivities")){
                            // Defaults to "/start" so that a currentActivities value that cannot
                            // be read as an array still produces a start request.
                            String strStartEnd = "/start";
                            Log.d(TAG, jsonData.toString());
                            try {
                                JSONArray jsonActivities = jsonData.getJSONArray("currentActivities");
                                strStartEnd = getStartEndUrl(jsonActivities, ifResponse.getActivityId());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Token, hub and activity come back on the reply, so this second
                            // request needs no state kept on the instance.
                            sendHarmonyCommandToServerWithUrl(ifResponse.getHarmonyToken(), ifResponse.getHubId(), ifResponse.getActivityId(),strStartEnd);
                        }else{
                            Log.d(TAG, "onReceiveResponse: HARMONY_SEND_TO_SERVER: Can't get current activity of hubs.");
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            // The final reply is only logged.
            case HARMONY_SEND_TO_SERVER_WITH_URL:
                Log.d(TAG, ifResponse.getResponse());
                break;
            // Any other command that was not a 601 error shows a generic error dialog on the UI
            // thread, so currentActivity must be non-null by then.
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

    private String getStartEndUrl(JSONArray jsonArray, String currActivity){
        // Returns "/end" when the activity id equals one of the array's strings and "/start"
        // otherwise, e.g. ["12","34"] with "34" gives "/end"; a null or empty array gives
        // "/start", and elements that raise JSONException are skipped.
        if(jsonArray != null && jsonArray.length() != 0){
            for(int i = 0; i < jsonArray.length(); i++){
                try {
                    if(jsonArray.getString(i).equals(currActivity)){
                        return "/end";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "/start";
        }else{
            return "/start";
        }

    }
}
