package com.evlaria.link.utils;

import com.evlaria.link.services.MainThreadBus;

public class Constant {

    /**
     * Five comma-separated values used when no configuration is stored.
     */
    public static final String DEFAULT_STRING_CONFIGURATION = "0,2500,1,3,-1";
    /**
     * Three comma-separated values used when no connection parameter is stored.
     */
    public static final String DEFAULT_STRING_CONNECTION_PARAM = "15,0,720";

    /**
     * The signature permission, declared in the manifest, that the receivers of the app's own
     * broadcasts ask of the sender.
     */
    public static final String INTERNAL_BROADCAST_PERMISSION = "com.evlaria.link.permission.INTERNAL_BROADCAST";

    public final static String urlConfig = "";
    public final static String urlLog = "";

    private volatile static MainThreadBus bus;

    /**
     * GetEventBus
     *
     * @return the shared event bus
     */
    public static synchronized MainThreadBus getEventBus() {
        if (bus == null) {
            bus = new MainThreadBus();
        }
        return bus;
    }
}
