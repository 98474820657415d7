package com.evlaria.ble.shine;

import com.evlaria.ble.obfuscated.BleScanner;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The button SDK keeps process-wide state (its adapter and scanner with the first Context, its HID
 * host proxy, the profiles and HID callbacks by address); Robolectric gives each test a new
 * application, so a test that links a button starts that state afresh.
 */
public final class ButtonSdkState {
    private ButtonSdkState() {
    }

    public static void reset() {
        try {
            for (Class<?> type : new Class<?>[] {ShineAdapter.class, BleScanner.class}) {
                // These are the SDK's own field names; a rename there surfaces here as an
                // AssertionError.
                Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                // The owner is null because the fields are static.
                instance.set(null, null);
            }
            Field hidHost = ShineAdapter.class.getDeclaredField("hidHost");
            hidHost.setAccessible(true);
            hidHost.set(null, null);
            for (String name : new String[] {"profiles", "hidCallbacks"}) {
                // The maps are cleared in place, so they must already exist.
                Field map = ShineDevice.class.getDeclaredField(name);
                map.setAccessible(true);
                ((Map<?, ?>) map.get(null)).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
