package com.evlaria.ble.shine.result;

/**
 * One stretch of activity; both ends are inclusive seconds (a minute runs start to start + 59).
 */
public class Activity {
    public long mStartTimestamp;
    /**
     * Inclusive end, so a minute starting at 600 ends at 659, not 660.
     */
    public long mEndTimestamp;
    public int mSteps;
    public int mPoints;
    public int mBipedalCount;

    /**
     * Stores values as given; nothing checks that end is at least start.
     */
    public Activity(long startTimestamp, long endTimestamp, int steps, int points, int bipedalCount) {
        this.mStartTimestamp = startTimestamp;
        this.mEndTimestamp = endTimestamp;
        this.mSteps = steps;
        this.mPoints = points;
        this.mBipedalCount = bipedalCount;
    }
}
