package com.evlaria.ble.shine;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Connects a ShineProfile over Robolectric's GATT shadow; the test plays the button: it reads what
 * the profile wrote and answers with notifications.
 */
class TestLink {
    /**
     * Writes to DATA are kept in packets; writes to the other characteristics are kept in writes.
     */
    static final String CONFIG = "3dda0002-957f-7d4a-34a6-74696673696d";
    static final String FILE = "3dda0003-957f-7d4a-34a6-74696673696d";
    static final String DATA = "3dda0004-957f-7d4a-34a6-74696673696d";

    final ShineProfile profile;
    final List<ShineProfile.State> states = new ArrayList<>();
    /** Every payload written, in order; the packets of OTA chunks apart. */
    final List<byte[]> writes = new ArrayList<>();
    final List<byte[]> packets = new ArrayList<>();
    final BluetoothGatt gatt;
    private final BluetoothGattService service;
    private final BluetoothGattCallback callback;

    TestLink() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        profile = new ShineDevice(device, "SN00000001").connectProfile(app, false, (p, state) -> states.add(state));
        // The first GATT the shadow device holds is the one connectProfile opened.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        service = new BluetoothGattService(ShineProfile.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : new String[]{CONFIG, FILE, DATA}) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            // Each characteristic gets a CCC descriptor so the profile can enable notifications on
            // it.
            c.addDescriptor(new BluetoothGattDescriptor(ShineProfile.CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
        }
        shadowOf(gatt).addDiscoverableService(service);
        // The profile's own callback is kept so connection changes and notifications can be sent
        // to it directly.
        callback = shadowOf(gatt).getGattCallback();
        // This wrapper records each write before forwarding it; only these four events pass
        // through it.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                callback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                callback.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
                callback.onReadRemoteRssi(g, rssi, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                (DATA.equals(c.getUuid().toString()) ? packets : writes).add(c.getValue().clone());
                // The payload is cloned because later writes replace the characteristic's value.
                callback.onCharacteristicWrite(g, c, status);
            }
        });
        // The connection is reported straight to the profile; idling then runs service discovery
        // and the notification setup.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
    }

    byte[] lastWrite() {
        // Null until the profile has written anything.
        return writes.isEmpty() ? null : writes.get(writes.size() - 1);
    }

    void reply(String uuid, int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Taking ints lets tests write values such as 0xE8; the cast keeps the low 8 bits.
            data[i] = (byte) bytes[i];
        }
        callback.onCharacteristicChanged(gatt, service.getCharacteristic(UUID.fromString(uuid)), data);
        // After idling, the profile has handled the reply, so lastWrite already shows any request
        // it sent next.
        idle();
    }

    static void idle() {
        // The profile's work is posted to the main looper and runs only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        // Advances the looper clock so delayed work, such as timeouts, can fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
