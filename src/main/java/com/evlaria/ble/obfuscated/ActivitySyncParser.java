/*
 * Decodes a page of activity sync data into the inherited result lists: activities, counted
 * events, tap events, tap summaries and session events. parse strips a fixed 16-byte header and
 * 4-byte trailer, and parseRecords picks one of two entry loops by record type. Both loops walk
 * the payload one entry at a time. The first byte of an entry is a type code, except that values
 * below 200 are themselves data. Higher codes go to a reader that checks the length, usually
 * appends a result, and advances the shared offset and the running timestamp. A reader that
 * returns false stops the loop.
 */
package com.evlaria.ble.obfuscated;

import com.evlaria.ble.shine.result.Activity;
import com.evlaria.ble.shine.result.SessionEvent;
import com.evlaria.ble.shine.result.TapEvent;
import com.evlaria.ble.shine.result.TapEventSummary;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ActivitySyncParser extends SyncDataParser {
    /**
     * Bytes between header and trailer for the page being parsed; replaced on every parseRecords
     * call.
     */
    private byte[] payload = null;
    /**
     * Running clock in seconds. It starts at the caller's value, moves forward 60 s per one-minute
     * entry or by the full span for minute-count entries, and is overwritten by a time-sync entry.
     */
    private long timestamp = 0;
    /**
     * Read cursor into payload. Readers advance it past what they consume, or set it to
     * payload.length on a truncated entry so that the loop ends.
     */
    private int offset = 0;
    /**
     * Last value set by a type-223 entry. Unlike the other fields, parseRecords does not reset it,
     * so a 223 seen on an earlier page still enables types 221 and 222 on later ones. While it is
     * zero those types are rejected.
     */
    private short sessionState = 0;

    @Override
    public boolean parse(byte[] data, int recordType, long seconds) {
        boolean result;

        // A 20-byte page passes this check but leaves an empty payload, which parseRecords
        // rejects, so at least 21 bytes are needed to read any entry.
        if (data == null || data.length < 20) {
            return false;
        }

        // strip the 16-byte header and the 4-byte trailer, then parse the records in between
        result = parseRecords(recordType, seconds, Arrays.copyOfRange(data, 16, data.length - 4));

        return result;
    }

    /**
     * Entry point for a payload that already has its header and trailer removed. It resets the
     * clock, buffer and cursor before dispatching. A null or empty payload gives false, and a
     * record type other than 0x11 or 0x12 gives true without reading anything.
     */
    public boolean parseRecords(int recordType, long seconds, byte[] payload) {
        boolean result;

        result = false;

        if (payload != null && payload.length > 0) {
            this.timestamp = seconds;
            this.payload = payload;
            this.offset = 0;
            switch (recordType) {
                case 0x11:
                    result = parseMinuteRecords();
                    break;
                case 0x12:
                    result = parseExtendedRecords();
                    break;
                default:
                    result = true;
            }
        }
        return result;
    }

    /**
     * Entry loop for record type 0x11. It runs until the cursor reaches the end or a reader
     * returns false, so the result is false only if the last reader failed. Codes 216 to 219 and
     * 221 and above fall to the two-byte skip here.
     */
    private boolean parseMinuteRecords() {
        boolean result = true;

        int max = payload.length;

        while (offset < max && result) {
            int type = ByteUtils.byteToUnsignedShort(payload[offset]);
            // A first byte below 200 is not a code but the first of two data bytes for one minute
            // of activity.
            if (type < 200) {
                // the outcome of an activity pair does not change the result
                readActivityPair();
            } else {
                switch (type) {
                    case 200:
                        result = readMinuteActivity();
                        break;
                    case 201:
                        result = readMinuteActivityAlt();
                        break;
                    case 202:
                        result = readHeartRateEntry();
                        break;
                    case 203:
                        result = skipPadding();
                        break;
                    case 204:
                        result = readTimeSync();
                        break;
                    case 205:
                        result = skipSixBytes();
                        break;
                    case 206:
                        result = skipFourBytes();
                        break;
                    case 207:
                        result = skipMarker();
                        break;
                    case 208:
                        // Types 208 and 209 consume their bytes but return false, so parsing stops
                        // after them and the method returns false.
                        result = skipFourBytesNoResult();
                        break;
                    case 209:
                        result = skipSixBytesNoResult();
                        break;
                    case 210:
                        result = readTapEventType0();
                        break;
                    case 211:
                        result = readTapSummaryType0();
                        break;
                    case 212:
                        result = readTapEventType1();
                        break;
                    case 213:
                        result = readTapSummaryType1();
                        break;
                    case 214:
                        result = readTapEventType2();
                        break;
                    case 215:
                        result = readTapSummaryType2();
                        break;
                    case 220:
                        result = readBulkActivity();
                        break;
                    default:
                        result = skipUnknownEntry();
                }
            }
        }

        return result;
    }

    /**
     * Entry loop for record type 0x12. It differs from parseMinuteRecords in two ways: bytes below
     * 200 go through the packed-activity decoder, and types 221 to 225 have their own handlers.
     */
    private boolean parseExtendedRecords() {
        boolean result = true;

        int max = payload.length;

        while (offset < max && result) {
            int type = ByteUtils.byteToUnsignedShort(payload[offset]);
            if (type < 200) {
                // the outcome of a packed activity does not change the result
                readPackedActivity();
            } else {
                switch (type) {
                    case 200:
                        result = readMinuteActivity();
                        break;
                    case 201:
                        result = readMinuteActivityAlt();
                        break;
                    case 202:
                        result = readHeartRateEntry();
                        break;
                    case 203:
                        result = skipPadding();
                        break;
                    case 204:
                        result = readTimeSync();
                        break;
                    case 205:
                        result = skipSixBytes();
                        break;
                    case 206:
                        result = skipFourBytes();
                        break;
                    case 207:
                        result = skipMarker();
                        break;
                    case 208:
                        result = skipFourBytesNoResult();
                        break;
                    case 209:
                        result = skipSixBytesNoResult();
                        break;
                    case 210:
                        result = readTapEventType0();
                        break;
                    case 211:
                        result = readTapSummaryType0();
                        break;
                    case 212:
                        result = readTapEventType1();
                        break;
                    case 213:
                        result = readTapSummaryType1();
                        break;
                    case 214:
                        result = readTapEventType2();
                        break;
                    case 215:
                        result = readTapSummaryType2();
                        break;
                    case 220:
                        result = readBulkActivity();
                        break;
                    case 221:
                        // Session events are accepted only after a type-223 entry has set a
                        // non-zero state. While the state is zero the loop stops here and the page
                        // fails.
                        if (sessionState == 0) {
                            result = false;
                        } else {
                            result = readSessionEventType0();
                        }
                        break;
                    case 222:
                        if (sessionState == 0) {
                            result = false;
                        } else {
                            result = readSessionEventType1();
                        }
                        break;
                    case 223:
                        result = readSessionState();
                        break;
                    case 224:
                        result = skipReserved();
                        break;
                    case 225:
                        result = skipUnused();
                        break;
                    default:
                        result = skipUnknownEntry();
                }
            }
        }

        return result;
    }

    /**
     * Consumes a two-byte entry without reading it. As in every reader here, a truncated entry
     * moves the cursor to the end and returns false, which stops the loop.
     */
    private boolean skipUnknownEntry() {
        // bail out if the entry is truncated
        if (offset + 2 > payload.length) {
            offset = payload.length;
            return false;
        }

        offset += 2;
        return true;
    }

    /**
     * Records one activity spanning the minute count in the second byte and moves the clock by
     * that span. For example, a count of 5 gives 300 seconds: the activity covers timestamp to
     * timestamp + 299, and the next entry starts at timestamp + 300.
     */
    private boolean readMinuteActivity() {
        // bail out if the entry is truncated
        if (offset + 2 > payload.length) {
            offset = payload.length;
            return false;
        }

        short minutes = ByteUtils.byteToUnsignedShort(payload[offset + 1]);
        // A count of 0 or above 253 fails without advancing the cursor, so the calling loop stops
        // at this entry.
        if (minutes >= 1 && minutes <= 253) {
            long duration = minutes * 60L;
            Activity activity = new Activity(timestamp, timestamp + duration - 1, 0, 0, 10000);
            mActivities.add(activity);
            timestamp += duration;
            offset += 2;
            return true;
        }

        return false;
    }

    /**
     * Decodes type 201 exactly as readMinuteActivity decodes type 200.
     */
    private boolean readMinuteActivityAlt() {
        // bail out if the entry is truncated
        if (offset + 2 > payload.length) {
            offset = payload.length;
            return false;
        }

        short minutes = ByteUtils.byteToUnsignedShort(payload[offset + 1]);
        if (minutes >= 1 && minutes <= 253) {
            long duration = minutes * 60L;
            Activity activity = new Activity(timestamp, timestamp + duration - 1, 0, 0, 10000);
            mActivities.add(activity);
            timestamp += duration;
            offset += 2;
            return true;
        }

        return false;
    }

    /**
     * Appends a counted event pairing the current clock with the second byte; the clock and the
     * activity list are untouched. The byte must be 1 to 253 or the entry fails.
     */
    private boolean readHeartRateEntry() {
        // bail out if the entry is truncated
        if (offset + 2 > payload.length) {
            offset = payload.length;
            return false;
        }

        short minutes = ByteUtils.byteToUnsignedShort(payload[offset + 1]);
        if (minutes >= 1 && minutes <= 253) {
            CountedEvent event = new CountedEvent(timestamp, minutes);
            countedEvents.add(event);
            offset += 2;
            return true;
        }

        return false;
    }

    private boolean skipPadding() {
        // bail out if the entry is truncated
        if (offset + 2 > payload.length) {
            offset = payload.length;
            return false;
        }

        offset += 2;
        return true;
    }

    /**
     * Ten-byte entry: the type, one byte that is not read, a little-endian four-byte time in
     * seconds and two shorts. Its time replaces the running clock for every entry after it.
     */
    private boolean readTimeSync() {
        // bail out if the entry is truncated
        if (offset + 10 > payload.length) {
            offset = payload.length;
            return false;
        }

        // The buffer's position starts at offset + 2, so the relative gets below read the time and
        // then the two shorts in order.
        ByteBuffer buffer = ByteBuffer.wrap(payload, offset + 2, 8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        long timestamp = ByteUtils.intToUnsignedLong(buffer.getInt());
        // the two trailing shorts are read but not used
        ByteUtils.shortToUnsignedInt(buffer.getShort());
        ByteUtils.shortToUnsignedInt(buffer.getShort());
        this.timestamp = timestamp;
        offset += 10;

        return true;
    }

    private boolean skipSixBytes() {
        // bail out if the entry is truncated
        if (offset + 6 > payload.length) {
            offset = payload.length;
            return false;
        }

        offset += 6;
        return true;
    }

    private boolean skipFourBytes() {
        // bail out if the entry is truncated
        if (offset + 4 > payload.length) {
            offset = payload.length;
            return false;
        }

        offset += 4;
        return true;
    }

    private boolean skipMarker() {
        // bail out if the entry is truncated
        if (offset + 2 > payload.length) {
            offset = payload.length;
            return false;
        }

        offset += 2;
        return true;
    }

    /**
     * Like skipFourBytes, but it reports false on success too, so the loop ends after this entry.
     */
    private boolean skipFourBytesNoResult() {
        // bail out if the entry is truncated
        if (offset + 4 > payload.length) {
            offset = payload.length;
            return false;
        }

        offset += 4;
        return false;
    }

    private boolean skipSixBytesNoResult() {
        // bail out if the entry is truncated
        if (offset + 6 > payload.length) {
            offset = payload.length;
            return false;
        }

        offset += 6;
        return false;
    }

    /**
     * Adds a tap event of kind 0 at the clock plus the second byte in seconds, for offsets 0 to
     * 59; the clock itself does not move.
     */
    private boolean readTapEventType0() {
        // bail out if the entry is truncated
        if (offset + 2 > payload.length) {
            offset = payload.length;
            return false;
        }

        short delta = ByteUtils.byteToUnsignedShort(payload[offset + 1]);
        if (delta >= 0 && delta <= 59) {
            TapEvent tapEvent = new TapEvent(timestamp + delta, 0);
            tapEvents.add(tapEvent);
            offset += 2;
            return true;
        }

        return false;
    }

    /**
     * Adds a kind-0 tap summary at the current clock with the second byte as its count; the clock
     * does not move.
     */
    private boolean readTapSummaryType0() {
        // bail out if the entry is truncated
        if (offset + 2 > payload.length) {
            offset = payload.length;
            return false;
        }

        short count = ByteUtils.byteToUnsignedShort(payload[offset + 1]);
        if (count >= 0) {
            TapEventSummary summary = new TapEventSummary(timestamp, 0, count);
            mTapEventSummarys.add(summary);
            offset += 2;
            return true;
        }

        return false;
    }

    /**
     * Same as readTapEventType0 with kind 1, except that the offset has no upper limit.
     */
    private boolean readTapEventType1() {
        // bail out if the entry is truncated
        if (offset + 2 > payload.length) {
            offset = payload.length;
            return false;
        }

        short delta = ByteUtils.byteToUnsignedShort(payload[offset + 1]);
        if (delta >= 0) {
            TapEvent tapEvent = new TapEvent(timestamp + delta, 1);
            tapEvents.add(tapEvent);
            offset += 2;
            return true;
        }

        return false;
    }

    private boolean readTapSummaryType1() {
        // bail out if the entry is truncated
        if (offset + 2 > payload.length) {
            offset = payload.length;
            return false;
        }

        short count = ByteUtils.byteToUnsignedShort(payload[offset + 1]);
        if (count >= 0) {
            TapEventSummary summary = new TapEventSummary(timestamp, 1, count);
            mTapEventSummarys.add(summary);
            offset += 2;
            return true;
        }

        return false;
    }

    private boolean readTapEventType2() {
        // bail out if the entry is truncated
        if (offset + 2 > payload.length) {
            offset = payload.length;
            return false;
        }

        short delta = ByteUtils.byteToUnsignedShort(payload[offset + 1]);
        if (delta >= 0) {
            TapEvent tapEvent = new TapEvent(timestamp + delta, 2);
            tapEvents.add(tapEvent);
            offset += 2;
            return true;
        }

        return false;
    }

    private boolean readTapSummaryType2() {
        // bail out if the entry is truncated
        if (offset + 2 > payload.length) {
            offset = payload.length;
            return false;
        }

        short count = ByteUtils.byteToUnsignedShort(payload[offset + 1]);
        if (count >= 0) {
            TapEventSummary summary = new TapEventSummary(timestamp, 2, count);
            mTapEventSummarys.add(summary);
            offset += 2;
            return true;
        }

        return false;
    }

    /**
     * Adds a kind-0 session event at the clock plus an offset of 0 to 59 seconds taken from the
     * second byte. It is only reached once sessionState is non-zero.
     */
    private boolean readSessionEventType0() {
        // bail out if the entry is truncated
        if (offset + 2 > payload.length) {
            offset = payload.length;
            return false;
        }

        SessionEvent sessionEvent;
        short delta = ByteUtils.byteToUnsignedShort(payload[offset + 1]);
        if (delta >= 0 && delta <= 59) {
            sessionEvent = new SessionEvent(timestamp + delta, 0);
            mSessionEvents.add(sessionEvent);
            offset += 2;
            return true;
        }

        return false;
    }

    private boolean readSessionEventType1() {
        // bail out if the entry is truncated
        if (offset + 2 > payload.length) {
            offset = payload.length;
            return false;
        }

        SessionEvent sessionEvent;

        short delta = ByteUtils.byteToUnsignedShort(payload[offset + 1]);
        if (delta >= 0 && delta <= 59) {
            sessionEvent = new SessionEvent(timestamp + delta, 1);
            mSessionEvents.add(sessionEvent);
            offset += 2;
            return true;
        }

        return false;
    }

    /**
     * Stores the second byte as the session state that gates types 221 and 222.
     */
    private boolean readSessionState() {
        // bail out if the entry is truncated
        if (offset + 2 > payload.length) {
            offset = payload.length;
            return false;
        }

        short state = ByteUtils.byteToUnsignedShort(payload[offset + 1]);
        if (state >= 0 && state <= 255) {
            sessionState = state;
            offset += 2;
            return true;
        }

        return false;
    }

    private boolean skipReserved() {
        // bail out if the entry is truncated
        if (offset + 2 > payload.length) {
            offset = payload.length;
            return false;
        }

        offset += 2;
        return true;
    }

    private boolean skipUnused() {
        // bail out if the entry is truncated
        if (offset + 2 > payload.length) {
            offset = payload.length;
            return false;
        }

        offset += 2;
        return true;
    }

    /**
     * Six-byte entry: the type, one byte that is not read, then little-endian two-byte steps and
     * calories. It produces one 60-second activity and moves the clock one minute.
     */
    private boolean readBulkActivity() {
        // bail out if the entry is truncated
        if (offset + 6 > payload.length) {
            offset = payload.length;
            return false;
        }

        ByteBuffer buffer = ByteBuffer.wrap(payload, offset + 2, 4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        int steps = ByteUtils.shortToUnsignedInt(buffer.getShort());
        int calories = ByteUtils.shortToUnsignedInt(buffer.getShort());
        Activity activity = new Activity(timestamp, timestamp + 59, steps, calories, 10000);
        mActivities.add(activity);
        timestamp += 60;
        offset += 6;
        return true;
    }

    /**
     * Both bytes are data: one minute of activity built from a steps byte and a calories byte.
     */
    private boolean readActivityPair() {
        // bail out if the entry is truncated
        if (offset + 2 > payload.length) {
            offset = payload.length;
            return false;
        }

        // The dispatcher only calls this for a first byte below 200, so steps here is always under
        // 200, while the calories byte can take any value.
        short steps = ByteUtils.byteToUnsignedShort(payload[offset]);
        short calories = ByteUtils.byteToUnsignedShort(payload[offset + 1]);
        Activity activity = new Activity(timestamp, timestamp + 59, steps, calories, 10000);
        mActivities.add(activity);
        timestamp += 60;
        offset += 2;
        return true;
    }

    /**
     * Extended-record form of readActivityPair. An even first byte is a plain steps and calories
     * pair, and an odd one packs three smaller fields into the two bytes. Either way one 60-second
     * activity is added.
     */
    private boolean readPackedActivity() {
        Activity activity;

        // bail out if the entry is truncated
        if (offset + 2 > payload.length) {
            offset = payload.length;
            return false;
        }

        short steps = ByteUtils.byteToUnsignedShort(payload[offset]);
        short calories = ByteUtils.byteToUnsignedShort(payload[offset + 1]);
        // an odd first byte marks a packed entry
        if ((steps & 1) > 0) {
            // Worked example: bytes 0x35 and 0x0B give steps 0x35 & 0x0E = 4, calories 0x0B & 3 =
            // 3, and a last value of (11 >> 2) + ((53 >> 4) << 6) = 2 + 192 = 194.
            activity = new Activity(timestamp, timestamp + 59, (short) (steps & 0x0E), (short) (calories & 0x03),
                    (calories >> 2) + (steps >> 4 << 6));
        } else {
            activity = new Activity(timestamp, timestamp + 59, steps, calories, 10000);
        }

        mActivities.add(activity);
        // The clock always moves one minute here, so a run of N such entries covers N minutes from
        // where it starts.
        timestamp += 60;
        offset += 2;
        return true;
    }

}
