package com.evlaria.bolt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.evlaria.bolt.action.BoltConfigAction;
import com.evlaria.bolt.action.GattAction;
import com.evlaria.bolt.action.oad.UpdateConnectionIntervalAction;
import com.evlaria.bolt.enums.BoltActionType;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.enums.external.BoltColorMode;
import com.evlaria.bolt.enums.external.BoltDeviceActionKeys;
import com.evlaria.bolt.enums.external.BoltDeviceActionResult;
import com.evlaria.bolt.enums.external.BoltDeviceState;
import com.evlaria.bolt.enums.external.BoltOADMode;
import com.evlaria.bolt.listener.ActionListener;
import com.evlaria.bolt.listener.external.BoltDeviceActionCallback;
import com.evlaria.bolt.struct.external.RGB;
import com.evlaria.bolt.utilities.BackgroundHandler;
import com.evlaria.bolt.utilities.GattHolder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bulb SDK against a bulb played by the test through Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class BoltDeviceTest {

    private static final String FFC1 = "f000ffc1-0451-4000-b000-000000000000";
    private static final String FFC2 = "f000ffc2-0451-4000-b000-000000000000";
    private static final String CCC1 = "0000ccc1-0000-1000-8000-00805f9b34fb";
    private static final String CCC5 = "0000ccc5-0000-1000-8000-00805f9b34fb";
    private static final String FFF5 = "0000fff5-0000-1000-8000-00805f9b34fb";
    private static final String FFF6 = "0000fff6-0000-1000-8000-00805f9b34fb";
    private static final String FFF1 = "0000fff1-0000-1000-8000-00805f9b34fb";
    private static final String FFF8 = "0000fff8-0000-1000-8000-00805f9b34fb";
    private static final String FFF9 = "0000fff9-0000-1000-8000-00805f9b34fb";
    private static final String CCC3 = "0000ccc3-0000-1000-8000-00805f9b34fb";
    private static final String FFFC = "0000fffc-0000-1000-8000-00805f9b34fb";
    private static final String FFFE = "0000fffe-0000-1000-8000-00805f9b34fb";
    private static final String[] UUIDS = {FFC1, FFC2, CCC1, CCC3, CCC5, FFF1, FFF5, FFF6, FFF8, FFF9, FFFC, FFFE,
            "0000ccc4-0000-1000-8000-00805f9b34fb"};
    private static int nextAddress;

    private final HashMap<String, BluetoothGattCharacteristic> chars = new HashMap<>();
    private final List<BoltDeviceActionResult> results = new CopyOnWriteArrayList<>();
    private volatile Map<BoltDeviceActionKeys, Object> values;
    private int seen;
    private final BoltDeviceActionCallback callback = (device, result, map) -> {
        values = map;
        results.add(result);
    };
    private BluetoothDevice remote;
    private BoltDevice bolt;
    private BluetoothGatt gatt;

    @Before
    public void connect() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BoltSetup.setApplicationContext(app);
        shadowOf(BoltAdapter.getBoltAdapter().bluetoothAdapter).setEnabled(true);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : UUIDS) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
            service.addCharacteristic(c);
            chars.put(uuid, c);
        }
        remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(String.format("00:11:22:33:44:%02X", ++nextAddress));
        bolt = BoltAdapter.getOrCreateDevice(remote);
        assertTrue(bolt.connect(callback));
        gatt = await(() -> shadowOf(remote).getBluetoothGatts().isEmpty() ? null : shadowOf(remote).getBluetoothGatts().get(0));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(remote.getAddress());
        awaitResult(BoltDeviceActionResult.SUCCESS);
    }

    @After
    public void disconnect() {
        bolt.disconnect();
    }

    /** Prepares the bulb; bit 0 of the zero command's reply tells a normal image from a transfer image. */
    private void prepare(int modeByte) {
        assertTrue(bolt.prepare(callback));
        awaitWritten(FFC1, new byte[4]);
        notifyBulb(FFC1, new byte[]{(byte) modeByte, 0, 0, 0, 0, 0, 0, 0});
        awaitResult(BoltDeviceActionResult.SUCCESS);
    }

    private void notifyBulb(String uuid, byte[] value) {
        BluetoothGattCharacteristic c = chars.get(uuid);
        c.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, value);
    }

    private void awaitWritten(String uuid, byte[] value) {
        await(() -> Arrays.equals(value, chars.get(uuid).getValue()));
    }

    private void awaitResult(BoltDeviceActionResult expected) {
        int index = seen++;
        await(() -> results.size() > index);
        assertEquals(expected, results.get(index));
    }

    private static <T> T await(Supplier<T> condition) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
        return null;
    }

    @Test
    public void prepareSubscribesTheBulbAndReadsItsMode() {
        prepare(1);
        assertEquals(BoltDeviceState.READY, bolt.getState());
        for (String uuid : new String[]{FFC1, FFC2, CCC1, CCC5, FFF6, FFF9}) {
            assertArrayEquals(uuid, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                    chars.get(uuid).getDescriptors().get(0).getValue());
        }
    }

    @Test
    public void aColourIsWrittenAsPaddedTextAndAcknowledged() {
        prepare(1);
        assertTrue(bolt.setRGBColor(new RGB((short) 255, (short) 0, (short) 16), (byte) 50, true, callback));
        awaitResult(BoltDeviceActionResult.SUCCESS);
        assertEquals("255,0,16,50,,,,,,,", new String(chars.get(FFF1).getValue()));
    }

    @Test
    public void getNameJoinsTheChunksUntilTheEnd() {
        prepare(1);
        assertTrue(bolt.getName(callback));
        awaitWritten(FFF8, "NF,,,,,,,,,,,,,".getBytes());
        notifyBulb(FFF9, "N1,Desk,,".getBytes());
        notifyBulb(FFF9, "N2, lamp".getBytes());
        notifyBulb(FFF9, "NEND".getBytes());
        awaitResult(BoltDeviceActionResult.SUCCESS);
        assertEquals("Desk lamp", values.get(BoltDeviceActionKeys.GET_NAME_VALUE));
    }

    @Test
    public void imageAVersionComesFromARead() {
        prepare(1);
        chars.get(CCC3).setValue("3.7.8\0\0".getBytes());
        assertTrue(bolt.getImageAFirmwareVersion(callback));
        awaitResult(BoltDeviceActionResult.SUCCESS);
        assertEquals("3.7.8", values.get(BoltDeviceActionKeys.GET_IMAGE_A_FIRMWARE_VERSION_VALUE));
    }

    @Test
    public void rssiIsReportedToItsCallback() {
        shadowOf(gatt).setRssi(-61);
        List<Integer> rssi = new CopyOnWriteArrayList<>();
        assertTrue(bolt.readRSSI((device, value) -> rssi.add(value)));
        assertEquals(-61, (int) await(() -> rssi.isEmpty() ? null : rssi.get(0)));
    }

    @Test
    public void getGroupsWritesTheQueryAndParsesTheReply() {
        prepare(1);
        assertTrue(bolt.getGroups(callback));
        awaitWritten(CCC5, new byte[]{1, 1, 2});
        notifyBulb(CCC5, new byte[]{1, 1, 2, 2, 7, 9});
        awaitResult(BoltDeviceActionResult.SUCCESS);
        assertArrayEquals(new byte[]{7, 9}, (byte[]) values.get(BoltDeviceActionKeys.GET_GROUPS_LIST));
    }

    @Test
    public void aFullGroupSlotReplyFailsAssignGroup() {
        prepare(1);
        assertTrue(bolt.assignGroup((byte) 3, callback));
        awaitWritten(CCC5, new byte[]{1, 1, 1, 3});
        notifyBulb(CCC5, new byte[]{1, 1, 1, 2});
        awaitResult(BoltDeviceActionResult.FAILED);
        assertEquals(BoltDeviceState.READY, bolt.getState());
    }

    @Test
    public void getAllInfoReportsTheColourUnderItsOwnKeys() {
        prepare(1);
        assertTrue(bolt.getAllInfo(callback));
        awaitWritten(FFF5, "I".getBytes());
        notifyBulb(FFF6, Arrays.copyOf("\u0001CLTMP 2700,50,,,,,".getBytes(), 20));
        notifyBulb(FFF6, Arrays.copyOf("\u00053.7.8".getBytes(), 20));
        awaitResult(BoltDeviceActionResult.SUCCESS);
        assertEquals((short) 2700, values.get(BoltDeviceActionKeys.GET_ALL_INFO_COLOR_VALUE));
        assertEquals(BoltColorMode.TEMPERATURE, values.get(BoltDeviceActionKeys.GET_ALL_INFO_COLOR_MODE));
        assertEquals((byte) 50, values.get(BoltDeviceActionKeys.GET_ALL_INFO_BRIGHTNESS));
        assertEquals("3.7.8", values.get(BoltDeviceActionKeys.GET_ALL_INFO_IMAGE_A_FIRMWARE_VERSION));
    }

    @Test
    public void anInvalidPinFailsWithoutWritingIt() {
        prepare(1);
        assertTrue(bolt.verifyPinCode("12", callback));
        awaitResult(BoltDeviceActionResult.FAILED);
        assertNull(chars.get(FFFE).getValue());
    }

    @Test
    public void aNormalImageIsSwitchedAndReconnectedBeforeImageB() {
        prepare(1);
        byte[] image = new byte[48];
        image[4] = 1;
        assertTrue(bolt.updateFirmware(image, BoltOADMode.ImageB, false, (d, p) -> { }, callback));
        awaitWritten(FFFC, "UP".getBytes());
        shadowOf(gatt).notifyDisconnection(remote.getAddress());
        await(() -> shadowOf(remote).getBluetoothGatts().size() == 2);
        assertEquals(BoltDeviceState.UPDATING, bolt.getState());
    }

    @Test
    public void aLostLinkDuringACommandDisconnectsTheDevice() {
        prepare(1);
        List<BoltDevice> lost = new CopyOnWriteArrayList<>();
        bolt.setCallback(lost::add);
        assertTrue(bolt.getGroups(callback));
        awaitWritten(CCC5, new byte[]{1, 1, 2});
        shadowOf(gatt).notifyDisconnection(remote.getAddress());
        await(() -> !lost.isEmpty());
        assertEquals(BoltDeviceState.DISCONNECTED, bolt.getState());
    }

    private final List<BoltResultCode> codes = new CopyOnWriteArrayList<>();
    private final HashMap<BoltActionType, Object> data = new HashMap<>();
    private final ActionListener listener = (action, code, map) -> {
        data.putAll(map);
        codes.add(code);
    };

    /** Runs one action on its own thread and returns the code it reports. */
    private BoltResultCode run(GattAction action, int timeout) {
        action.timeout = timeout;
        assertTrue(action.start());
        return await(() -> codes.isEmpty() ? null : codes.get(0));
    }

    private GattHolder holder() {
        GattHolder holder = new GattHolder();
        holder.setObject(gatt);
        return holder;
    }

    @Test
    public void aConfigCommandWithoutReplyTimesOut() {
        BoltConfigAction action = BoltConfigAction.createQueryCommand(holder(), new Timer(),
                new BackgroundHandler("test").getHandler(), chars, listener);
        assertEquals(BoltResultCode.TIME_OUT, run(action, 50));
        assertNull(data.get(BoltActionType.RESPONSE_CONFIG_VALUE));
    }

    @Test
    public void aRefusedWriteFailsTheCommand() {
        HashMap<String, BluetoothGattCharacteristic> readOnly = new HashMap<>(chars);
        readOnly.put(CCC5, new BluetoothGattCharacteristic(UUID.fromString(CCC5), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        BoltConfigAction action = BoltConfigAction.createQueryCommand(holder(), new Timer(),
                new BackgroundHandler("test").getHandler(), readOnly, listener);
        assertEquals(BoltResultCode.FAILED, run(action, 10000));
    }

    @Test
    public void anIntervalTheBulbNeverReportsKeepsTheOneGiven() {
        UpdateConnectionIntervalAction action = new UpdateConnectionIntervalAction(holder(), new Timer(),
                new BackgroundHandler("test").getHandler(), chars, 40f, listener);
        assertEquals(BoltResultCode.SUCCESS, run(action, 50));
        assertEquals(40f, data.get(BoltActionType.UPDATE_CONNECTION_INTERVAL_VALUE));
    }
}
