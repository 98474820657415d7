package com.evlaria.link.models;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;

/** OTA progress crosses Intents as ButtonService and BoltService send it: Parcels.wrap in a Bundle. */
@RunWith(RobolectricTestRunner.class)
public class OtaEventTest {

    @Test
    public void progressSurvivesAParcel() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("event", Parcels.wrap(new OtaEvent("F0AAA", 42.5f)));
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle read = parcel.readBundle(getClass().getClassLoader());

        OtaEvent event = Parcels.unwrap(read.getParcelable("event"));
        assertEquals("F0AAA", event.getSerial());
        assertEquals(42.5f, event.getProcess(), 0f);
        parcel.recycle();
    }
}
