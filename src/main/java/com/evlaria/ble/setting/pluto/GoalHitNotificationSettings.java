/*
 * Holds the goal-hit notification settings: an enabled flag, LED, Vibe and Sound sequences, and a
 * start and end time given as hour and minute. All values are set once in the constructor and read
 * through getters. toString flattens them into one comma-separated line.
 */
package com.evlaria.ble.setting.pluto;

public class GoalHitNotificationSettings {

    private boolean enabled;
    private PlutoSequence.LED ledSequence;
    private PlutoSequence.Vibe vibeSequence;
    private PlutoSequence.Sound soundSequence;

    /**
     * Hours and minutes are kept as separate shorts with no range check, so a window such as 22:00
     * to 06:00 is just four plain numbers.
     */
    private short startHour;
    private short startMinute;
    private short endHour;
    private short endMinute;

    public GoalHitNotificationSettings(boolean enabled, PlutoSequence.LED ledSequence, PlutoSequence.Vibe vibeSequence, PlutoSequence.Sound soundSequence, short startHour, short startMinute, short endHour, short endMinute) {
        this.enabled = enabled;
        this.ledSequence = ledSequence;
        this.vibeSequence = vibeSequence;
        this.soundSequence = soundSequence;
        this.startHour = startHour;
        this.startMinute = startMinute;
        this.endHour = endHour;
        this.endMinute = endMinute;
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

    @Override
    public String toString() {
        // Writes each sequence as its numeric value. For example, enabled true with LED 1, Vibe 2
        // and Sound 3 from 8:30 to 20:00 gives "true,1,2,3,8,30,20,0". Minutes are not
        // zero-padded, and a null sequence throws NullPointerException.
        return enabled + "," + ledSequence.getValue() + "," + vibeSequence.getValue() + "," + soundSequence.getValue() + "," + startHour + "," + startMinute + "," + endHour + "," + endMinute;
    }
}
