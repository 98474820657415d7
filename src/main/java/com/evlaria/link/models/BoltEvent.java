/*
 * Holds the outcome of one BoltProfile task and action for a device address; there are no setters,
 * so values are fixed at construction.
 */
package com.evlaria.link.models;

import com.evlaria.link.manager.BoltProfile;

import org.parceler.Parcel;
import org.parceler.ParcelConstructor;

@Parcel
public class BoltEvent {
    private String address;
    private BoltProfile.Task task;
    private BoltProfile.Task action;
    private boolean isSuccess;

    /**
     * Parceler rebuilds instances through this constructor, passing values in the order address,
     * task, action, success.
     */
    @ParcelConstructor
    public BoltEvent(String address, BoltProfile.Task task, BoltProfile.Task action, boolean success) {
        this.address = address;
        this.task = task;
        this.action = action;
        this.isSuccess = success;
    }

    public String getAddress() {
        return address;
    }

    public BoltProfile.Task getTask() {
        return task;
    }

    public BoltProfile.Task getAction() {
        return action;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    @Override
    public String toString() {
        // An event with all fields null and success false prints as [BoltEvent: address=null,
        // task=null, action=null, success=false].
        return "[BoltEvent: address=" + address + ", task=" + task + ", action=" + action + ", success=" + isSuccess + "]";
    }
}
