/*
 * Records whether a SyncTask, and optionally a Command, succeeded for the button with a given
 * serial.
 */
package com.evlaria.link.models;

import com.evlaria.link.enums.Command;
import com.evlaria.link.enums.SyncTask;

import org.parceler.Parcel;
import org.parceler.ParcelConstructor;

@Parcel
public class ButtonEvent {
    private String serial;
    private SyncTask task;
    private boolean isSuccess;
    private Command command;

    /**
     * Leaves command null; unlike the Parcel constructor, this one takes isSuccess third, and no
     * setter fills command later.
     */
    public ButtonEvent(String serial, SyncTask task, boolean isSuccess) {
        this.serial = serial;
        this.task = task;
        this.isSuccess = isSuccess;
    }

    /**
     * Parceler rebuilds the event here, so parameters follow the serial, task, command, success
     * order the wrapper reads.
     */
    @ParcelConstructor
    public ButtonEvent(String serial, SyncTask task, Command command, boolean isSuccess) {
        this.serial = serial;
        this.task = task;
        this.isSuccess = isSuccess;
        this.command = command;
    }

    @Override
    public String toString() {
        // For serial "A1", null task and command, and success true, this gives "A1 at task null,
        // command=null is success : true".
        return serial + " at task " + task + ", command=" + command + " is success : " + isSuccess;
    }

    public String getSerial() {
        return serial;
    }

    public SyncTask getTask() {
        return task;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setTask(SyncTask task) {
        this.task = task;
    }

    public void setIsSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public Command getCommand() {
        return command;
    }
}
