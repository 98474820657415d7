package com.evlaria.link.satellites;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Whether a third-party app is registered with Link. Parcelable by ordinal, so it can be passed to IEvlariaDeviceCallback; third-party apps
 * need the same order.
 */
public enum RegistrationState implements Parcelable {
    STATE_REGISTERED,
    STATE_UNREGISTERED;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Creator<RegistrationState> CREATOR = new Creator<RegistrationState>() {
        @Override
        public RegistrationState createFromParcel(Parcel source) {
            return values()[source.readInt()];
        }

        @Override
        public RegistrationState[] newArray(int size) {
            return new RegistrationState[size];
        }
    };
}
