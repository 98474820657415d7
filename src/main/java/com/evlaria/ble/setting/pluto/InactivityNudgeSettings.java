/*
 * Holds the inactivity nudge settings: an enabled flag, LED, Vibe and Sound sequences, a start and
 * end time as hour and minute, and a repeat interval in minutes. Values are fixed at construction
 * and read through getters. toString gives the same comma-separated layout as the goal-hit
 * settings, with the interval appended at the end.
 */
package com.evlaria.ble.setting.pluto;

public class InactivityNudgeSettings {
    /**
     * The initializers on enabled, endHour, endMinute and the interval are always overwritten,
     * since the only constructor assigns every field.
     */
    private boolean enabled = false;

    private PlutoSequence.LED ledSequence;
    private PlutoSequence.Vibe vibeSequence;
    private PlutoSequence.Sound soundSequence;

    private short startHour;
    private short startMinute;
    private short endHour = 0;
    private short endMinute = 0;

    /**
     * Stored without any check; zero or a negative value is kept like any other.
     */
    private short repeatIntervalInMinute = 0;

    public InactivityNudgeSettings(boolean enabled, PlutoSequence.LED ledSequence, PlutoSequence.Vibe vibeSequence, PlutoSequence.Sound soundSequence, short startHour, short startMinute, short endHour, short endMinute, short repeatIntervalInMinute) {
        this.enabled = enabled;
        this.ledSequence = ledSequence;
        this.vibeSequence = vibeSequence;
        this.soundSequence = soundSequence;
        this.startHour = startHour;
        this.startMinute = startMinute;
        this.endHour = endHour;
        this.endMinute = endMinute;
        this.repeatIntervalInMinute = repeatIntervalInMinute;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public PlutoSequence.LED getLedSequence() {
        return ledSequence;
    }

    public PlutoSequence.Vibe getVibeSequence() {
        return vibeSequence;
    }

    public PlutoSequence.Sound getSoundSequence() {
        return soundSequence;
    }

    public short getStartHour() {
        return startHour;
    }

    public short getStartMinute() {
        return startMinute;
    }

    public short getEndHour() {
        return endHour;
    }

    public short getEndMinute() {
        return endMinute;
    }

    public short getRepeatIntervalInMinute() {
        return repeatIntervalInMinute;
    }

    @Override
    public String toString() {
        // For example, enabled false, all three sequences 0, and a 9:00 to 17:30 window repeating
        // every 45 minutes gives "false,0,0,0,9,0,17,30,45". A null sequence throws
        // NullPointerException.
        return enabled + "," + ledSequence.getValue() + "," + vibeSequence.getValue() + "," + soundSequence.getValue() + "," + startHour + "," + startMinute + "," + endHour + "," + endMinute + "," + repeatIntervalInMinute;
    }
}
