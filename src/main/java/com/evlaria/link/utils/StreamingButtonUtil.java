/*
 * Broadcasts start and stop streaming commands for the serials in LinkApplication's
 * streaming-button set, through one process-wide instance. stopStreamingAllButton remembers the
 * serials it stops in a static retain list. The next startStreamingAllButton restarts exactly that
 * list and then clears it; with nothing retained, it restarts the whole current set instead.
 */
package com.evlaria.link.utils;

import android.content.Context;
import android.content.Intent;

import com.evlaria.link.enums.Command;
import com.evlaria.link.ui.LinkApplication;

import java.util.ArrayList;
import java.util.Set;

/**
 * Utility send command to stop and start streaming.
 */
public class StreamingButtonUtil {

    /**
     * Static, yet assigned in the constructor, which getInstance runs only once; it carries state
     * from a stop call to the following start call.
     */
    private static  ArrayList<String> retainListButton;
    private static StreamingButtonUtil mInstance;
    private Context mContext ;

    private StreamingButtonUtil(Context context) {
        mContext = context;
        retainListButton = new ArrayList<String>();
    }

    /**
     * The context from the first call is kept and used for every later broadcast.
     */
    public static synchronized StreamingButtonUtil getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new StreamingButtonUtil(context);
        }
        return mInstance;
    }

    /**
     * Start streaming for all serials that inserted into array.
     */
    public void startStreamingAllButton() {

        Set<String> listStopButton = LinkApplication.getListStreamingButton();
        ArrayList<String> listSerial = new ArrayList<String>();
        listSerial.addAll(listStopButton);
        // Example: stopping with {A, B} and then starting broadcasts START for [A, B] and empties
        // the list. A start with nothing retained uses the current set.
        if(retainListButton.size()>0) { // Resume the streaming button
            sendStreamingCommand(retainListButton, Command.START_STREAMING);
            retainListButton = new ArrayList<String>();
        }else{
            sendStreamingCommand(listSerial, Command.START_STREAMING);
        }
    }

    /**
     * Stop streaming for all serials that inserted into array.
     * 
     * @param serialConnecting serial is connecting, don't stop.
     */
    public void stopStreamingAllButton(String   serialConnecting) {
        ArrayList<String> listSerial = new ArrayList<String>(LinkApplication.getListStreamingButton());
        if (listSerial.size() > 0) {
            // Streaming button
            retainListButton.addAll(listSerial);
            // remove(Object) drops only the first match; a null or absent serial leaves the list
            // unchanged.
            listSerial.remove(serialConnecting);
            sendStreamingCommand(listSerial, Command.STOP_STREAMING);
        }
    }

    /**
     * Receivers filter on this action string and read the Command from "command" and the serial
     * list from "serial_number".
     */
    private void sendStreamingCommand(ArrayList<String> listSerial, Command command) {

        Intent intent = new Intent();
        intent.putExtra("command", command);
        intent.putStringArrayListExtra("serial_number", listSerial);
        intent.setAction("com.evlaria.link.message.command");
        mContext.sendBroadcast(intent);
        
    }
}
