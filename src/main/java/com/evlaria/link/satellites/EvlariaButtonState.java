package com.evlaria.link.satellites;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State of a button towards the third-party app that owns it; the id is what DeviceDbHelper stores. Parcelable by ordinal, so it can be passed to IEvlariaDeviceCallback; third-party apps
 * need the same order.
 */
public enum EvlariaButtonState implements Parcelable {
    STATE_PAIRED(0),
    STATE_UNPAIRED(1),
    STATE_SUBSCRIBING(2),
    STATE_SUBSCRIBED(3),
    STATE_UNSUBSCRIBING(4),
    STATE_UNSUBSCRIBED(5);

    private final int id;

    EvlariaButtonState(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * The state with that id; an unknown id gives STATE_UNSUBSCRIBED.
     */
    public static EvlariaButtonState getValue(int id) {
        for (EvlariaButtonState state : values()) {
            if (state.id == id) {
                return state;
            }
        }
        // A stored id of 9, for example, reads back as STATE_UNSUBSCRIBED.
        return STATE_UNSUBSCRIBED;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The ordinal is written, not the id. They match (0..5) only while the declaration order
        // follows the ids.
        dest.writeInt(ordinal());
    }

    public static final Creator<EvlariaButtonState> CREATOR = new Creator<EvlariaButtonState>() {
        @Override
        public EvlariaButtonState createFromParcel(Parcel source) {
            // An ordinal outside 0..5 throws ArrayIndexOutOfBoundsException here.
            return values()[source.readInt()];
        }

        @Override
        public EvlariaButtonState[] newArray(int size) {
            return new EvlariaButtonState[size];
        }
    };
}
