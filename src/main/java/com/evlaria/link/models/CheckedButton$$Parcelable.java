/*
 * Converts a CheckedButton to and from an Android Parcel, and holds the object being carried.
 * Writing goes through writeToParcel, which puts a presence marker and then calls
 * writeCheckedButton. Reading goes through Creator, then the Parcel constructor, which checks the
 * marker, then readCheckedButton. The two private methods must handle the same ten fields in the
 * same order, because a Parcel is read back by position and any mismatch shifts every later value.
 * Private fields are reached by name through Parceler's InjectionUtil, so renaming a field in
 * CheckedButton without updating the strings here breaks both directions.
 */
package com.evlaria.link.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.evlaria.ble.shine.ShineDevice;
import com.evlaria.link.enums.ButtonLinkOwnership;
import com.evlaria.link.enums.ButtonType;
import com.evlaria.link.enums.DeviceOwnership;

import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;

public class CheckedButton$$Parcelable implements Parcelable, ParcelWrapper<CheckedButton>
{

    /**
     * The wrapped button; null is a valid state and round-trips as the -1 marker.
     */
    private CheckedButton checkedButton$$2;

    public CheckedButton$$Parcelable(final Parcel parcel$$1)
    {
        CheckedButton checkedButton$$0;
        // A leading -1 means a null button was written; any other value means field data follows,
        // and writeToParcel uses 1 for that.
        if (parcel$$1.readInt() == -1)
        {
            checkedButton$$0 = null;
        } else
        {
            checkedButton$$0 = readCheckedButton(parcel$$1);
        }
        checkedButton$$2 = checkedButton$$0;
    }

    public CheckedButton$$Parcelable(final CheckedButton checkedButton$$3)
    {
        checkedButton$$2 = checkedButton$$3;
    }

    /**
     * Fields go in this order: mode, device ownership, cantLinkReason, serial, appId, linkable,
     * shineDevice, activity tracker flag, link ownership, lastRssi. readCheckedButton consumes
     * them in exactly this sequence.
     */
    final private void writeCheckedButton(CheckedButton checkedButton$$4, Parcel parcel$$3, int parcelableFlags)
    {
        ButtonType buttonType$$1 = InjectionUtil.getField(ButtonType.class, CheckedButton.class, checkedButton$$4, "mode");
        // Enums travel as their name() text, and a null enum is written as a null string so the
        // reader can tell the two apart.
        parcel$$3.writeString(buttonType$$1 != null ? buttonType$$1.name() : null);
        DeviceOwnership deviceOwnership$$1 = InjectionUtil.getField(DeviceOwnership.class, CheckedButton.class, checkedButton$$4, "mDeviceOwnership");
        parcel$$3.writeString(deviceOwnership$$1 != null ? deviceOwnership$$1.name() : null);
        parcel$$3.writeString((java.lang.String) InjectionUtil.getField(java.lang.String.class,CheckedButton.class, checkedButton$$4, "cantLinkReason"));
        parcel$$3.writeString((java.lang.String) InjectionUtil.getField(java.lang.String.class,CheckedButton.class, checkedButton$$4, "serial"));
        parcel$$3.writeInt((Integer) InjectionUtil.getField(int.class,CheckedButton.class,checkedButton$$4, "appId"));
        // Booleans are stored as the ints 1 or 0, and the reader treats only 1 as true.
        parcel$$3.writeInt((java.lang.Boolean) InjectionUtil.getField(boolean.class,CheckedButton.class, checkedButton$$4, "linkable") ? 1 : 0);
        // Public fields are accessed directly rather than through reflection; the device uses its
        // own Parcelable support with the caller's flags.
        parcel$$3.writeParcelable(checkedButton$$4.shineDevice, parcelableFlags);
        parcel$$3.writeInt((java.lang.Boolean) InjectionUtil.getField(boolean.class,CheckedButton.class, checkedButton$$4, "mIsActivityTracker") ? 1 : 0);
        parcel$$3.writeString(checkedButton$$4.mButtonLinkOwnership != null ? checkedButton$$4.mButtonLinkOwnership.name() : null);
        parcel$$3.writeInt((Integer) InjectionUtil.getField(int.class,CheckedButton.class,checkedButton$$4, "lastRssi"));
    }

    final private CheckedButton readCheckedButton(Parcel parcel$$4)
    {
        ButtonLinkOwnership mappedType$$9 = null;
        // Needs CheckedButton's no-argument constructor, after which the fields are filled one by
        // one.
        CheckedButton checkedButton$$5 = new CheckedButton();
        String string$$13 = parcel$$4.readString();
        // valueOf rebuilds the enum from its stored name and throws if ButtonType no longer has
        // that name, for example after a constant is renamed.
        InjectionUtil.setField(CheckedButton.class, checkedButton$$5, "mode", string$$13 == null ? null : ButtonType.valueOf(string$$13));
        String string$$14 = parcel$$4.readString();
        InjectionUtil.setField(CheckedButton.class, checkedButton$$5, "mDeviceOwnership", string$$14 == null ? null : DeviceOwnership.valueOf(string$$14));
        InjectionUtil.setField(CheckedButton.class, checkedButton$$5, "cantLinkReason", parcel$$4.readString());
        InjectionUtil.setField(CheckedButton.class, checkedButton$$5, "serial", parcel$$4.readString());
        InjectionUtil.setField(CheckedButton.class, checkedButton$$5, "appId", parcel$$4.readInt());
        boolean value$$0 = parcel$$4.readInt() == 1;
        InjectionUtil.setField(CheckedButton.class, checkedButton$$5, "linkable", value$$0);
        // This class's class loader is passed so the nested ShineDevice can be instantiated while
        // the Parcel is read.
        checkedButton$$5.shineDevice = (ShineDevice) parcel$$4.readParcelable(CheckedButton$$Parcelable.class.getClassLoader());
        boolean value$$1 = parcel$$4.readInt() == 1;
        InjectionUtil.setField(CheckedButton.class, checkedButton$$5, "mIsActivityTracker", value$$1);
        String string$$15 = parcel$$4.readString();
        // mappedType$$9 is always null here, so a null stored name gives a null ownership.
        checkedButton$$5.mButtonLinkOwnership = string$$15 != null ? ButtonLinkOwnership.valueOf(string$$15) : mappedType$$9;
        InjectionUtil.setField(CheckedButton.class, checkedButton$$5, "lastRssi", parcel$$4.readInt());
        return checkedButton$$5;
    }

    public int describeContents()
    {
        return 0;
    }

    /**
     * The marker written first is what the Parcel constructor checks before it decides whether to
     * read any fields.
     */
    public void writeToParcel(Parcel parcel$$0, int flags)
    {
        if (checkedButton$$2 == null)
        {
            parcel$$0.writeInt(-1);
        } else
        {
            parcel$$0.writeInt(1);
            writeCheckedButton(checkedButton$$2, parcel$$0, flags);
        }
    }

    public CheckedButton getParcel()
    {
        return checkedButton$$2;
    }

    /**
     * Android looks up the public static CREATOR field to rebuild instances; newArray only
     * allocates an empty array of the requested size.
     */
    final private static class Creator
            implements android.os.Parcelable.Creator<CheckedButton$$Parcelable>
    {


        public CheckedButton$$Parcelable createFromParcel(Parcel parcel$$5)
        {
            return new CheckedButton$$Parcelable(parcel$$5);
        }

        public CheckedButton$$Parcelable[] newArray(int size)
        {
            return new CheckedButton$$Parcelable[size];
        }
    }

    public static final CheckedButton$$Parcelable.Creator CREATOR = new CheckedButton$$Parcelable.Creator();

}
