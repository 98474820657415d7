package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Fabric's entry point (not served; Fabric is gone). It holds the kits that the app
 * starts and sends nothing anywhere.
 */
public class Fabric {
    private static Fabric singleton;
    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    /**
     * Each call here replaces the instance, while Fabric's with keeps the first one.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        singleton = new Fabric(Arrays.asList(kits));
        return singleton;
    }
}
