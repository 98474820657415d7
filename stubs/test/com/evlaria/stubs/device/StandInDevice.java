package com.evlaria.stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in for a Bluetooth LE peripheral (the real buttons and bulbs can't be had here), under
 * Robolectric's Bluetooth shadows. It advertises to the running LE scans every 100 ms while it is
 * on and not connected, takes the connections that {@code BluetoothDevice.connectGatt} opens
 * ({@code ShadowBluetoothDevice}'s connection interceptor), offers its services to discovery
 * ({@code ShadowBluetoothGatt.addDiscoverableService}), sees each write through the GATT callback
 * that it puts between the shadow and the app's callback, and notifies only the characteristics
 * whose notifications the app enabled. Its callbacks come on its own thread, as a radio's do.
 * Subclasses hold the device's state and compute each reply from what was written.
 */
public abstract class StandInDevice {
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected final String address;
    protected final BluetoothDevice device;
    protected final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in radio");
        t.setDaemon(true);
        return t;
    });
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new ConcurrentHashMap<>();
    private final Set<UUID> notifying = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean advertPending = new AtomicBoolean();
    private volatile Relay link;
    private volatile Relay pending;
    private volatile boolean on;
    private volatile boolean mute;
    private ScheduledFuture<?> advertising;
    /**
     * RSSI stays at a fixed -55 dBm until setRssi changes it, and every advertisement and read
     * carries that same value, while a real radio's reading varies from packet to packet.
     */
    private volatile int rssi = -55;

    protected StandInDevice(String address, String name) {
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    /** The advertising data: AD structures as the radio sends them. */
    protected abstract byte[] scanRecord();

    /** A write of the app: changes the state and sends the replies through {@link #notify}. */
    protected abstract void onWrite(UUID characteristic, byte[] value);

    /** The link's connection priority changed (BluetoothGatt.requestConnectionPriority). */
    protected void onConnectionPriority(int priority) {
    }

    /** Called every 100 ms while a link is up. */
    protected void onTick() {
    }

    /** The value a read returns; by default the characteristic's value. */
    protected byte[] onRead(UUID characteristic, byte[] value) {
        return value;
    }

    public String getAddress() {
        return address;
    }

    /** Switches the device on, or brings it back in range: it advertises and takes connections. */
    public synchronized void powerOn() {
        on = true;
        Relay waiting = pending;
        if (waiting != null) {
            radio.schedule(() -> connect(waiting), 20, TimeUnit.MILLISECONDS);
        }
        if (advertising == null) {
            // Advertising runs at a fixed 100 ms interval and only while no link is up. Bluetooth
            // LE adds a random delay of up to 10 ms to each advertising event, which this device
            // does not.
            advertising = radio.scheduleAtFixedRate(this::tick, 0, 100, TimeUnit.MILLISECONDS);
        }
    }

    boolean isOn() {
        return on;
    }

    /** The device goes out of range (or off): advertising stops and a connection drops. */
    public synchronized void powerOff() {
        on = false;
        if (advertising != null) {
            advertising.cancel(false);
            advertising = null;
        }
        radio.execute(this::dropLink);
    }

    /** A hung device: writes are still acknowledged, but it sends no reply. */
    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
        Relay r = link;
        if (r != null) {
            shadowOf(r.gatt).setRssi(rssi);
        }
    }

    protected BluetoothGattCharacteristic characteristic(UUID uuid) {
        return characteristics.get(uuid);
    }

    /** Adds a service whose characteristics can be read, written and notified. */
    protected void addService(String serviceUuid, String... characteristicUuids) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(serviceUuid),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : characteristicUuids) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            c.setValue(new byte[0]);
            service.addCharacteristic(c);
            characteristics.put(c.getUuid(), c);
        }
        services.add(service);
    }

    /** Sends a notification, if the app enabled it on this link. */
    protected void notify(UUID uuid, byte[] value) {
        radio.execute(() -> {
            Relay r = link;
            BluetoothGattCharacteristic c = characteristics.get(uuid);
            if (r == null || mute || !notifying.contains(uuid) || shadowOf(r.gatt).isClosed()) {
                return;
            }
            c.setValue(value);
            r.app.onCharacteristicChanged(r.gatt, c, value.clone());
        });
    }

    /** Restarts: the link drops, and the device advertises again after a moment. */
    protected void reboot() {
        radio.execute(this::dropLink);
    }

    private void dropLink() {
        Relay r = link;
        if (r != null) {
            link = null;
            shadowOf(r.gatt).notifyDisconnection(address);
        }
    }

    private void onNewGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        Relay relay = new Relay(gatt, shadow.getGattCallback());
        shadow.setGattCallback(relay);
        shadow.setRssi(rssi);
        for (BluetoothGattService s : services) {
            shadow.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                shadow.allowCharacteristicNotification(c);
            }
        }
        pending = relay;
        if (on) {
            radio.schedule(() -> connect(relay), 20, TimeUnit.MILLISECONDS);
        }
    }

    private void connect(Relay relay) {
        if (!on || pending != relay || shadowOf(relay.gatt).isClosed()) {
            return;
        }
        pending = null;
        dropLink();
        notifying.clear();
        link = relay;
        shadowOf(relay.gatt).notifyConnection(address);
    }

    /** Every 100 ms: the link layer sees priority changes, and an idle device advertises. */
    private void tick() {
        Relay r = link;
        if (r != null && shadowOf(r.gatt).isClosed()) {
            link = null;
        } else if (r != null && shadowOf(r.gatt).getConnectionPriority() != r.priority) {
            r.priority = shadowOf(r.gatt).getConnectionPriority();
            onConnectionPriority(r.priority);
        }
        if (link != null) {
            onTick();
        }
        if (link != null || !advertPending.compareAndSet(false, true)) {
            return;
        }
        // LE scan results reach the app on the main thread, as Android delivers them.
        main.post(() -> {
            advertPending.set(false);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            byte[] record = scanRecord();
            BluetoothLeScanner scanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
            if (scanner != null) {
                ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi,
                        SystemClock.elapsedRealtimeNanos());
                for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
                    if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
            }
            if (adapter.isEnabled()) {
                for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                    callback.onLeScan(device, rssi, record);
                }
            }
        });
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters.isEmpty()) {
            return true;
        }
        for (ScanFilter f : filters) {
            if (f.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** Sits between the shadow GATT and the app's callback: the device sees each operation. */
    private final class Relay extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        int priority = BluetoothGatt.CONNECTION_PRIORITY_BALANCED;

        Relay(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED && link == this) {
                link = null;
            }
            radio.execute(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            radio.execute(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            radio.execute(() -> {
                // A muted device still passes the shadow's write status on to the app. Only
                // onWrite is skipped, so the state and the replies stay as they were.
                if (link == this && !mute) {
                    onWrite(c.getUuid(), value);
                }
                app.onCharacteristicWrite(g, c, status);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            radio.execute(() -> {
                byte[] value = onRead(c.getUuid(), c.getValue());
                c.setValue(value);
                app.onCharacteristicRead(g, c, value.clone(), status);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (CCCD.equals(d.getUuid())) {
                UUID c = d.getCharacteristic().getUuid();
                // Any CCCD value other than the disable value turns notifications on here, the
                // indicate value included. A peripheral that follows the Bluetooth spec would then
                // send indications, which this device never does.
                if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                    notifying.remove(c);
                } else {
                    notifying.add(c);
                }
            }
            radio.execute(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
            radio.execute(() -> app.onReadRemoteRssi(g, value, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            radio.execute(() -> app.onMtuChanged(g, mtu, status));
        }
    }
}
