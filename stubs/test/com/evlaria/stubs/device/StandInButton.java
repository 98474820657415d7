package com.evlaria.stubs.device;

import java.io.ByteArrayOutputStream;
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
import java.util.zip.CRC32;

/**
 * Stand-in for a Link/Flash button (a device that can't be had here), for the button SDK
 * {@code com.evlaria.ble} under Robolectric's Bluetooth shadows. It advertises the SDK's service
 * 3dda0001 with its serial number in its manufacturer data, offers the device information service
 * (model, serial, firmware revision) and the SDK's configuration (3dda0002), file (3dda0003) and
 * OTA data (3dda0004) characteristics, and keeps what a button keeps: whether it is activated, its
 * settings (mode, wrist flick, connection parameters, clock and goal, group id, passcode), its
 * gesture mappings, its firmware and the image an OTA brings, its battery and the minutes of
 * activity it has counted. Its frames are the SDK's: a SET [2, command, sub, value] stores the
 * value, a GET [1, command, sub] is answered [3, command, sub, value]; the custom-mode family
 * [2, 11, action, event, ...] maps or unmaps gestures; while streaming is on ([2, 9, 3, 1]) a
 * {@link #press} is sent as [4, code], with a heartbeat [5] every heartbeat interval (9/2).
 * File requests [opcode, handle, ...] are answered [opcode + 1, handle, error, ...]: a put of an
 * OTA image, its packets on 3dda0004, and the seek, offset, verify and complete steps; the activity
 * page count, the pages, the hardware log and their erasure. The hardware log notes each boot with
 * the firmware booted; the button always has it (the SDK's sync fails without it), and erasing
 * empties it.
 */
public class StandInButton extends StandInDevice {
    static final UUID CONFIG = UUID.fromString("3dda0002-957f-7d4a-34a6-74696673696d");
    static final UUID FILE = UUID.fromString("3dda0003-957f-7d4a-34a6-74696673696d");
    static final UUID DATA = UUID.fromString("3dda0004-957f-7d4a-34a6-74696673696d");
    private static final String DIS = "0000%s-0000-1000-8000-00805f9b34fb";
    private static final UUID FIRMWARE = UUID.fromString(String.format(DIS, "2a26"));
    private static final int OTA = 0x5A5B;
    private static final int ACTIVITY = 0x0100;
    private static final int HARDWARE_LOG = 0x0010;

    private final String serial;
    private final Map<Integer, byte[]> settings = new HashMap<>();
    private final Map<Byte, byte[]> mappings = new TreeMap<>();
    private final List<int[]> minutes = new ArrayList<>();
    private final ByteArrayOutputStream hardwareLog = new ByteArrayOutputStream();
    private long firstMinute;
    private long clockSetAt;
    private long lastHeartbeat;
    private String firmware;
    private int battery = 90;
    private boolean activated;
    private byte[] image;
    private int imageHeld;
    private int putStart;
    private int putOffset;
    private int putEnd;
    StandInHidHost hidHost;

    public StandInButton(String address, String serial, String model, String firmware) {
        super(address, serial);
        this.serial = serial;
        this.firmware = firmware;
        addService("3dda0001-957f-7d4a-34a6-74696673696d", CONFIG.toString(), FILE.toString(), DATA.toString());
        addService(String.format(DIS, "180a"), String.format(DIS, "2a24"), String.format(DIS, "2a25"),
                FIRMWARE.toString());
        characteristic(UUID.fromString(String.format(DIS, "2a24"))).setValue(model);
        characteristic(UUID.fromString(String.format(DIS, "2a25"))).setValue(serial);
        characteristic(FIRMWARE).setValue(firmware);
        settings.put(key(5, 1), ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 24).putShort((short) 0).putShort((short) 72).array());
        settings.put(key(4, 2), new byte[17]);
        settings.put(key(9, 2), new byte[] {30, 0});
        logBoot();
    }

    private void logBoot() {
        hardwareLog.writeBytes(("boot " + firmware + "\n").getBytes(StandardCharsets.US_ASCII));
    }

    private static int key(int command, int sub) {
        return (command & 0xFF) << 8 | sub & 0xFF;
    }

    /** In range, the phone's HID host connects it again if it is bonded. */
    @Override
    public synchronized void powerOn() {
        super.powerOn();
        if (hidHost != null) {
            hidHost.inRange(this, true);
        }
    }

    /** Out of range, its HID link drops too. */
    @Override
    public synchronized void powerOff() {
        super.powerOff();
        if (hidHost != null) {
            hidHost.inRange(this, false);
        }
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

    /** 0 off, 1 on, 2 on with the time progress (the clock frame's state). */
    public synchronized int getClockState() {
        return settings.get(key(4, 2))[0];
    }

    /** The value last set under a command and sub-command (e.g. 8/1 the mode, 7/10 wrist flick), or null. */
    public synchronized byte[] getSetting(int command, int sub) {
        byte[] v = settings.get(key(command, sub));
        return v == null ? null : v.clone();
    }

    /** The custom-mode or animation frame mapped to each gesture (its event id, the streaming code). */
    public synchronized Map<Byte, byte[]> getMappings() {
        return new TreeMap<>(mappings);
    }

    /** Counts a minute of activity, to be read by the next sync. */
    public synchronized void addActivityMinute(int steps, int calories) {
        if (minutes.isEmpty()) {
            firstMinute = System.currentTimeMillis() / 60000 * 60;
        }
        minutes.add(new int[] {steps, calories});
    }

    /**
     * A gesture: its code (19 single, 20 double, 21 triple, 12 long, 22 double press and hold),
     * streamed to the phone while streaming is on.
     */
    public synchronized void press(int code) {
        if (streaming()) {
            notify(CONFIG, new byte[] {4, (byte) code});
        }
    }

    /** Whether presses are streamed to the phone. */
    public synchronized boolean isStreaming() {
        return streaming();
    }

    private boolean streaming() {
        byte[] on = settings.get(key(9, 3));
        return on != null && on.length > 0 && on[0] == 1;
    }

    /** While streaming, a heartbeat [5] every heartbeat interval (seconds, setting 9/2). */
    @Override
    protected synchronized void onTick() {
        ByteBuffer interval = ByteBuffer.wrap(settings.get(key(9, 2))).order(ByteOrder.LITTLE_ENDIAN);
        long now = System.currentTimeMillis();
        if (!streaming()) {
            lastHeartbeat = now;
        } else if (now - lastHeartbeat >= interval.getShort(0) * 1000L) {
            lastHeartbeat = now;
            notify(CONFIG, new byte[] {5});
        }
    }

    @Override
    protected byte[] scanRecord() {
        byte[] name = serial.getBytes(StandardCharsets.US_ASCII);
        UUID service = UUID.fromString("3dda0001-957f-7d4a-34a6-74696673696d");
        ByteBuffer b = ByteBuffer.allocate(3 + 18 + 4 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[] {2, 0x01, 0x06});
        b.put((byte) 17).put((byte) 0x07)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        b.put((byte) (name.length + 3)).put((byte) 0xFF).putShort((short) 0xFFFF).put(name);
        return b.array();
    }

    @Override
    protected synchronized void onWrite(UUID c, byte[] v) {
        if (c.equals(CONFIG) && v.length >= 3) {
            if (v[0] == 1) {
                notify(CONFIG, concat(new byte[] {3, v[1], v[2]}, get(key(v[1], v[2]))));
            } else if (v[0] == 2) {
                set(v);
            }
        } else if (c.equals(FILE) && v.length >= 3) {
            file(v, ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN));
        } else if (c.equals(DATA) && image != null && putOffset < putEnd) {
            int n = Math.min(v.length, putEnd - putOffset);
            System.arraycopy(v, 0, image, putOffset, n);
            putOffset += n;
            imageHeld = putOffset;
            if (putOffset == putEnd) {
                notify(FILE, ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).put((byte) 15)
                        .putShort((short) OTA).put((byte) 0).put((byte) 0).putInt(putEnd - putStart).array());
            }
        }
    }

    private byte[] get(int key) {
        if (key == key(9, 1)) {
            return new byte[] {(byte) mappings.size()};
        }
        if (key == key(4, 1)) {
            ByteBuffer clock = ByteBuffer.wrap(settings.get(key(4, 2))).order(ByteOrder.LITTLE_ENDIAN);
            long now = clock.getInt(7) + (clockSetAt == 0 ? 0 : (System.currentTimeMillis() - clockSetAt) / 1000);
            return ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN).put((byte) battery)
                    .put(clock.get(0)).put(clock.get(1)).put(clock.get(2)).putInt(clock.getInt(3))
                    .putInt((int) now).putShort(clock.getShort(13)).array();
        }
        byte[] value = settings.get(key);
        return value == null ? new byte[0] : value;
    }

    private void set(byte[] v) {
        int key = key(v[1], v[2]);
        if (key == key(-15, 11)) {
            activated = true;
        } else if (key == key(11, 0x30)) {
            mappings.clear();
        } else if (v[1] == 11 && v[2] == 0x31 && v.length >= 4) {
            mappings.remove(v[3]);
        } else if (v[1] == 11 && v.length >= 4) {
            mappings.put(v[3], v.clone());
        } else {
            settings.put(key, Arrays.copyOfRange(v, 3, v.length));
            if (key == key(4, 2)) {
                clockSetAt = System.currentTimeMillis();
            }
        }
    }

    /** A file request [opcode, handle LE16, arguments]. */
    private void file(byte[] v, ByteBuffer in) {
        int handle = in.getShort(1) & 0xFFFF;
        switch (v[0]) {
            case 11: // put [offset, length, total]
                int offset = in.getInt(3);
                int total = in.getInt(11);
                if (image == null || image.length != total) {
                    image = new byte[total];
                    imageHeld = 0;
                }
                putStart = offset;
                putOffset = offset;
                putEnd = offset + in.getInt(7);
                notify(FILE, reply(12, handle, handle == OTA && offset <= imageHeld && putEnd <= total ? 0 : 1));
                break;
            case 18: // OTA start
                notify(FILE, reply(19, handle, handle == OTA ? 0 : 1));
                break;
            case 7: // OTA info: what is held
                notify(FILE, reply(8, handle, 0, imageHeld));
                break;
            case 9: { // seek: does the image held match up to offset?
                CRC32 crc = new CRC32();
                int at = in.getInt(3);
                boolean match = image != null && at <= imageHeld && image.length == in.getInt(11);
                if (match) {
                    crc.update(image, 0, at);
                }
                notify(FILE, reply(10, handle, match && (int) crc.getValue() == in.getInt(7) ? 0 : 3));
                break;
            }
            case 16: // offset: keep the image up to there
                imageHeld = Math.min(imageHeld, Math.max(0, in.getInt(3)));
                notify(FILE, reply(17, handle, 0, imageHeld));
                break;
            case 13: // verify
                notify(FILE, reply(14, handle, image != null && imageHeld == image.length ? 0 : 5));
                break;
            case 20: // complete: boot the new image
                if (image != null && imageHeld == image.length) {
                    firmware = versionIn(image, firmware);
                    characteristic(FIRMWARE).setValue(firmware);
                    image = null;
                    imageHeld = 0;
                    logBoot();
                    reboot();
                }
                break;
            case 22: // reset: drop the transfer
                putEnd = putOffset;
                break;
            case 5: // activity page count
                notify(FILE, ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).put((byte) 6)
                        .putShort((short) handle).put((byte) 0).putShort((short) (minutes.isEmpty() ? 0 : 1))
                        .putInt((int) (System.currentTimeMillis() / 1000)).array());
                break;
            case 1: { // get a whole file
                byte[] content = handle == ACTIVITY + 1 && !minutes.isEmpty() ? activityPage()
                        : handle == HARDWARE_LOG ? hardwareLog.toByteArray() : null;
                notify(FILE, reply(2, handle, content == null ? 2 : 0, content == null ? 0 : content.length));
                for (int i = 0; content != null && i < content.length; i += 20) {
                    notify(FILE, Arrays.copyOfRange(content, i, Math.min(content.length, i + 20)));
                }
                break;
            }
            case 3: // erase
                boolean present = handle == ACTIVITY ? !minutes.isEmpty() : handle == HARDWARE_LOG;
                if (handle == ACTIVITY) {
                    minutes.clear();
                } else if (present) {
                    hardwareLog.reset();
                }
                notify(FILE, reply(4, handle, present ? 0 : 2));
                break;
            default:
                break;
        }
    }

    /** [opcode, handle LE16, error], and a size LE32 where one is given. */
    private static byte[] reply(int opcode, int handle, int error, int... size) {
        ByteBuffer b = ByteBuffer.allocate(4 + 4 * size.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) opcode).putShort((short) handle).put((byte) error);
        for (int n : size) {
            b.putInt(n);
        }
        return b.array();
    }

    /** The firmware version an image carries: its first "FL…" text, else the one running. */
    private static String versionIn(byte[] image, String running) {
        String text = new String(image, StandardCharsets.ISO_8859_1);
        int at = text.indexOf("FL");
        int end = at;
        while (at >= 0 && end < text.length() && text.charAt(end) > ' ' && text.charAt(end) < 127) {
            end++;
        }
        return at < 0 ? running : text.substring(at, end);
    }

    /** The activity page as the SDK's parser reads it (record type 0x11): 16-byte header, [steps, calories] a minute, 4-byte trailer. */
    private byte[] activityPage() {
        ByteBuffer b = ByteBuffer.allocate(16 + minutes.size() * 2 + 4).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort(2, (short) 0x11).putInt(8, (int) firstMinute).position(16);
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
