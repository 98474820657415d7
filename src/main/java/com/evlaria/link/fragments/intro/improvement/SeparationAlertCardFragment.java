/*
 * Shows a card whose button opens SeparationActivity for a device serial when that device's GATT
 * state is connected, and otherwise shows a dialog from DialogUtils. newInstance stores the serial
 * and the state in the arguments, and onCreate copies them into fields. The button therefore acts
 * on the state known when the fragment was created, not on the live connection.
 */
package com.evlaria.link.fragments.intro.improvement;

import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evlaria.link.R;
import com.evlaria.link.ui.SeparationActivity;
import com.evlaria.link.utils.DialogUtils;

public class SeparationAlertCardFragment extends Fragment {

    private static final String TAG = SeparationAlertCardFragment.class.getSimpleName();
    private String serial;
    private int gattState;

    public SeparationAlertCardFragment() {}

    public static SeparationAlertCardFragment newInstance(String serial, int gattState) {
        Log.d(TAG, "newInstance - serial="+serial);
        SeparationAlertCardFragment fragment = new SeparationAlertCardFragment();

        Bundle args = new Bundle();
        args.putString("serial_number", serial);
        args.putInt("gattState", gattState);
        Log.d(TAG, "gatt state separation="+gattState);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, serial stays null and gattState stays 0, which is
        // BluetoothProfile.STATE_DISCONNECTED, so a tap shows the dialog.
        if (getArguments() != null) {
            serial = getArguments().getString("serial_number");
            gattState = getArguments().getInt("gattState");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_separation_alert_card, container, false);

        RelativeLayout rlEnableBt = (RelativeLayout) view.findViewById(R.id.fragment_separation_alert_card_button_enable);
        rlEnableBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any state other than STATE_CONNECTED, including connecting or disconnecting,
                // goes to the dialog.
                if (gattState == BluetoothProfile.STATE_CONNECTED) {
                    Intent intent = new Intent(view.getContext(), SeparationActivity.class);
                    intent.putExtra("serial_number", serial);
                    startActivity(intent);
                    // The host activity is closed once SeparationActivity has been started; the
                    // new activity gets the serial under the same key.
                    getActivity().finish();
                }
                else {
                    DialogUtils.dialogEnableSeparation(view.getContext());
                }
            }
        });

        return view;
    }
}
