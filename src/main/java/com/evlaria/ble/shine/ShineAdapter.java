package com.evlaria.ble.shine;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evlaria.ble.obfuscated.AppContext;
import com.evlaria.ble.obfuscated.BleScanner;
import com.evlaria.ble.obfuscated.Scanner;
import com.evlaria.ble.obfuscated.ShineSyncUuids;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Finds buttons: LE scanning through BleScanner, shared by every scan callback, and the lists of
 * buttons connected over GATT or HID. A button advertises the sync service; its serial number is
 * the text of its manufacturer data after the two-byte company id (chosen), else its name.
 */
public class ShineAdapter {
    public enum ScanFailedErrorCode {ALREADY_STARTED, INTERNAL_ERROR}

    public interface ShineScanCallback {
        void onScanResult(ShineDevice device, int rssi);

        void onScanFailed(ScanFailedErrorCode errorCode);
    }

    public interface ShineRetrieveCallback {
        void onConnectedShinesRetrieved(List<ShineDevice> devices);
    }

    /**
     * The hidden BluetoothProfile.HID_HOST and its broadcast.
     */
    static final int HID_HOST = 4;
    static final String ACTION_HID_STATE = "android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED";

    private static ShineAdapter instance;
    private static BluetoothProfile hidHost;
    private static final Map<String, String> serials = new HashMap<>();

    private final Context context;
    private final Set<ShineScanCallback> scanCallbacks = new LinkedHashSet<>();
    private final Scanner.ScanListener scanCallback = new Scanner.ScanListener() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (!advertisesSyncService(scanRecord)) {
                return;
            }
            String serial = serialFromRecord(scanRecord);
            if (serial == null) {
                serial = device.getName();
            }
            synchronized (serials) {
                serials.put(device.getAddress(), serial);
            }
            ShineDevice shineDevice = new ShineDevice(device, serial);
            for (ShineScanCallback callback : new ArrayList<>(scanCallbacks)) {
                callback.onScanResult(shineDevice, rssi);
            }
        }

        @Override
        public void onScanFailed(ScanFailedErrorCode errorCode) {
            for (ShineScanCallback callback : new ArrayList<>(scanCallbacks)) {
                callback.onScanFailed(errorCode);
            }
        }
    };

    private ShineAdapter(Context context) {
        this.context = context;
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    ShineDevice.onHidConnectionStateChanged(device, intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
                }
            }
        }, new IntentFilter(ACTION_HID_STATE));
        withHidHost(null);
    }

    public static synchronized ShineAdapter getDefaultAdapter(Context context) {
        if (instance == null) {
            instance = new ShineAdapter(context.getApplicationContext());
        }
        return instance;
    }

    public void startScanning(ShineScanCallback callback) {
        Scanner scanner = BleScanner.getInstance();
        if (scanner == null) {
            callback.onScanFailed(ScanFailedErrorCode.INTERNAL_ERROR);
            return;
        }
        boolean first = scanCallbacks.isEmpty();
        scanCallbacks.add(callback);
        if (first) {
            scanner.startScan(scanCallback);
        }
    }

    public void stopScanning(ShineScanCallback callback) {
        Scanner scanner = BleScanner.getInstance();
        if (scanCallbacks.remove(callback) && scanCallbacks.isEmpty() && scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    public List<ShineDevice> getGattConnectedShines() {
        List<ShineDevice> shines = new ArrayList<>();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            for (BluetoothDevice device : manager.getConnectedDevices(BluetoothProfile.GATT)) {
                shines.add(new ShineDevice(device, serialOf(device)));
            }
        }
        return shines;
    }

    /**
     * Answers once the HID host profile is at hand, or with none where there is no HID host.
     */
    public void getHIDConnectedShines(final ShineRetrieveCallback callback) {
        withHidHost(new Runnable() {
            @Override
            public void run() {
                List<ShineDevice> shines = new ArrayList<>();
                BluetoothProfile host = hidHost;
                for (BluetoothDevice device : host == null ? new ArrayList<BluetoothDevice>() : host.getConnectedDevices()) {
                    shines.add(new ShineDevice(device, serialOf(device)));
                }
                callback.onConnectedShinesRetrieved(shines);
            }
        });
    }

    private void withHidHost(final Runnable then) {
        if (hidHost != null) {
            if (then != null) {
                AppContext.getHandler().post(then);
            }
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean requested = adapter != null && adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                hidHost = proxy;
                if (then != null) {
                    then.run();
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                hidHost = null;
            }
        }, HID_HOST);
        if (!requested && then != null) {
            AppContext.getHandler().post(then);
        }
    }

    /**
     * Calls the HID host's hidden connect or disconnect; false while the profile is not at hand.
     */
    static boolean callHidHost(String method, BluetoothDevice device) {
        BluetoothProfile host = hidHost;
        if (host == null) {
            return false;
        }
        try {
            return (Boolean) host.getClass().getMethod(method, BluetoothDevice.class).invoke(host, device);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    static String serialOf(BluetoothDevice device) {
        synchronized (serials) {
            String serial = serials.get(device.getAddress());
            return serial != null ? serial : device.getName();
        }
    }

    static boolean advertisesSyncService(byte[] record) {
        UUID service = ShineSyncUuids.SYNC_SERVICE_UUIDS[0];
        byte[] wanted = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits()).array();
        for (int i = 0; record != null && i + 1 < record.length && record[i] != 0; i += (record[i] & 0xff) + 1) {
            int end = Math.min(record.length, i + 1 + (record[i] & 0xff));
            if (record[i + 1] == 0x06 || record[i + 1] == 0x07) {
                for (int j = i + 2; j + 16 <= end; j += 16) {
                    if (Arrays.equals(wanted, Arrays.copyOfRange(record, j, j + 16))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    static String serialFromRecord(byte[] record) {
        for (int i = 0; i + 1 < record.length && record[i] != 0; i += (record[i] & 0xff) + 1) {
            int end = Math.min(record.length, i + 1 + (record[i] & 0xff));
            if ((record[i + 1] & 0xff) == 0xff && end - (i + 4) > 0) {
                return new String(record, i + 4, end - (i + 4), StandardCharsets.US_ASCII).trim();
            }
        }
        return null;
    }
}
