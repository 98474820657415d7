package com.evlaria.stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the phone's Bluetooth HID host profile (android.bluetooth.BluetoothHidHost, hidden
 * and not served by Robolectric), to which a button is also a keyboard. It is the adapter's proxy
 * for profile 4; the button SDK calls its connect and disconnect by name and lists the connected
 * buttons. Connecting bonds the button. Each state change is broadcast as Android does
 * (CONNECTION_STATE_CHANGED with the state, the previous state and the device), on the main thread.
 * The link drops when the button goes out of range, and a bonded button that comes back in range
 * is connected again by the host itself, as Android does for a paired keyboard.
 */
public class StandInHidHost implements BluetoothProfile {
    static final String ACTION = "android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED";

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, StandInButton> buttons = new HashMap<>();
    private final Map<String, Integer> states = new HashMap<>();

    StandInHidHost(Context context) {
        this.context = context;
    }

    void add(StandInButton button) {
        buttons.put(button.getAddress(), button);
        button.hidHost = this;
    }

    public synchronized boolean connect(BluetoothDevice device) {
        StandInButton button = buttons.get(device.getAddress());
        if (button == null || state(button) != STATE_DISCONNECTED) {
            return false;
        }
        shadowOf(button.device).setCreatedBond(true);
        shadowOf(button.device).setBondState(BluetoothDevice.BOND_BONDED);
        change(button, STATE_CONNECTING);
        // Both states change at once here, whereas Android reports CONNECTING for as long as the
        // link takes to come up.
        change(button, button.isOn() ? STATE_CONNECTED : STATE_DISCONNECTED);
        return true;
    }

    public synchronized boolean disconnect(BluetoothDevice device) {
        StandInButton button = buttons.get(device.getAddress());
        if (button == null || state(button) != STATE_CONNECTED) {
            return false;
        }
        change(button, STATE_DISCONNECTING);
        change(button, STATE_DISCONNECTED);
        return true;
    }

    /** The button went out of range (its link drops) or came back (a bonded one is connected again). */
    synchronized void inRange(StandInButton button, boolean in) {
        if (!in && state(button) == STATE_CONNECTED) {
            change(button, STATE_DISCONNECTED);
        } else if (in && button.device.getBondState() == BluetoothDevice.BOND_BONDED) {
            connect(button.device);
        }
    }

    @Override
    public synchronized List<BluetoothDevice> getConnectedDevices() {
        List<BluetoothDevice> connected = new ArrayList<>();
        for (StandInButton button : buttons.values()) {
            if (state(button) == STATE_CONNECTED) {
                connected.add(button.device);
            }
        }
        return connected;
    }

    private int state(StandInButton button) {
        Integer state = states.get(button.getAddress());
        return state == null ? STATE_DISCONNECTED : state;
    }

    private void change(StandInButton button, int state) {
        Intent intent = new Intent(ACTION).putExtra(EXTRA_PREVIOUS_STATE, state(button))
                .putExtra(EXTRA_STATE, state).putExtra(BluetoothDevice.EXTRA_DEVICE, button.device);
        states.put(button.getAddress(), state);
        main.post(() -> context.sendBroadcast(intent));
    }

    // The rest of the interface, which the SDK does not call.
    @Override
    public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getConnectionState(BluetoothDevice device) {
        // This throws here, unlike Android's BluetoothProfile, which returns the device's
        // connection state.
        throw new UnsupportedOperationException();
    }

    @Override
    public void onServiceConnected(IBinder service) {
    }

    @Override
    public void onServiceDisconnected() {
    }

    @Override
    public BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }
}
