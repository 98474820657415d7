package com.evlaria.link.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Color;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evlaria.link.R;

/**
 * Bluetooth state, and the dialog a screen shows when Bluetooth is off.
 */
public class BluetoothUtils {

    private final Context context;

    public BluetoothUtils(Context context) {
        this.context = context;
    }

    public static boolean isBluetoothEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // No adapter, as on a device without Bluetooth, reads as disabled.
        return adapter != null && adapter.isEnabled();
    }

    /**
     * The "enable Bluetooth" dialog, built as DialogUtils.dialogEnableBluetooth builds it.
     */
    public MaterialDialog getMaterialDialog() {
        // Returned unshown for the caller to show; OK has no action attached here.
        return new MaterialDialog.Builder(context)
                .backgroundColor(Color.WHITE)
                .content(R.string.enable_bluetooth)
                .contentColorRes(R.color.black_54)
                .contentGravity(GravityEnum.START)
                .positiveText(R.string.alert_ok)
                .btnStackedGravity(GravityEnum.END)
                .forceStacking(true)
                .build();
    }
}
