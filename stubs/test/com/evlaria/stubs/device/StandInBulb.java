package com.evlaria.stubs.device;

import android.bluetooth.BluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a Bolt light bulb (a device that can't be had here), for the bulb SDK
 * {@code com.evlaria.bolt} under Robolectric's Bluetooth shadows. It advertises as "MFBOLT" with
 * the 16-bit service 0xFFF0, and keeps what a bulb keeps: colour, name, groups, passcode, the
 * running firmware image (normal image B or the OAD loader) and its version. Its protocol is the
 * one the SDK's actions write and parse: text colour commands on fff1, the colour status ("S") on
 * fff5 answered on fff6, the name ("NF") on fff8 answered in chunks on fff9, info commands on fffd
 * read back, group and passcode frames on ccc5 answered there, the connection interval on ccc1 (read, and notified when the link's priority changes),
 * the image check and OAD on ffc1/ffc2, and "UP" on fffc, which reboots into the OAD loader.
 */
public class StandInBulb extends StandInDevice {
    private static final String OAD = "f000ffc%d-0451-4000-b000-000000000000";
    private static final String BASE = "0000%s-0000-1000-8000-00805f9b34fb";
    private static final int GROUP_SLOTS = 16;

    private final List<Byte> groups = new ArrayList<>();
    private String name = "Bolt";
    private String colour = "255,255,255,100";
    private byte[] passcode = new byte[16];
    private int version;
    private int imageWords = 0x1000;
    private boolean loader;
    private int intervalUnits = 32;
    private byte[] received;
    private int blocks;
    private int nextBlock;

    /** A bulb at this address running image B of firmware "0.0.&lt;version&gt;". */
    public StandInBulb(String address, int version) {
        super(address, "MFBOLT");
        this.version = version;
        addService(String.format(BASE, "fff0"), uuid("fff1"), uuid("fff5"), uuid("fff6"), uuid("fff7"),
                uuid("fff8"), uuid("fff9"), uuid("fffc"), uuid("fffd"));
        addService(String.format(BASE, "ccc0"), uuid("ccc1"), uuid("ccc3"), uuid("ccc4"), uuid("ccc5"));
        addService(String.format(OAD, 0), String.format(OAD, 1), String.format(OAD, 2));
    }

    private static String uuid(String shortUuid) {
        return String.format(BASE, shortUuid);
    }

    private static UUID id(String shortUuid) {
        return UUID.fromString(shortUuid.length() == 4 ? uuid(shortUuid) : shortUuid);
    }

    public synchronized String getFirmwareVersion() {
        return "0.0." + version;
    }

    public synchronized List<Byte> getGroups() {
        return new ArrayList<>(groups);
    }

    public synchronized byte[] getPasscode() {
        return passcode.clone();
    }

    /** The colour as the bulb reports it: "r,g,b,brightness" or "CLTMP kelvin,brightness". */
    public synchronized String getColour() {
        return colour;
    }

    @Override
    protected byte[] scanRecord() {
        byte[] n = "MFBOLT".getBytes(StandardCharsets.US_ASCII);
        ByteBuffer b = ByteBuffer.allocate(3 + 4 + 2 + n.length);
        b.put(new byte[] {2, 0x01, 0x06});            // flags
        b.put(new byte[] {3, 0x02, (byte) 0xF0, (byte) 0xFF}); // 16-bit service 0xFFF0
        b.put((byte) (n.length + 1)).put((byte) 0x09).put(n);  // complete local name
        return b.array();
    }

    /** A new connection interval is reported on ccc1, in units of 1.25 ms. */
    @Override
    protected synchronized void onConnectionPriority(int priority) {
        intervalUnits = priority == BluetoothGatt.CONNECTION_PRIORITY_HIGH ? 8
                : priority == BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER ? 80 : 32;
        notify(id("ccc1"), new byte[] {(byte) intervalUnits, (byte) (intervalUnits >> 8)});
    }

    @Override
    protected synchronized byte[] onRead(UUID c, byte[] value) {
        if (c.equals(id("ccc1"))) {
            return new byte[] {(byte) intervalUnits, (byte) (intervalUnits >> 8)};
        }
        return value;
    }

    @Override
    protected synchronized void onWrite(UUID c, byte[] v) {
        String text = new String(v, StandardCharsets.US_ASCII);
        if (c.equals(id("fff1"))) {
            setColour(trimPadding(text));
        } else if (c.equals(id("fff5")) && text.startsWith("S")) {
            notify(id("fff6"), colour.getBytes(StandardCharsets.US_ASCII));
        } else if (c.equals(id("fff8")) && text.startsWith("NF")) {
            for (int i = 0; i < name.length(); i += 16) {
                String part = name.substring(i, Math.min(name.length(), i + 16));
                notify(id("fff9"), ("N" + (i / 16 + 1) + "," + part).getBytes(StandardCharsets.UTF_8));
            }
            notify(id("fff9"), "NEND".getBytes(StandardCharsets.US_ASCII));
        } else if (c.equals(id("fffd"))) {
            characteristic(c).setValue(info(text, v));
        } else if (c.equals(id("fffc")) && text.startsWith("UP") && !loader) {
            loader = true;
            reboot();
        } else if (c.equals(id("ccc5"))) {
            config(c, v);
        } else if (c.equals(id(String.format(OAD, 1)))) {
            identify(v);
        } else if (c.equals(id(String.format(OAD, 2)))) {
            block(v);
        }
    }

    private static String trimPadding(String text) {
        int end = text.length();
        while (end > 0 && (text.charAt(end - 1) == ',' || text.charAt(end - 1) == 0)) {
            end--;
        }
        return text.substring(0, end);
    }

    private void setColour(String command) {
        if (command.startsWith("CLTMP ") || command.split(",").length == 4) {
            colour = command;
        }
    }

    private byte[] info(String command, byte[] written) {
        if (command.startsWith("RDVER")) {
            return getFirmwareVersion().getBytes(StandardCharsets.US_ASCII);
        } else if (command.startsWith("RDMAC")) {
            byte[] mac = new byte[6];
            String[] parts = address.split(":");
            for (int i = 0; i < 6; i++) {
                mac[5 - i] = (byte) Integer.parseInt(parts[i], 16);
            }
            return mac;
        } else if (command.startsWith("GETSN")) {
            return Arrays.copyOf(address.replace(":", "").getBytes(StandardCharsets.US_ASCII), 6);
        }
        return written;
    }

    /** Group and passcode frames [1, table, operation, ...], answered with [1, table, operation, status, ...]. */
    private void config(UUID c, byte[] v) {
        if (new String(v, StandardCharsets.US_ASCII).startsWith("LSOAD") && v.length == 6) {
            notify(c, new byte[] {'L', 'S', 'O', 'A', 'D', (byte) (loader ? 1 : 0)});
            return;
        }
        if (v.length < 3 || v[0] != 1) {
            return;
        }
        byte[] head = {v[0], v[1], v[2]};
        if (v[1] == 1 && v[2] == 1 && v.length >= 4) {
            byte status = groups.contains(v[3]) ? (byte) 1 : groups.size() >= GROUP_SLOTS ? (byte) 2 : 0;
            if (status == 0) {
                groups.add(v[3]);
            }
            notify(c, concat(head, status));
        } else if (v[1] == 1 && v[2] == 2) {
            byte[] list = new byte[groups.size()];
            for (int i = 0; i < list.length; i++) {
                list[i] = groups.get(i);
            }
            notify(c, concat(concat(head, (byte) list.length), list));
        } else if (v[1] == 1 && v[2] == 3 && v.length >= 4) {
            notify(c, concat(head, groups.remove(Byte.valueOf(v[3])) ? (byte) 0 : (byte) 1));
        } else if (v[1] == 2 && v[2] == 1) {
            byte[] code = Arrays.copyOfRange(v, 3, v.length);
            boolean valid = code.length > 0 && code.length <= 16;
            if (valid) {
                passcode = Arrays.copyOf(code, 16);
            }
            notify(c, concat(head, valid ? (byte) 0 : (byte) 1));
        } else if (v[1] == 2 && v[2] == 2) {
            notify(c, concat(head, passcode));
        }
    }

    /** The running image as the image check on ffc1 reports it: version, length in 4-byte words, id. */
    private byte[] runningHeader() {
        int ver = loader ? 0 : version << 1 | 1;
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) ver).putShort((short) imageWords).put("BBBB".getBytes(StandardCharsets.US_ASCII))
                .array();
    }

    /**
     * ffc1: four zero bytes ask which image runs; an image header (version, length in 4-byte words,
     * id, then 0C 00 0F 00) offers a new image. The loader takes an image B and asks for block 0 on
     * ffc2; otherwise the bulb answers with its own header on ffc1, which refuses the offer.
     */
    private void identify(byte[] v) {
        UUID ffc1 = id(String.format(OAD, 1));
        if (v.length == 12 && loader && (v[0] & 1) == 1) {
            ByteBuffer header = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
            int length = (header.getShort(2) & 0xFFFF) * 4;
            blocks = length / 16;
            received = new byte[length];
            nextBlock = 0;
            notify(id(String.format(OAD, 2)), new byte[] {0, 0});
        } else {
            notify(ffc1, runningHeader());
        }
    }

    /** ffc2: one block [index LE][16 bytes]; the bulb asks for the next, then boots the new image. */
    private void block(byte[] v) {
        if (received == null || v.length != 18) {
            return;
        }
        int index = (v[0] & 0xFF) | (v[1] & 0xFF) << 8;
        if (index != nextBlock) {
            return;
        }
        System.arraycopy(v, 2, received, index * 16, 16);
        nextBlock++;
        if (nextBlock < blocks) {
            notify(id(String.format(OAD, 2)), new byte[] {(byte) nextBlock, (byte) (nextBlock >> 8)});
            return;
        }
        int ver = (received[4] & 0xFF) | (received[5] & 0xFF) << 8;
        version = ver >> 1;
        imageWords = received.length / 4;
        loader = false;
        received = null;
        reboot();
    }

    private static byte[] concat(byte[] a, byte... b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
