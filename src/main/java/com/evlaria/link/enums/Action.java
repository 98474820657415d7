/*
 * Defines integer action codes grouped by feature in hundreds (music 1xx, selfie 2xx, presenter
 * 3xx, activity tracker 4xx, apps 5xx, bolt 6xx, panic 100x) and maps most of them to Android
 * string resources for display. TEXT_MAPPING turns a code into a label resource, and HID_ACTIONS
 * lists the music and selfie codes.
 */
package com.evlaria.link.enums;

import com.evlaria.link.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Action {

    /**
     * Repeats the values of Music.PLAY through VOLUMN_DOWN and Selfie.TAKE_ONE and TAKE_BURST as
     * literals, so a change to those constants has to be made here as well.
     */
    public static Integer HID_ACTIONS[] = {101, 102, 103, 104, 105, 201, 202};
    /**
     * Filled once in the static block; codes absent from it, such as Presenter.BLACKOUT (303) and
     * Apps.BOLT (501), make get return null.
     */
    public static final Map<Integer, Integer> TEXT_MAPPING;

    static {
        // Keys must stay unique across groups because put replaces an earlier entry; Music.NEXT
        // (102) and Presenter.NEXT (301) share a name but not a value, so both survive.
        Map<Integer, Integer> aMap = new HashMap<>();
        aMap.put(Music.PLAY, R.string.list_action_play_pause_press_text_view);
        aMap.put(Music.NEXT, R.string.list_action_next_press_text_view);
        aMap.put(Music.PREVIOUS, R.string.list_action_back_press_text_view);
        aMap.put(Music.VOLUMN_UP, R.string.list_action_volume_up_press_text_view);
        aMap.put(Music.VOLUMN_DOWN, R.string.list_action_volume_down_press_text_view);

        aMap.put(Selfie.TAKE_ONE, R.string.list_action_take_picture_press_text_view);
        aMap.put(Selfie.TAKE_BURST, R.string.list_action_burst_picture_press_text_view);

        aMap.put(Presenter.NEXT, R.string.list_action_next_slide_press_text_view);
        aMap.put(Presenter.PREVIOUS, R.string.list_action_previous_slide_press_text_view);

        aMap.put(Bolt.CHANGE_BRIGHTNESS, R.string.list_action_change_brightness_text_view);
        aMap.put(Bolt.TURN_OFF, R.string.list_action_turn_off_text_view);

        aMap.put(Apps.YO, R.string.list_action_yo_text_view);
        aMap.put(Apps.IF, R.string.list_action_ifttt_text_view);
        aMap.put(Apps.HARMONY, R.string.list_action_harmony_text_view);
        aMap.put(Apps.RING_MY_PHONE, R.string.list_action_ring_my_phone_press_text_view);
        aMap.put(Apps.OPEN_APP, R.string.list_action_launch_app_press_text_view);

        aMap.put(ActivityTracker.TIME_PROGRESS, R.string.list_action_time_progress_press_text_view);
        aMap.put(ActivityTracker.TAG_ACTIVITY, R.string.list_action_tag_activity_press_text_view);

        aMap.put(Panic.SEND_MESSAGE, R.string.send_a_text);
        aMap.put(Panic.MAKE_CALL, R.string.make_a_phone_call);
        aMap.put(Panic.SHARE_LOCATION, R.string.share_location_via_text);


        // The wrapper makes put on TEXT_MAPPING throw UnsupportedOperationException, and aMap is
        // not kept anywhere else, so the contents are fixed after class init.
        TEXT_MAPPING = Collections.unmodifiableMap(aMap);
    }

    public class Music {
        /**
         * End marker for the 1xx music range; it is not an entry in TEXT_MAPPING.
         */
        public static final int MUSIC_END_ACTION = 199;
        public static final int PLAY = 101;
        public static final int NEXT = 102;
        public static final int PREVIOUS = 103;
        public static final int VOLUMN_UP = 104;
        public static final int VOLUMN_DOWN = 105;
    }

    public class Selfie {
        public static final int SELFIE_END_ACTION = 299;
        public static final int TAKE_ONE = 201;
        public static final int TAKE_BURST = 202;
    }

    public class Presenter {
        public static final int NEXT = 301;
        public static final int PREVIOUS = 302;
        public static final int BLACKOUT = 303;
    }

    public class Bolt {
        /**
         * Bolt codes lie between these markers, 600 and 699; only 601 and 602 are mapped to
         * labels.
         */
        public static final int BOLT_START_ACTION = 600;
        public static final int CHANGE_BRIGHTNESS = 601;
        public static final int TURN_OFF = 602;
        public static final int BOLT_END_ACTION = 699;
    }

    public class Apps {
        public static final int BOLT = 501;
        public static final int YO = 503;
        public static final int IF = 502;
        public static final int HARMONY = 504;
        public static final int RING_MY_PHONE = 505;
        public static final int OPEN_APP = 506;
    }

    public class ActivityTracker {
        public static final int TIME_PROGRESS = 401;
        public static final int TAG_ACTIVITY = 402;
    }

    public class Panic {
        public static final int SEND_MESSAGE = 1001;
        public static final int MAKE_CALL = 1002;
        public static final int SHARE_LOCATION = 1003;
    }

}
