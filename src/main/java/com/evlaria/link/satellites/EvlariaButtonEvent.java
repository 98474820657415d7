package com.evlaria.link.satellites;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A gesture streamed by a button, from its raw streaming code (19 single, 20 double, 21 triple, 12 long, 22 double press-and-hold). Parcelable by ordinal, so it can be passed to IEvlariaDeviceCallback; third-party apps
 * need the same order.
 */
public enum EvlariaButtonEvent implements Parcelable {
    UNKNOWN(-1),
    SINGLE_PRESS(19),
    DOUBLE_PRESS(20),
    TRIPLE_PRESS(21),
    LONG_PRESS(12),
    DOUBLE_PRESS_AND_HOLD(22);

    private final int code;

    EvlariaButtonEvent(int code) {
        this.code = code;
    }

    /**
     * The event of a raw streaming code; an unknown code gives UNKNOWN.
     */
    public static EvlariaButtonEvent getValue(int code) {
        // Codes must stay unique because the first match wins. getValue(-1) returns UNKNOWN by
        // matching, not by the fallback.
        for (EvlariaButtonEvent event : values()) {
            if (event.code == code) {
                return event;
            }
        }
        return UNKNOWN;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The ordinal is written, not the raw code: DOUBLE_PRESS goes as 2, not 20. Constants must
        // never be reordered or inserted.
        dest.writeInt(ordinal());
    }

    public static final Creator<EvlariaButtonEvent> CREATOR = new Creator<EvlariaButtonEvent>() {
        @Override
        public EvlariaButtonEvent createFromParcel(Parcel source) {
            // An ordinal outside 0..5 throws ArrayIndexOutOfBoundsException here.
            return values()[source.readInt()];
        }

        @Override
        public EvlariaButtonEvent[] newArray(int size) {
            return new EvlariaButtonEvent[size];
        }
    };
}
