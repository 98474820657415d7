/*
 * Wraps a BoltEvent so it can travel through an Android Parcel: writeToParcel flattens it, and the
 * Parcel constructor, reached through CREATOR, rebuilds it. A leading int marks a null event (-1)
 * or a present one (1). The four fields follow in a fixed order (address, task name, action name,
 * success flag), which readBoltEvent and writeBoltEvent must both keep. Enums travel by constant
 * name, so renaming a Task constant stops parcels written before the rename from being read.
 */
package com.evlaria.link.models;

import android.os.Parcelable;

import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;

public class BoltEvent$$Parcelable
        implements Parcelable, ParcelWrapper<com.evlaria.link.models.BoltEvent>
{

    private com.evlaria.link.models.BoltEvent boltEvent;

    public BoltEvent$$Parcelable(android.os.Parcel parcel$$6)
    {
        com.evlaria.link.models.BoltEvent boltEvent$$2;
        // Only -1 means null; any other marker value goes on to read the event fields.
        if (parcel$$6.readInt() == -1) {
            boltEvent$$2 = null;
        } else {
            boltEvent$$2 = readBoltEvent(parcel$$6);
        }
        boltEvent = boltEvent$$2;
    }

    public BoltEvent$$Parcelable(com.evlaria.link.models.BoltEvent boltEvent$$3)
    {
        boltEvent = boltEvent$$3;
    }

    public int describeContents()
    {
        return 0;
    }

    public com.evlaria.link.models.BoltEvent getParcel()
    {
        return boltEvent;
    }

    public void writeToParcel(android.os.Parcel parcel$$7, int flags)
    {
        if (boltEvent == null) {
            parcel$$7.writeInt(-1);
        } else {
            parcel$$7.writeInt(1);
            // Fields are written only after the 1 marker, matching the check in the Parcel
            // constructor.
            writeBoltEvent(boltEvent, parcel$$7, flags);
        }
    }

    private com.evlaria.link.models.BoltEvent readBoltEvent(android.os.Parcel parcel$$8)
    {
        com.evlaria.link.manager.BoltProfile.Task task$$1;
        com.evlaria.link.manager.BoltProfile.Task action$$1;
        boolean success$$1 = true;
        String address$$1 = parcel$$8.readString();
        String taskName$$2 = parcel$$8.readString();
        // A null string stands for a null task, since writeBoltEvent writes null for it; otherwise
        // Enum.valueOf throws IllegalArgumentException if the name matches no Task constant.
        if (taskName$$2 == null) {
            task$$1 = null;
        } else {
            task$$1 = Enum.valueOf(com.evlaria.link.manager.BoltProfile.Task.class, taskName$$2);
        }
        String actionName$$1 = parcel$$8.readString();
        if (actionName$$1 == null) {
            action$$1 = null;
        } else {
            action$$1 = Enum.valueOf(com.evlaria.link.manager.BoltProfile.Task.class, actionName$$1);
        }
        // The flag was written as 1 or 0, so anything other than 1 reads back as false.
        if (parcel$$8.readInt() != 1) {
            success$$1 = false;
        }
        com.evlaria.link.models.BoltEvent boltEvent$$4 = new com.evlaria.link.models.BoltEvent(address$$1, task$$1, action$$1, success$$1);
        return boltEvent$$4;
    }

    private void writeBoltEvent(com.evlaria.link.models.BoltEvent boltEvent$$5, android.os.Parcel parcel$$9, int parcelableFlags)
    {
        // Private fields are read reflectively by name, so these strings must match the field
        // names declared in BoltEvent.
        parcel$$9.writeString(InjectionUtil.getField(String.class, com.evlaria.link.models.BoltEvent.class, boltEvent$$5, "address"));
        com.evlaria.link.manager.BoltProfile.Task task$$2 = InjectionUtil.getField(com.evlaria.link.manager.BoltProfile.Task.class, com.evlaria.link.models.BoltEvent.class, boltEvent$$5, "task");
        parcel$$9.writeString(task$$2 == null ? null : task$$2.name());
        com.evlaria.link.manager.BoltProfile.Task action$$2 = InjectionUtil.getField(com.evlaria.link.manager.BoltProfile.Task.class, com.evlaria.link.models.BoltEvent.class, boltEvent$$5, "action");
        parcel$$9.writeString(action$$2 == null ? null : action$$2.name());
        parcel$$9.writeInt(InjectionUtil.getField(boolean.class, com.evlaria.link.models.BoltEvent.class, boltEvent$$5, "isSuccess").booleanValue() ? 1 : 0);
    }
    

    /**
     * Android looks up this public static field to rebuild wrapper instances and arrays from a
     * Parcel.
     */
    public static final Creator CREATOR = new Creator();    
    
    private final static class Creator implements Parcelable.Creator<com.evlaria.link.models.BoltEvent$$Parcelable>
    {

        public com.evlaria.link.models.BoltEvent$$Parcelable createFromParcel(android.os.Parcel parcel$$5)
        {
            return new com.evlaria.link.models.BoltEvent$$Parcelable(parcel$$5);
        }

        public com.evlaria.link.models.BoltEvent$$Parcelable[] newArray(int size)
        {
            return new com.evlaria.link.models.BoltEvent$$Parcelable[size];
        }
    }

}
