package com.evlaria.ble.shine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.evlaria.ble.shine.result.SyncResult;
import com.evlaria.ble.util.MutableBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A sync through the profile: page count, the page file, erase, hardware log read and erase. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * The page header's base time; entry timestamps in the parsed result count from it.
     */
    private static final int BASE = 1500000000;
    private final List<SyncResult> pages = new ArrayList<>();
    private final List<ShineProfile.ActionResult> outcome = new ArrayList<>();
    private final ShineProfile.SyncCallback callback = new ShineProfile.SyncCallback() {
        public void onSyncDataRead(SyncResult result, Bundle extra, MutableBoolean stop) {
            pages.add(result);
        }

        public void onSyncCompleted(ShineProfile.ActionResult result) {
            outcome.add(result);
        }
    };

    /** A compressed (0x13) page: header, length map, entries, 4-byte trailer. */
    private static int[] compressedPage(int... entries) {
        // Each pair is an entry tag and the number of bytes that follow that tag; 0xfd takes none.
        int[][] map = {{220, 5}, {213, 1}, {221, 1}, {230, 1}, {0xfd, 0}};
        // Header 20 bytes + 2 per map pair + entries + 4-byte trailer; the test page is 20 + 10 +
        // 21 + 4 = 55 bytes.
        ByteBuffer b = ByteBuffer.allocate(20 + map.length * 2 + entries.length + 4).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian header: 1 at offset 0, type 0x13 at 2, base time at 8, map pair count at
        // 19.
        b.putShort(0, (short) 1).putShort(2, (short) 0x13).putInt(8, BASE).put(19, (byte) map.length);
        for (int i = 0; i < map.length; i++) {
            b.put(20 + 2 * i, (byte) map[i][0]).put(21 + 2 * i, (byte) map[i][1]);
        }
        for (int i = 0; i < entries.length; i++) {
            b.put(20 + map.length * 2 + i, (byte) entries[i]);
        }
        int[] out = new int[b.capacity()];
        for (int i = 0; i < out.length; i++) {
            // Masked to 0..255 so reply() gets back the same byte values.
            out[i] = b.get(i) & 0xff;
        }
        return out;
    }

    private TestLink syncToPage(int[] page) {
        TestLink link = new TestLink();
        link.profile.sync(callback);
        TestLink.idle();
        assertArrayEquals(new byte[]{5, 0, 1}, link.lastWrite());
        // The count reply makes the profile request the first page file.
        link.reply(TestLink.FILE, 6, 0, 1, 0, 1, 0, 0, 0, 0, 0);
        assertArrayEquals(new byte[]{1, 1, 1, 0, 0, 0, 0, -1, -1, -1, -1}, link.lastWrite());
        // The page length is sent as one byte at index 4, so this helper only handles pages under
        // 256 bytes.
        link.reply(TestLink.FILE, 2, 1, 1, 0, page.length, 0, 0, 0);
        // the file comes in two notifications
        link.reply(TestLink.FILE, Arrays.copyOfRange(page, 0, page.length / 2));
        link.reply(TestLink.FILE, Arrays.copyOfRange(page, page.length / 2, page.length));
        return link;
    }

    @Test
    public void aPageIsParsedIntoActivitiesTapsSessionsAndSwims() {
        int[] page = compressedPage(
                10, 20,                  // a minute: 10 steps
                30, 40, 0xfd,            // a minute dropped by the marker that follows it
                220, 0, 100, 0, 5, 0,    // a bulk minute: 100 steps
                213, 3,                  // three taps
                221, 10,                 // a session starts 10 s into the minute
                230, 0x40, 230, 0x82, 230, 0xC5); // swim start, lap, end
        TestLink link = syncToPage(page);

        SyncResult result = pages.get(0);
        assertEquals(2, result.mActivities.size());
        assertEquals(10, result.mActivities.get(0).mSteps);
        assertEquals(100, result.mActivities.get(1).mSteps);
        // The dropped minute takes no time, so the bulk minute starts at BASE + 60 and the session
        // is at BASE + 2 × 60 + 10.
        assertEquals(BASE + 60, result.mActivities.get(1).mStartTimestamp);
        assertEquals(3, result.mTapEventSummarys.get(0).mCount);
        assertEquals(BASE + 130, result.mSessionEvents.get(0).mTimestamp);
        assertEquals(1, result.mSwimSessions.size());
        assertEquals(1, result.mSwimSessions.get(0).mLapCount);

        // After parsing, the page is erased, then the hardware log is read and erased; the sync
        // reports SUCCEEDED after that last erase's reply.
        assertArrayEquals(new byte[]{3, 0, 1}, link.lastWrite());
        link.reply(TestLink.FILE, 4, 0, 1, 0);
        link.reply(TestLink.FILE, 4, 0, 1, 2);
        assertArrayEquals(new byte[]{1, 16, 0, 0, 0, 0, 0, 0, 8, 0, 0}, link.lastWrite());
        link.reply(TestLink.FILE, 2, 16, 0, 0, 2, 0, 0, 0);
        link.reply(TestLink.FILE, 7, 7);
        assertArrayEquals(new byte[]{3, 16, 0}, link.lastWrite());
        link.reply(TestLink.FILE, 4, 16, 0, 0);
        assertEquals(List.of(ShineProfile.ActionResult.SUCCEEDED), outcome);
    }

    @Test
    public void aPageWhoseHeaderCannotBeReadFailsTheSync() {
        // Twelve bytes is shorter than the 20-byte header, so no page is reported and the sync
        // fails.
        int[] page = {1, 0, 0x13, 0, 0, 0, 0, 0, 0, 0x2F, 0x68, 0x59};
        syncToPage(page);
        assertEquals(0, pages.size());
        assertEquals(List.of(ShineProfile.ActionResult.FAILED), outcome);
    }
}
