package com.evlaria.stubs.device;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for a Link/Flash button (a device that can't be had here), for the button SDK
 * {@code com.evlaria.ble} under Robolectric's Bluetooth shadows. It advertises the SDK's service
 * 3dda0001 with its serial number as its name, offers the device information service (model,
 * serial, firmware revision) and the SDK's characteristics, and keeps what a button keeps: whether
 * it is activated, its settings, its gesture mappings, its firmware image and version, and the
 * minutes of activity it has counted. Frames follow the SDK's requests: on 3dda0002 a SET
 * [2, command, sub, value...] stores the value (the custom-mode frames [2, 11, action, event, ...]
 * map one gesture each, [2, 11, 0x30] unmaps them all), and a GET [1, command, sub, ...] is answered
 * [3, command, sub, value...]; on 3dda0003 a put [11, handle, offset, length, total] is acknowledged
 * [12, handle, status] and, once its bytes have come on 3dda0004, closed [15, handle, status, 0,
 * bytes written]. {@link #press} sends a gesture's streaming code on 3dda0005.
 */
public class StandInButton extends StandInDevice {
    public static final String SERVICE = "3dda0001-957f-7d4a-34a6-74696673696d";
    private static final String SDK = "3dda000%d-957f-7d4a-34a6-74696673696d";
    private static final String DIS = "0000%s-0000-1000-8000-00805f9b34fb";
    static final UUID CONFIG = UUID.fromString(String.format(SDK, 2));
    static final UUID FILE = UUID.fromString(String.format(SDK, 3));
    static final UUID DATA = UUID.fromString(String.format(SDK, 4));
    static final UUID EVENTS = UUID.fromString(String.format(SDK, 5));
    private static final UUID FIRMWARE = UUID.fromString(String.format(DIS, "2a26"));
    private static final int OTA_HANDLE = 0x5A5B;

    private final String serial;
    private final Map<Integer, byte[]> settings = new HashMap<>();
    private final Map<Byte, byte[]> mappings = new TreeMap<>();
    private final Map<Integer, byte[]> files = new HashMap<>();
    private final List<int[]> minutes = new ArrayList<>();
    private String firmware;
    private boolean activated;
    private int animations;
    private int putHandle = -1;
    private int putOffset;
    private int putLength;
    private int putReceived;

    public StandInButton(String address, String serial, String model, String firmware) {
        super(address, serial);
        this.serial = serial;
        this.firmware = firmware;
        addService(SERVICE, CONFIG.toString(), FILE.toString(), DATA.toString(), EVENTS.toString());
        addService(String.format(DIS, "180a"), String.format(DIS, "2a24"), String.format(DIS, "2a25"),
                FIRMWARE.toString());
        characteristic(UUID.fromString(String.format(DIS, "2a24"))).setValue(model);
        characteristic(UUID.fromString(String.format(DIS, "2a25"))).setValue(serial);
        characteristic(FIRMWARE).setValue(firmware);
    }

    public String getSerial() {
        return serial;
    }

    public synchronized String getFirmwareVersion() {
        return firmware;
    }

    public synchronized boolean isActivated() {
        return activated;
    }

    public synchronized int getAnimationsPlayed() {
        return animations;
    }

    /** The value last set under a command and sub-command, or null. */
    public synchronized byte[] getSetting(int command, int sub) {
        byte[] v = settings.get(command << 8 | sub & 0xFF);
        return v == null ? null : v.clone();
    }

    /** The custom-mode frame mapped to each gesture (event id). */
    public synchronized Map<Byte, byte[]> getMappings() {
        return new TreeMap<>(mappings);
    }

    /** Counts a minute of activity, to be read by the next sync. */
    public synchronized void addActivityMinute(int steps, int calories) {
        minutes.add(new int[] {steps, calories});
    }

    /** A gesture on the button: its streaming code (19 single, 20 double, 21 triple, 12 long, 22 double-and-hold). */
    public void press(int code) {
        notify(EVENTS, new byte[] {(byte) code});
    }

    @Override
    protected byte[] scanRecord() {
        byte[] name = serial.getBytes(StandardCharsets.US_ASCII);
        UUID service = UUID.fromString(SERVICE);
        ByteBuffer b = ByteBuffer.allocate(3 + 18 + 2 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[] {2, 0x01, 0x06});
        b.put((byte) 17).put((byte) 0x07)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        b.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        return b.array();
    }

    @Override
    protected synchronized void onWrite(UUID c, byte[] v) {
        if (c.equals(CONFIG) && v.length >= 3) {
            int key = (v[1] & 0xFF) << 8 | v[2] & 0xFF;
            if (v[0] == 1) {
                byte[] value = settings.get(key);
                notify(CONFIG, concat(new byte[] {3, v[1], v[2]}, value == null ? new byte[0] : value));
            } else if (v[0] == 2) {
                set(key, v);
            }
        } else if (c.equals(FILE) && v.length == 15 && v[0] == 11) {
            ByteBuffer put = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
            putHandle = put.getShort(1) & 0xFFFF;
            putOffset = put.getInt(3);
            putLength = put.getInt(7);
            int total = put.getInt(11);
            byte[] file = files.get(putHandle);
            if (file == null || file.length != total) {
                files.put(putHandle, new byte[total]);
            }
            putReceived = 0;
            boolean fits = putOffset >= 0 && putLength >= 0 && putOffset + putLength <= total;
            notify(FILE, new byte[] {12, v[1], v[2], (byte) (fits ? 0 : 1)});
            if (!fits) {
                putHandle = -1;
            }
        } else if (c.equals(DATA) && putHandle >= 0) {
            int n = Math.min(v.length, putLength - putReceived);
            System.arraycopy(v, 0, files.get(putHandle), putOffset + putReceived, n);
            putReceived += n;
            if (putReceived == putLength) {
                notify(FILE, ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).put((byte) 15)
                        .putShort((short) putHandle).put((byte) 0).put((byte) 0).putInt(putReceived).array());
                putHandle = -1;
            }
        }
    }

    private void set(int key, byte[] v) {
        if (key == 0xF10B) {
            activated = true;
        } else if (key == 0xF105) {
            animations++;
        } else if (key == 0x0B30) {
            mappings.clear();
        } else if (v[1] == 11 && v.length >= 4) {
            mappings.put(v[3], v.clone());
        } else {
            settings.put(key, Arrays.copyOfRange(v, 3, v.length));
        }
    }

    /** The received OTA image, once whole, becomes the running firmware: its version is the "FL…" text it carries. */
    protected synchronized boolean applyImage() {
        byte[] image = files.get(OTA_HANDLE);
        if (image == null) {
            return false;
        }
        String text = new String(image, StandardCharsets.ISO_8859_1);
        int at = text.indexOf("FL");
        if (at >= 0) {
            int end = at;
            while (end < text.length() && text.charAt(end) > ' ' && text.charAt(end) < 127) {
                end++;
            }
            firmware = text.substring(at, end);
            characteristic(FIRMWARE).setValue(firmware);
        }
        files.remove(OTA_HANDLE);
        reboot();
        return true;
    }

    /** The activity file the SDK's parser reads (record type 0x11): a 16-byte header, one [steps, calories] per minute, a 4-byte trailer. */
    protected synchronized byte[] activityFile(long startSeconds) {
        ByteBuffer b = ByteBuffer.allocate(16 + minutes.size() * 2 + 4).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort(0, (short) 0).putShort(2, (short) 0x11).putInt(8, (int) startSeconds);
        b.position(16);
        for (int[] m : minutes) {
            b.put((byte) Math.min(199, m[0])).put((byte) m[1]);
        }
        return b.array();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
