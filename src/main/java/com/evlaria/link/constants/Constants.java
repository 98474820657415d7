package com.evlaria.link.constants;

/**
 * Action groups read by ServiceStreamingUtil.
 */
public class Constants {

    /**
     * Actions the app itself carries out when the button streams a gesture (IFTTT, Yo, Harmony,
     * ring my phone, open app, the panic actions).
     */
    public static final int[] ARRAY_STREAMING_ACTION = {502, 503, 504, 505, 506, 1001, 1002, 1003};

    /**
     * Actions that are not sent as HID keys: the complement of Action.HID_ACTIONS and the
     * presentation keys.
     */
    public static final int[] ARRAY_NON_HID_ACTION = {401, 402, 502, 503, 504, 505, 506, 601, 602, 1001, 1002, 1003};

    /**
     * Actions whose extra info the user edits.
     */
    public static final int[] ARRAY_EDITABLE_ACTION = {503, 504, 505, 506, 1001, 1002, 1003};
}
