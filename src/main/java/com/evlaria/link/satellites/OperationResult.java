package com.evlaria.link.satellites;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of a request of a third-party app. Parcelable by ordinal, so it can be passed to IEvlariaDeviceCallback; third-party apps
 * need the same order.
 */
public enum OperationResult implements Parcelable {
    STATE_SUCCESSFUL,
    STATE_FAILED,
    STATE_NOT_REGISTERED,
    STATE_NOT_LOGGED_IN,
    STATE_INTERNET_NOT_AVAILABLE;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Creator<OperationResult> CREATOR = new Creator<OperationResult>() {
        @Override
        public OperationResult createFromParcel(Parcel source) {
            return values()[source.readInt()];
        }

        @Override
        public OperationResult[] newArray(int size) {
            return new OperationResult[size];
        }
    };
}
