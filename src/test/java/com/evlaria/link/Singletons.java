package com.evlaria.link;

import java.lang.reflect.Field;

/**
 * The app keeps process-wide singletons (database helper, utils) that hold the first Context;
 * Robolectric gives each test a new Application, so a test that stores data starts them afresh.
 */
public final class Singletons {

    private Singletons() {
    }

    public static void reset(Class<?>... classes) {
        try {
            for (Class<?> type : classes) {
                Field field;
                try {
                    field = type.getDeclaredField("mInstance");
                } catch (NoSuchFieldException e) {
                    field = type.getDeclaredField("sInstance");
                }
                field.setAccessible(true);
                if (field.get(null) instanceof AutoCloseable) {
                    ((AutoCloseable) field.get(null)).close();
                }
                field.set(null, null);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
