package com.evlaria.link.enums;

import static org.junit.Assert.assertEquals;

import com.evlaria.link.satellites.EvlariaButtonEvent;
import com.evlaria.link.satellites.EvlariaButtonState;

import org.junit.Test;

/** The numbers stored, sent and received map back to the same constants. */
public class EnumsTest {

    @Test
    public void gestureFromIntIsTheOrdinalWithAFallback() {
        for (Gesture gesture : Gesture.values()) {
            assertEquals(gesture, Gesture.fromInt(gesture.ordinal()));
        }
        assertEquals(4, Gesture.LONG_PRESS.ordinal());
        assertEquals(Gesture.NONE, Gesture.fromInt(7));
        assertEquals(Gesture.NONE, Gesture.fromInt(-1));
    }

    @Test
    public void buttonTypeValuesAreDistinctAndUnknownIsNone() {
        for (ButtonType type : ButtonType.values()) {
            assertEquals(type, ButtonType.fromInt(type.getValue()));
        }
        assertEquals(BleModeCommand.PLUTO_TRACKER, ButtonType.PLUTO_TRACKER.getValue());
        assertEquals(ButtonType.NONE, ButtonType.fromInt(4));
        assertEquals(DeviceOwnership.DeviceOwnershipNotLinked, DeviceOwnership.fromInt(99));
    }

    @Test
    public void satelliteCodesMapWithDefaults() {
        assertEquals(EvlariaButtonEvent.LONG_PRESS, EvlariaButtonEvent.getValue(12));
        assertEquals(EvlariaButtonEvent.DOUBLE_PRESS_AND_HOLD, EvlariaButtonEvent.getValue(22));
        assertEquals(EvlariaButtonEvent.UNKNOWN, EvlariaButtonEvent.getValue(5));
        assertEquals(EvlariaButtonState.STATE_SUBSCRIBED, EvlariaButtonState.getValue(EvlariaButtonState.STATE_SUBSCRIBED.getId()));
        assertEquals(EvlariaButtonState.STATE_UNSUBSCRIBED, EvlariaButtonState.getValue(-7));
    }
}
