/*
 * Decodes a self-describing sync page: a 20-byte little-endian header, a table mapping entry types
 * to lengths, a run of entries and a 4-byte trailer. parse reads the header first and walks the
 * entries only when the header's record type is 0x13. parseEntries looks up each entry's length in
 * the table and moves the cursor by that length itself. The per-type readers therefore only read
 * at the cursor and append activities, tap summaries, session events or detail samples to the
 * inherited lists. A running clock starting at the header's base time dates each result.
 */
package com.evlaria.ble.obfuscated;

import android.util.Log;

import com.evlaria.ble.shine.result.Activity;
import com.evlaria.ble.shine.result.SessionEvent;
import com.evlaria.ble.shine.result.TapEventSummary;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;

public class CompressedSyncParser extends SyncDataParser {

    private static final String TAG = CompressedSyncParser.class.getName();

    private byte[] data;
    /**
     * Cursor into entries. Only parseEntries moves it, except that most readers facing a truncated
     * entry set it to entries.length.
     */
    private int offset;

    private int sequence;
    private int recordType;
    private long syncTime;
    private long baseTimestamp;
    private int field12;
    private short flags;
    private int deviceId;
    private short version;
    private short mapSize;
    /**
     * Maps an entry type to its body length, not counting the type byte, as read from the table
     * after the header.
     */
    private HashMap<Short, Short> entryLengths;
    private long checksum;
    private byte[] entries;
    /**
     * Running clock that starts at baseTimestamp and moves 60 seconds per activity or bulk entry.
     */
    private long timestamp;

    @Override
    public boolean parse(byte[] data, int recordType, long seconds) {
        boolean result;

        result = true;

        if (data == null || data.length <= 0) {
            return false;
        }

        this.data = data;

        // parse header; a header that cannot be read fails the page
        result = parseHeader();
        if (result) {
            // The record type comes from header bytes 2 and 3, not from the recordType argument;
            // other types yield true without reading entries.
            if (this.recordType == 0x13) {
                // the outcome of the entries does not change the result
                parseEntries();
            }
        }
        return result;
    }

    private boolean parseHeader() {
        boolean result;

        result = false;

        // Fixed header layout, all little-endian: sequence at 0-1, record type 2-3, sync time 4-7,
        // base time 8-11, an unnamed short 12-13, flags 14-15, device id 16-17, version 18 and
        // table size 19.
        if (data.length >= 20) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            sequence = ByteUtils.shortToUnsignedInt(buffer.getShort());
            recordType = ByteUtils.shortToUnsignedInt(buffer.getShort(2));
            syncTime = ByteUtils.intToUnsignedLong(buffer.getInt(4));
            baseTimestamp = ByteUtils.intToUnsignedLong(buffer.getInt(8));
            field12 = ByteUtils.shortToUnsignedInt(buffer.getShort(12));
            flags = buffer.getShort(14);
            deviceId = ByteUtils.shortToUnsignedInt(buffer.getShort(16));
            version = ByteUtils.byteToUnsignedShort(buffer.get(18));
            mapSize = ByteUtils.byteToUnsignedShort(buffer.get(19));

            // If we have a proper length, parse the length map and the entries
            if (data.length >= 24 + mapSize * 2) {
                entryLengths = new HashMap<>(mapSize);
                short length, type;
                for (int i = 0; i < mapSize; i++) {
                    type = ByteUtils.byteToUnsignedShort(buffer.get(20 + i * 2));
                    length = ByteUtils.byteToUnsignedShort(buffer.get(20 + i * 2 + 1));
                    // A type listed twice keeps the later length.
                    entryLengths.put(type, length);
                }
                checksum = buffer.getInt(data.length - 4);

                entries = Arrays.copyOfRange(data, mapSize * 2 + 20, data.length - 4);

                result = true;
            }
        }

        return result;
    }

    private boolean parseEntries() {
        boolean result;

        result = true;

        // Each page restarts the clock at its own header base time.
        timestamp = baseTimestamp;

        offset = 0;

        int max = entries.length;

        int type, length;

        while (offset < max && result) {
            type = ByteUtils.byteToUnsignedShort(entries[offset]);
            length = entryLength(type);
            // Without a known length the rest of the page cannot be framed, so parsing stops.
            if (length < 0) {
                Log.w(TAG, "Unknown entry length: offset=" + offset + ", entryType=" + type);
                result = false;
                break;
            }
            // An entry followed by a 0xfd marker is skipped together with the marker
            if (offset + length < entries.length
                    && (entries[offset + length] & 0xff) == 0xfd) {
                int markerLength = entryLength(0xfd);
                if (markerLength < 0) {
                    Log.w(TAG, "Unknown entry length: offset=" + (offset + length) + ", entryType=" + 0xfd);
                    result = false;
                    break;
                }
                offset += length + markerLength;
                continue;
            } else if (type < 200) {
                // the outcome of an activity entry does not change the result
                readActivityEntry();
            } else {
                switch (type) {
                    case 220:
                        result = readBulkActivity();
                        break;
                    case 213:
                        result = readTapSummaryType1();
                        break;
                    case 215:
                        result = readTapSummaryType2();
                        break;
                    case 221:
                        result = readSessionEventType0();
                        break;
                    case 222:
                        result = readSessionEventType1();
                        break;
                    case 225:
                        result = skipSleepEntry();
                        break;
                    case 226:
                        result = skipStepEntry();
                        break;
                    case 230:
                        result = readStateEntry();
                        break;
                    case 231:
                        result = readDetailEntry();
                        break;
                    case 254:
                        result = skipEndEntry();
                        break;
                    default:
                        Log.w(TAG, "Unknown entry: offset=" + offset + ", entryType=" + type);
                        result = skipUnknownEntry();
                }
                // Reader failures are logged and end the loop, but the cursor still moves past the
                // entry first.
                if (!result) {
                    Log.w(TAG, "Invalid entry: offset=" + offset + ", entryType=" + type);
                }
            }
            // Readers do not move the cursor, so this is the only advance for an entry of known
            // length.
            offset += length;
        }

        return result;
    }

    /**
     * Returns the full size of an entry, including its type byte, or -1 for a type of 200 or above
     * that is absent from the table. A table pair (220, 5) gives 6, which matches the six bytes
     * readBulkActivity reads.
     */
    private int entryLength(int type) {
        if (type < 200) {
            // Entries below 200 are always two bytes long
            return 2;
        }
        // The length of the entry is stored in the header
        // The length entry doesn't include the type entry, so add one
        Short length = entryLengths.get((short) type);
        if (length == null) {
            return -1;
        }
        return length + 1;
    }

    /**
     * Only checks that two bytes remain; the loop has already logged the type and moves past it.
     */
    private boolean skipUnknownEntry() {
        // bail out if the entry is truncated
        if (offset + 2 > entries.length) {
            offset = entries.length;
            return false;
        }

        return true;
    }

    private boolean readTapSummaryType1() {
        // bail out if the entry is truncated
        if (offset + 2 > entries.length) {
            offset = entries.length;
            return false;
        }

        short count = ByteUtils.byteToUnsignedShort(entries[offset + 1]);
        if (count >= 0) {
            TapEventSummary summary = new TapEventSummary(timestamp, 1, count);
            mTapEventSummarys.add(summary);
            return true;
        }

        return false;
    }

    private boolean readTapSummaryType2() {
        // bail out if the entry is truncated
        if (offset + 2 > entries.length) {
            offset = entries.length;
            return false;
        }

        short count = ByteUtils.byteToUnsignedShort(entries[offset + 1]);
        if (count >= 0) {
            TapEventSummary summary = new TapEventSummary(timestamp, 2, count);
            mTapEventSummarys.add(summary);
            return true;
        }

        return false;
    }

    private boolean readSessionEventType0() {
        // bail out if the entry is truncated
        if (offset + 2 > entries.length) {
            offset = entries.length;
            return false;
        }

        SessionEvent sessionEvent;
        short delta = ByteUtils.byteToUnsignedShort(entries[offset + 1]);
        if (delta >= 0 && delta <= 59) {
            sessionEvent = new SessionEvent(timestamp + delta, 0);
            mSessionEvents.add(sessionEvent);
            return true;
        }

        return false;
    }

    private boolean readSessionEventType1() {
        // bail out if the entry is truncated
        if (offset + 2 > entries.length) {
            offset = entries.length;
            return false;
        }

        SessionEvent sessionEvent;

        short delta = ByteUtils.byteToUnsignedShort(entries[offset + 1]);
        if (delta >= 0 && delta <= 59) {
            sessionEvent = new SessionEvent(timestamp + delta, 1);
            mSessionEvents.add(sessionEvent);
            return true;
        }

        return false;
    }

    /**
     * Same layout as in ActivitySyncParser: two little-endian shorts for steps and calories after
     * the type byte and one unread byte.
     */
    private boolean readBulkActivity() {
        // bail out if the entry is truncated
        if (offset + 6 > entries.length) {
            offset = entries.length;
            return false;
        }

        ByteBuffer buffer = ByteBuffer.wrap(entries, offset + 2, 4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        int steps = ByteUtils.shortToUnsignedInt(buffer.getShort());
        int calories = ByteUtils.shortToUnsignedInt(buffer.getShort());
        Activity activity = new Activity(timestamp, timestamp + 59, steps, calories, 10000);
        mActivities.add(activity);
        timestamp += 60;
        return true;
    }

    /**
     * Packed or plain one-minute activity, decoded as in ActivitySyncParser; parseEntries ignores
     * its result.
     */
    private boolean readActivityEntry() {
        Activity activity;

        // bail out if the entry is truncated
        if (offset + 2 > entries.length) {
            offset = entries.length;
            return false;
        }

        short steps = ByteUtils.byteToUnsignedShort(entries[offset]);
        short calories = ByteUtils.byteToUnsignedShort(entries[offset + 1]);
        // an odd first byte marks a packed entry
        if ((steps & 1) > 0) {
            activity = new Activity(timestamp, timestamp + 59, (short) (steps & 0x0E), (short) (calories & 0x03),
                    (calories >> 2) + (steps >> 4 << 6));
        } else {
            activity = new Activity(timestamp, timestamp + 59, steps, calories, 10000);
        }

        mActivities.add(activity);
        timestamp += 60;
        return true;
    }

    /**
     * Sleep and step entries have nothing that is read; returning true lets the loop skip them by
     * their table length.
     */
    private boolean skipSleepEntry() {
        return true;
    }

    private boolean skipStepEntry() {
        return true;
    }

    /**
     * Splits the second byte: the top two bits select the state type, and the low six bits are
     * tenths of a second past the clock. For example, 0x85 gives type value 2 and a time of
     * timestamp + 0.5; the clock does not move.
     */
    private boolean readStateEntry() {
        // bail out if the entry is truncated
        if (offset + 2 > entries.length) {
            // Unlike most readers here, a truncated entry leaves the cursor alone and relies on
            // the loop's advance to pass the end.
            return false;
        }

        short entry = ByteUtils.byteToUnsignedShort(entries[offset + 1]);
        StateEntry stateEntry = new StateEntry();
        stateEntry.type = StateEntry.StateType.fromValue((entry & 0xC0) >> 6);
        stateEntry.timestamp = timestamp + ((entry & 0x3F) * 1.0 / 10.0);
        detailSamples.add(stateEntry);

        return true;
    }

    /**
     * Needs the type byte plus seven more: one byte, a little-endian short, a three-byte
     * little-endian value and a final byte. Bytes 0x10 0x20 0x30 in the three-byte field give
     * 0x302010, which is 3153936.
     */
    private boolean readDetailEntry() {
        // bail out if the entry is truncated
        if (offset + 8 > entries.length) {
            return false;
        }

        ByteBuffer buffer = ByteBuffer.wrap(entries, offset + 1, 7);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        short firstByte = ByteUtils.byteToUnsignedShort(buffer.get());
        long wordValue = ByteUtils.shortToUnsignedInt(buffer.getShort());
        long threeByteValue = ByteUtils.byteToUnsignedShort(buffer.get())
                + (ByteUtils.byteToUnsignedShort(buffer.get()) << 8)
                + (ByteUtils.byteToUnsignedShort(buffer.get()) << 16);
        short lastByte = ByteUtils.byteToUnsignedShort(buffer.get());

        DetailSample sample = new DetailSample();
        sample.firstByte = firstByte;
        sample.wordValue = wordValue;
        sample.threeByteValue = threeByteValue;
        sample.lastByte = lastByte;
        detailSamples.add(sample);

        return true;
    }

    /**
     * End entries are skipped by their table length and do not stop the loop.
     */
    private boolean skipEndEntry() {
        return true;
    }

}
