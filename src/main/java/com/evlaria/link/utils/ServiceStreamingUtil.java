package com.evlaria.link.utils;

import com.evlaria.link.constants.Constants;

/**
 * Each check is a linear scan over a constant array in Constants, returning true on the first
 * equal entry; an empty array always gives false.
 */
public class ServiceStreamingUtil {

    /**
     * Determine action that is used to streaming button {see also
     * {@link Constants#ARRAY_STREAMING_ACTION}}
     */
    public static boolean isStreamingAction(int action) {
        // Membership in ARRAY_STREAMING_ACTION decides whether the action is handled as a
        // streaming button action.
        boolean respond = false;
        for (int i = 0; i < Constants.ARRAY_STREAMING_ACTION.length; i++) {
            if (action == Constants.ARRAY_STREAMING_ACTION[i]) {
                respond = true;
                break;
            }
        }
        return respond;
    }

    /**
     * Determine action that is a non-HID action {see also
     * {@link Constants#ARRAY_NON_HID_ACTION}}
     */
    public static boolean isNonHidAction(int action) {
        // Same scan as above, against ARRAY_NON_HID_ACTION.
        boolean respond = false;
        for (int i = 0; i < Constants.ARRAY_NON_HID_ACTION.length; i++) {
            if (action == Constants.ARRAY_NON_HID_ACTION[i]) {
                respond = true;
                break;
            }
        }
        return respond;
    }

    /**
     * Determine action that is editable {@link Constants#ARRAY_EDITABLE_ACTION}
     */
    public static boolean isEditableAction(int action) {
        // Same scan as above, against ARRAY_EDITABLE_ACTION.
        boolean respond = false;
        for (int i = 0; i < Constants.ARRAY_EDITABLE_ACTION.length; i++) {
            if (action == Constants.ARRAY_EDITABLE_ACTION[i]) {
                respond = true;
                break;
            }
        }
        return respond;
    }
}
