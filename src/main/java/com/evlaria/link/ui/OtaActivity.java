/*
 * Shows firmware-update progress for the device whose serial arrives in the intent, with that
 * device's icon and a progress wheel. The activity keeps its serial, itself and the wheel in
 * static fields so the static OtaEventReceiver can reach them. Progress broadcasts for the
 * matching serial move the wheel. A firmware-update button event for that serial ends the activity
 * with RESULT_CANCELED and the event attached to the result.
 */
package com.evlaria.link.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.ImageView;

import com.evlaria.link.R;
import com.evlaria.link.enums.SyncTask;
import com.evlaria.link.models.ButtonEvent;
import com.evlaria.link.models.OtaEvent;
import com.evlaria.link.utils.ButtonUtil;
import com.todddavies.components.progressbar.ProgressWheel;

import org.parceler.Parcels;

public class OtaActivity extends ActionBarActivity {
    private ImageView icon;
    /**
     * Static so that incoming broadcasts can be matched against the device being updated. Each new
     * instance overwrites it.
     */
    private static String serial;
    private static Activity mActivity;
    private static ProgressWheel mProgressWheel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota);

        mProgressWheel = (ProgressWheel) findViewById(R.id.pw_spinner);
        mActivity = this;

        serial = getIntent().getStringExtra("serial_number");

        icon = (ImageView) findViewById(R.id.icon);
        icon.setImageResource(ButtonUtil.getInstance(this).getButtonResource(serial).background);
    }

    public static void onOTaProcess(OtaEvent otaEvent) {
        if(otaEvent.getSerial().equals(serial)){
            // scale the reported progress to the wheel's 360-degree range
            int process = (int) (otaEvent.getProcess()*3.6);
            mProgressWheel.setProgress(process);
        }
    }

    private static void onButtonEvent(ButtonEvent buttonEvent) {
        if(buttonEvent.getTask() == SyncTask.UPDATE_FIRMWARE) {
            if(mActivity != null && buttonEvent.getSerial().equals(serial)){
                Intent intent = new Intent();
                // The button event is wrapped into the result intent so the caller can see what
                // ended the update.
                intent.putExtra("event", Parcels.wrap(buttonEvent));
                mActivity.setResult(RESULT_CANCELED, intent);
                mActivity.finish();
            }
        }
    }

    public static class OtaEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Two actions are handled: OTA progress carried under "ota_process" and button events
            // carried under "event". Any other action is ignored.
            if(action.equals("com.evlaria.link.ota.event")) {
                OtaEvent otaEvent = (OtaEvent) Parcels.unwrap(intent.getParcelableExtra("ota_process"));

                onOTaProcess(otaEvent);

            } else if(action.equals("com.evlaria.link.event")){
                ButtonEvent buttonEvent = (ButtonEvent) Parcels.unwrap(intent.getParcelableExtra("event"));

                onButtonEvent(buttonEvent);
            }
        }
    }
}
