package com.evlaria.ble.shine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/** A firmware update through the profile: start, info, puts of 2048-byte chunks, verify, complete. */
@RunWith(RobolectricTestRunner.class)
public class OtaTest {
    /**
     * Both follow the opcode in every write and reply of the transfer.
     */
    private static final int H0 = 0x5B, H1 = 0x5A;
    private final List<Object> outcome = new ArrayList<>();
    private final ShineProfile.OTACallback callback = new ShineProfile.OTACallback() {
        public void onOTACompleted(ShineProfile.ActionResult result) {
            outcome.add(result);
        }

        public void onOTAProgressChanged(float progress) {
            outcome.add(progress);
        }
    };

    private static ByteBuffer le(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private TestLink startToFirstPut(byte[] image) {
        TestLink link = new TestLink();
        link.profile.ota(image, callback);
        TestLink.idle();
        // ota writes its first command on the looper, hence the idle before the write is read.
        assertArrayEquals(new byte[]{18, H0, H1}, link.lastWrite());
        link.reply(TestLink.FILE, 19, H0, H1, 0);
        assertArrayEquals(new byte[]{7, H0, H1}, link.lastWrite());
        link.reply(TestLink.FILE, 8, H0, H1, 0, 0, 0, 0, 0);
        return link;
    }

    /** Acknowledges the put in flight, lets its packets go out and answers its end. */
    private void transferPut(TestLink link) {
        ByteBuffer put = le(link.lastWrite());
        // The put holds its offset at byte 3, its length at 7 and the image size at 11, each a
        // little-endian int.
        int length = put.getInt(7);
        link.packets.clear();
        link.reply(TestLink.FILE, 12, H0, H1, 0);
        int sent = 0;
        // Packets go out on the looper: up to 500 steps of 20 ms, until their bytes add up to the
        // put length.
        for (int i = 0; i < 500 && sent < length; i++) {
            TestLink.idleFor(20);
            sent = link.packets.stream().mapToInt(p -> p.length).sum();
        }
        assertEquals(length, sent);
        // The end reply gives the length low byte then high byte: 2048 as 0, 8 and 52 as 52, 0.
        // Lengths above 65535 do not fit.
        link.reply(TestLink.FILE, 15, H0, H1, 0, 0, length & 0xff, length >> 8, 0, 0);
    }

    @Test
    public void anImageGoesOutInChunksFromTheirOffsets() {
        byte[] image = new byte[2100];
        TestLink link = startToFirstPut(image);

        ByteBuffer put = le(link.lastWrite());
        assertEquals(11, put.get(0));
        assertEquals(0, put.getInt(3));
        // The first chunk is the full 2048 bytes of a 2100-byte image.
        assertEquals(2048, put.getInt(7));
        assertEquals(2100, put.getInt(11));
        transferPut(link);

        put = le(link.lastWrite());
        assertEquals(2048, put.getInt(3));
        // The last chunk is the rest, 2100 - 2048 = 52 bytes, from offset 2048.
        assertEquals(52, put.getInt(7));
        transferPut(link);

        assertArrayEquals(new byte[]{13, H0, H1}, link.lastWrite());
        link.reply(TestLink.FILE, 14, H0, H1, 0);
        assertArrayEquals(new byte[]{20, H0, H1}, link.lastWrite());
        // Progress reaches 1.0 just before the success result.
        assertEquals(1.0f, outcome.get(outcome.size() - 2));
        assertEquals(ShineProfile.ActionResult.SUCCEEDED, outcome.get(outcome.size() - 1));
    }

    @Test
    public void aPutIsRetriedOnDeviceError4AndAMalformedAckFails() throws InterruptedException {
        // A 100-byte image fits in one put.
        TestLink link = startToFirstPut(new byte[100]);
        // Status 4 in the put's acknowledgement starts the retry.
        link.reply(TestLink.FILE, 12, H0, H1, 4);
        // after a second on OtaAction's timer, the retry asks again what the device holds
        for (int i = 0; i < 50 && link.lastWrite()[0] != 7; i++) {
            Thread.sleep(100);
            TestLink.idle();
        }
        assertArrayEquals(new byte[]{7, H0, H1}, link.lastWrite());
        // The retry reports neither progress nor a result.
        assertEquals(0, outcome.size());

        link.reply(TestLink.FILE, 8, H0, H1, 0, 0, 0, 0, 0);
        // An acknowledgement without its status byte fails the whole update, and 22 is written
        // after it.
        link.reply(TestLink.FILE, 12, H0, H1);
        assertEquals(List.of(ShineProfile.ActionResult.FAILED), outcome);
        assertArrayEquals(new byte[]{22, H0, H1}, link.lastWrite());
    }
}
