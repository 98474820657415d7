package com.evlaria.link.models;

import android.os.Parcelable;

import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;

/**
 * Parcelable wrapper for OtaEvent, written as Parceler would generate it (annotation processing is
 * off). It writes serial, then process, and reads them back in the same order.
 */
public class OtaEvent$$Parcelable
        implements Parcelable, ParcelWrapper<com.evlaria.link.models.OtaEvent>
{

    private com.evlaria.link.models.OtaEvent otaEvent;

    public OtaEvent$$Parcelable(android.os.Parcel parcel$$1)
    {
        com.evlaria.link.models.OtaEvent otaEvent$$1;
        // -1 marks a null OtaEvent; any other value means the fields follow.
        if (parcel$$1.readInt() == -1) {
            otaEvent$$1 = null;
        } else {
            otaEvent$$1 = readOtaEvent(parcel$$1);
        }
        otaEvent = otaEvent$$1;
    }

    public OtaEvent$$Parcelable(com.evlaria.link.models.OtaEvent otaEvent$$2)
    {
        otaEvent = otaEvent$$2;
    }

    public int describeContents()
    {
        return 0;
    }

    public com.evlaria.link.models.OtaEvent getParcel()
    {
        return otaEvent;
    }

    public void writeToParcel(android.os.Parcel parcel$$2, int flags)
    {
        if (otaEvent == null) {
            parcel$$2.writeInt(-1);
        } else {
            // Flag 1, then the fields; the reading constructor tests only for -1.
            parcel$$2.writeInt(1);
            writeOtaEvent(otaEvent, parcel$$2, flags);
        }
    }

    private com.evlaria.link.models.OtaEvent readOtaEvent(android.os.Parcel parcel$$3)
    {
        // Reads in the order writeOtaEvent writes, serial then process; changing one order without
        // the other misreads the parcel.
        String serial$$1 = parcel$$3.readString();
        float process$$1 = parcel$$3.readFloat();
        return new com.evlaria.link.models.OtaEvent(serial$$1, process$$1);
    }

    private void writeOtaEvent(com.evlaria.link.models.OtaEvent otaEvent$$3, android.os.Parcel parcel$$4, int parcelableFlags)
    {
        // Reads the private fields by name through InjectionUtil, so renaming serial or process in
        // OtaEvent breaks this at run time, not at compile time.
        parcel$$4.writeString(InjectionUtil.getField(String.class, com.evlaria.link.models.OtaEvent.class, otaEvent$$3, "serial"));
        parcel$$4.writeFloat(InjectionUtil.getField(float.class, com.evlaria.link.models.OtaEvent.class, otaEvent$$3, "process"));
    }

    /**
     * Android finds the unparceling factory through this public static field named CREATOR.
     */
    public static final Creator CREATOR = new Creator();

    private final static class Creator implements Parcelable.Creator<com.evlaria.link.models.OtaEvent$$Parcelable>
    {

        public com.evlaria.link.models.OtaEvent$$Parcelable createFromParcel(android.os.Parcel parcel$$5)
        {
            return new com.evlaria.link.models.OtaEvent$$Parcelable(parcel$$5);
        }

        public com.evlaria.link.models.OtaEvent$$Parcelable[] newArray(int size)
        {
            return new com.evlaria.link.models.OtaEvent$$Parcelable[size];
        }
    }

}
