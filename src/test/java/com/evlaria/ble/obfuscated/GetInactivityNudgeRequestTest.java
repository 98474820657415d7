package com.evlaria.ble.obfuscated;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The button's reply to "get inactivity nudge", as the SDK parses it. */
public class GetInactivityNudgeRequestTest {

    @Test
    public void parsesTheReplyToTheRequestItBuilds() {
        GetInactivityNudgeRequest request = new GetInactivityNudgeRequest();
        request.buildRequestData();
        assertArrayEquals(new byte[]{1, 3, 4, 1}, request.getPayload());

        // (byte) 200 is -56 as a signed byte, and the vibe sequence reads back 200, so it is taken
        // unsigned. The 22:30 to 07:15 window crosses midnight and is kept as given.
        request.onResponse(request.getCharacteristicUUID(),
                new byte[]{3, 3, 0, 8, 1, 2, (byte) 200, 4, 22, 30, 7, 15});

        GetInactivityNudgeRequest.InactivityNudgeResponse response = request.getResponse();
        assertEquals(0, response.status);
        assertTrue(response.enabled);
        assertEquals(200, response.vibeSequence.getValue());
        assertEquals(22, response.startHour);
        assertEquals(30, response.startMinute);
        assertEquals(7, response.endHour);
        assertEquals(15, response.endMinute);
    }

    @Test
    public void aShortOrForeignReplyFails() {
        GetInactivityNudgeRequest request = new GetInactivityNudgeRequest();
        // Five bytes, short of the twelve the full reply has, give status 1.
        request.onResponse(request.getCharacteristicUUID(), new byte[]{3, 3, 0, 8, 1});
        assertEquals(1, request.getResponse().status);

        // The same request takes a new reply; a second byte of 9 where the matching reply has 3
        // gives status 2.
        request.onResponse(request.getCharacteristicUUID(), new byte[]{3, 9, 0, 8, 1, 2, 3, 4, 5, 6, 7, 8});
        assertEquals(2, request.getResponse().status);
    }
}
