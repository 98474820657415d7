package com.evlaria.link.entities;

import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A gallery entry without an app id, or with a colour that does not parse, is rejected. */
@RunWith(RobolectricTestRunner.class)
public class ButtonGalleryTest {

    @Test
    public void anEntryWithoutAppIdOrWithABadColourIsRejected() throws Exception {
        // No appId: the entry is dropped, even with a name.
        assertNull(ButtonGallery.objectFromJson(new JSONObject("{\"appName\":\"Cam\"}")));
        // An appId is present, but a colour that does not parse still rejects the whole entry.
        assertNull(ButtonGallery.objectFromJson(new JSONObject("{\"appId\":1,\"themeColor\":\"red-ish\"}")));
    }
}
