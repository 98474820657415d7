package com.evlaria.link;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The app keeps process-wide singletons (database helper, utils) that hold the first Context;
 * Robolectric gives each test a new Application, so a test that stores data starts them afresh.
 */
public final class Singletons {

    private Singletons() {
    }

    /**
     * Each class must declare a static field of its own type. If it declares none, the lookup
     * fails with an AssertionError. If it declares several, the last one listed wins.
     */
    public static void reset(Class<?>... classes) {
        try {
            for (Class<?> type : classes) {
                Field field = null;
                for (Field candidate : type.getDeclaredFields()) {
                    if (candidate.getType() == type && Modifier.isStatic(candidate.getModifiers())) {
                        field = candidate;
                    }
                }
                field.setAccessible(true);
                // A held instance that can be closed, such as a database helper, is closed before
                // it is dropped so that its handle does not stay open.
                if (field.get(null) instanceof AutoCloseable) {
                    ((AutoCloseable) field.get(null)).close();
                }
                // Setting the field to null makes the next getInstance build a new instance on the
                // current test's Application.
                field.set(null, null);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
