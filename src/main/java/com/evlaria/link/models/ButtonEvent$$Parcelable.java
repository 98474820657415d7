/*
 * Lets a ButtonEvent be written to and read back from an Android Parcel. writeToParcel puts an int
 * marker, -1 for a null event or 1 otherwise, and then writeButtonEvent adds the serial, SyncTask
 * name, Command name and success flag. The Parcel constructor, called from CREATOR, reads the same
 * sequence back through readButtonEvent. Reader and writer must agree on that order, and because
 * enums are stored by constant name, a renamed SyncTask or Command constant cannot be read from a
 * parcel written before the rename.
 */
package com.evlaria.link.models;

import android.os.Parcelable;

import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;

public class ButtonEvent$$Parcelable
        implements Parcelable, ParcelWrapper<com.evlaria.link.models.ButtonEvent>
{

    private com.evlaria.link.models.ButtonEvent buttonEvent;

    public ButtonEvent$$Parcelable(android.os.Parcel parcel$$6)
    {
        com.evlaria.link.models.ButtonEvent buttonEvent$$2;
        // A marker of -1 yields a null wrapped event; any other value leads to reading the fields.
        if (parcel$$6.readInt() == -1) {
            buttonEvent$$2 = null;
        } else {
            buttonEvent$$2 = readButtonEvent(parcel$$6);
        }
        buttonEvent = buttonEvent$$2;
    }

    public ButtonEvent$$Parcelable(com.evlaria.link.models.ButtonEvent buttonEvent$$3)
    {
        buttonEvent = buttonEvent$$3;
    }

    public int describeContents()
    {
        return 0;
    }

    public com.evlaria.link.models.ButtonEvent getParcel()
    {
        return buttonEvent;
    }

    public void writeToParcel(android.os.Parcel parcel$$7, int flags)
    {
        if (buttonEvent == null) {
            parcel$$7.writeInt(-1);
        } else {
            parcel$$7.writeInt(1);
            // Field writes follow only the 1 marker, as the constructor expects.
            writeButtonEvent(buttonEvent, parcel$$7, flags);
        }
    }

    private com.evlaria.link.models.ButtonEvent readButtonEvent(android.os.Parcel parcel$$8)
    {
        com.evlaria.link.enums.SyncTask task$$1;
        com.evlaria.link.enums.Command command$$1;
        boolean isSuccess$$1 = true;
        String serial$$1 = parcel$$8.readString();
        String taskName$$2 = parcel$$8.readString();
        // Null names map back to null enums; a name that matches no SyncTask constant makes
        // Enum.valueOf throw IllegalArgumentException.
        if (taskName$$2 == null) {
            task$$1 = null;
        } else {
            task$$1 = Enum.valueOf(com.evlaria.link.enums.SyncTask.class, taskName$$2);
        }
        String commandName$$1 = parcel$$8.readString();
        if (commandName$$1 == null) {
            command$$1 = null;
        } else {
            command$$1 = Enum.valueOf(com.evlaria.link.enums.Command.class, commandName$$1);
        }
        // Success was stored as 1 or 0, so any value other than 1 becomes false.
        if (parcel$$8.readInt() != 1) {
            isSuccess$$1 = false;
        }
        // Arguments go in the constructor's own order, with command before isSuccess.
        com.evlaria.link.models.ButtonEvent buttonEvent$$4 = new com.evlaria.link.models.ButtonEvent(serial$$1, task$$1, command$$1, isSuccess$$1);
        return buttonEvent$$4;
    }

    private void writeButtonEvent(com.evlaria.link.models.ButtonEvent buttonEvent$$5, android.os.Parcel parcel$$9, int parcelableFlags)
    {
        // Fields are fetched reflectively by name, so each string here must match a private field
        // of ButtonEvent.
        parcel$$9.writeString(InjectionUtil.getField(String.class, com.evlaria.link.models.ButtonEvent.class, buttonEvent$$5, "serial"));
        com.evlaria.link.enums.SyncTask task$$2 = InjectionUtil.getField(com.evlaria.link.enums.SyncTask.class, com.evlaria.link.models.ButtonEvent.class, buttonEvent$$5, "task");
        parcel$$9.writeString(task$$2 == null ? null : task$$2.name());
        com.evlaria.link.enums.Command command$$2 = InjectionUtil.getField(com.evlaria.link.enums.Command.class, com.evlaria.link.models.ButtonEvent.class, buttonEvent$$5, "command");
        parcel$$9.writeString(command$$2 == null ? null : command$$2.name());
        parcel$$9.writeInt(InjectionUtil.getField(boolean.class, com.evlaria.link.models.ButtonEvent.class, buttonEvent$$5, "isSuccess").booleanValue() ? 1 : 0);
    }
    

    /**
     * Android requires this public static CREATOR to rebuild wrapper instances and arrays from a
     * Parcel.
     */
    public static final Creator CREATOR = new Creator();    
    
    private final static class Creator implements Parcelable.Creator<com.evlaria.link.models.ButtonEvent$$Parcelable>
    {

        public com.evlaria.link.models.ButtonEvent$$Parcelable createFromParcel(android.os.Parcel parcel$$5)
        {
            return new com.evlaria.link.models.ButtonEvent$$Parcelable(parcel$$5);
        }

        public com.evlaria.link.models.ButtonEvent$$Parcelable[] newArray(int size)
        {
            return new com.evlaria.link.models.ButtonEvent$$Parcelable[size];
        }
    }

}
