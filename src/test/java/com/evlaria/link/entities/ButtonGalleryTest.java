package com.evlaria.link.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;

import com.evlaria.link.enums.Gesture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A gallery entry is read from the gallery's JSON and written back as ButtonGalleryManager stores it. */
@RunWith(RobolectricTestRunner.class)
public class ButtonGalleryTest {

    @Test
    public void anEntryRoundTripsThroughItsJson() throws Exception {
        String json = "{\"appId\":12,\"appName\":\"Cam\",\"packageName\":\"com.cam\",\"themeColor\":\"#FF0000\","
                + "\"mappings\":[{\"gesture\":1,\"description\":\"shoot\"},{\"gesture\":4,\"description\":\"burst\"}]}";
        ButtonGallery gallery = ButtonGallery.objectFromJson(new JSONObject(json));
        ButtonGallery again = ButtonGallery.objectFromJson(new JSONObject(gallery.getJsonString()));

        assertEquals(12, again.getAppId());
        assertEquals(Color.RED, again.getThemeColor());
        assertEquals("shoot", again.getGestureDescMap().get(Gesture.SINGLE_PRESS));
        assertEquals("burst", again.getGestureDescMap().get(Gesture.LONG_PRESS));
        assertEquals(2, new JSONArray(again.getMappingsString()).length());
    }

    @Test
    public void anEntryWithoutAppIdOrWithABadColourIsRejected() throws Exception {
        assertNull(ButtonGallery.objectFromJson(new JSONObject("{\"appName\":\"Cam\"}")));
        assertNull(ButtonGallery.objectFromJson(new JSONObject("{\"appId\":1,\"themeColor\":\"red-ish\"}")));
    }
}
