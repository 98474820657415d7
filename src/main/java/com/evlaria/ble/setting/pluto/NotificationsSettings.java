/*
 * Holds notification settings for two kinds of event, calls and texts. Each has its own LED, Vibe
 * and Sound sequence, and both share one start and end time. Unlike the other settings here, it
 * has a no-argument constructor and a setter for every field, so it can be filled in piece by
 * piece. toString reads the value of all six sequences, so it throws NullPointerException until
 * each one is set.
 */
package com.evlaria.ble.setting.pluto;

public class NotificationsSettings {

    private PlutoSequence.LED callLedSequence;
    private PlutoSequence.Vibe callVibeSequence;
    private PlutoSequence.Sound callSoundSequence;

    private PlutoSequence.LED textLedSequence;
    private PlutoSequence.Vibe textVibeSequence;
    private PlutoSequence.Sound textSoundSequence;

    /**
     * One window of start and end hour and minute covers both calls and texts; nothing checks the
     * ranges.
     */
    private short startHour;
    private short startMinute;
    private short endHour;
    private short endMinute;


    /**
     * Leaves all six sequences null and the four time fields at zero, so every sequence setter
     * must run before toString is called.
     */
    public NotificationsSettings() {}

    /**
     * Argument order is call LED, Vibe, Sound, then text LED, Vibe, Sound, then start hour, start
     * minute, end hour and end minute. Swapping the call and text groups compiles without error
     * because their types match.
     */
    public NotificationsSettings(PlutoSequence.LED callLEDSequence, PlutoSequence.Vibe callVibeSequence, PlutoSequence.Sound callSoundSequence, PlutoSequence.LED textLEDSequence, PlutoSequence.Vibe textVibeSequence, PlutoSequence.Sound textSoundSequence, short startHour, short startMinute, short endHour, short endMinute) {
        this.callLedSequence = callLEDSequence;
        this.callVibeSequence = callVibeSequence;
        this.callSoundSequence = callSoundSequence;
        this.textLedSequence = textLEDSequence;
        this.textVibeSequence = textVibeSequence;
        this.textSoundSequence = textSoundSequence;
        this.startHour = startHour;
        this.startMinute = startMinute;
        this.endHour = endHour;
        this.endMinute = endMinute;
    }

    public PlutoSequence.LED getCallLedSequence() {
        return callLedSequence;
    }

    public PlutoSequence.Vibe getCallVibeSequence() {
        return callVibeSequence;
    }

    public PlutoSequence.Sound getCallSoundSequence() {
        return callSoundSequence;
    }

    public PlutoSequence.LED getTextLedSequence() {
        return textLedSequence;
    }

    public PlutoSequence.Vibe getTextVibeSequence() {
        return textVibeSequence;
    }

    public PlutoSequence.Sound getTextSoundSequence() {
        return textSoundSequence;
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

    /**
     * Each setter stores the reference as given and returns nothing, so calls cannot be chained;
     * passing null here makes toString throw.
     */
    public void setCallLedSequence(PlutoSequence.LED callLedSequence) {
        this.callLedSequence = callLedSequence;
    }

    public void setCallVibeSequence(PlutoSequence.Vibe callVibeSequence) {
        this.callVibeSequence = callVibeSequence;
    }

    public void setCallSoundSequence(PlutoSequence.Sound callSoundSequence) {
        this.callSoundSequence = callSoundSequence;
    }

    public void setTextLedSequence(PlutoSequence.LED textLedSequence) {
        this.textLedSequence = textLedSequence;
    }

    public void setTextVibeSequence(PlutoSequence.Vibe textVibeSequence) {
        this.textVibeSequence = textVibeSequence;
    }

    public void setTextSoundSequence(PlutoSequence.Sound textSoundSequence) {
        this.textSoundSequence = textSoundSequence;
    }

    /**
     * The time setters accept any short; an hour of 25 or a minute of 60 is kept as is.
     */
    public void setStartHour(short startHour) {
        this.startHour = startHour;
    }

    public void setStartMinute(short startMinute) {
        this.startMinute = startMinute;
    }

    public void setEndHour(short endHour) {
        this.endHour = endHour;
    }

    public void setEndMinute(short endMinute) {
        this.endMinute = endMinute;
    }

    @Override
    public String toString() {
        // Emits the call values, then the text values, then the window. For example, call
        // sequences 1, 2, 3 and text sequences 4, 5, 6 from 7:00 to 22:00 give
        // "1,2,3,4,5,6,7,0,22,0".
        return callLedSequence.getValue() + "," + callVibeSequence.getValue() + "," + callSoundSequence.getValue() + "," + textLedSequence.getValue() + "," + textVibeSequence.getValue() + "," + textSoundSequence.getValue() + "," + startHour + "," + startMinute + "," + endHour + "," + endMinute;
    }
}
