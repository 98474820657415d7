/*
 * Draws white ring outlines around the view's center and animates them with a Runnable that
 * re-posts itself on a Handler. start resets all six rings and posts the runnable. Each run then
 * advances the state, posts itself again with zero delay and invalidates, so it runs whenever the
 * message loop is free until destroy clears isBegin and removes the callback. In the first state
 * ring 1 grows quickly from 108 to 243 scaled units, then resets and switches to the second state.
 * In the second state rings 1 to 5 start one after another, each once the previous ring passes 168
 * scaled units. Ring 0 is never stepped, so it stays drawn at its starting radius with full alpha.
 */
package com.evlaria.link.customs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class FindingView extends View {

    private final int STATE_I = 0;
    private final int STATE_II = 1;

    private int mState;
    private Paint[] mFixedCirclePaint;
    /**
     * Density times 2/3, for example 2.0 at density 3, which makes the base radius of 108 equal to
     * 216 px.
     */
    private float mScaleSizeOfDevices;

    private final int MAX_ALPHA = 255;
    private final int MAX_LINES = 6;
    /**
     * Per ring: whether it has started, its current radius, and its alpha as a float so that the
     * 0.5 steps add up.
     */
    private volatile boolean [] isStart;
    private volatile float[] mRadiusCirclePaint;
    private volatile float[] mAlpha;

    private Handler mHandlerViewer;
    private Runnable mRunnableViewer;
    private boolean isBegin;

    public FindingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mState = STATE_I;

        mScaleSizeOfDevices = ((float) context.getResources().getDisplayMetrics().density) * 2 / 3;

        isStart = new boolean[MAX_LINES];
        mAlpha = new float[MAX_LINES];
        mRadiusCirclePaint = new float[MAX_LINES];
        mFixedCirclePaint = new Paint[MAX_LINES];
        for (int i = 0; i < MAX_LINES; i++) {
            mFixedCirclePaint[i] = new Paint();
            mFixedCirclePaint[i].setStyle(Paint.Style.STROKE);
            mFixedCirclePaint[i].setAntiAlias(true);
            mFixedCirclePaint[i].setStrokeCap((Paint.Cap.SQUARE));
            mFixedCirclePaint[i].setColor(Color.WHITE);
            mFixedCirclePaint[i].setStrokeWidth(2);
            mRadiusCirclePaint[i] = 108 * mScaleSizeOfDevices;
            mAlpha[i] = MAX_ALPHA;
            isStart[i] = false;
        }
        isBegin = false;

        // Bound to the looper of the thread that builds the view, so the runnable and invalidate
        // run on that thread.
        mHandlerViewer = new Handler();
        mRunnableViewer = new Runnable() {

            @Override
            public void run() {
                // Once destroy clears this flag, a run that is already queued does nothing and
                // does not post itself again.
                if (isBegin) {
                    switch (mState) {
                        case STATE_I:
                            // Grows 2 scaled units per run, so it takes about 68 runs to go from
                            // 108 to 243.
                            if (mRadiusCirclePaint[1] < 243 * mScaleSizeOfDevices) {
                                mRadiusCirclePaint[1] += 2 * mScaleSizeOfDevices;
                            } else {
                                mRadiusCirclePaint[1] = 108 * mScaleSizeOfDevices;
                                mState = STATE_II;
                                isStart[1] = true;
                            }
                            break;
                        case STATE_II:
                            // Each ring in the chain starts the next once it passes 168; a started
                            // ring never clears its flag, so all five keep cycling.
                            if (isStart[1]) {
                                runCircle(1);
                                if (mRadiusCirclePaint[1] > 168 * mScaleSizeOfDevices) {
                                    isStart[2] = true;
                                }
                            }
                            if (isStart[2]) {
                                runCircle(2);
                                if (mRadiusCirclePaint[2] > 168 * mScaleSizeOfDevices) {
                                    isStart[3] = true;
                                }
                            }
                            if (isStart[3]) {
                                runCircle(3);
                                if (mRadiusCirclePaint[3] > 168 * mScaleSizeOfDevices) {
                                    isStart[4] = true;
                                }
                            }
                            if (isStart[4]) {
                                runCircle(4);
                                if (mRadiusCirclePaint[4] > 168 * mScaleSizeOfDevices) {
                                    isStart[5] = true;
                                }
                            }
                            if (isStart[5]) {
                                runCircle(5);
                            }
                            break;
                        default:
                            break;
                    }
                    mHandlerViewer.postDelayed(mRunnableViewer, 0);
                    invalidate();
                }
            }
        };
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Draws all six rings on every pass, including rings not yet started, which sit at radius 108
     * with full alpha.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < MAX_LINES; i++) {
            mFixedCirclePaint[i].setAlpha((int) mAlpha[i]);
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, mRadiusCirclePaint[i] - 2, mFixedCirclePaint[i]);
        }
    }

    /**
     * Growth slows in five bands of 100 steps each (60 units at 0.6, 40 at 0.4, 20 at 0.2, 10 at
     * 0.1, 5 at 0.05), about 500 steps from 108 to 243. Alpha drops 0.5 per step, so it falls from
     * 255 to about 5 before the ring resets. The band limits and growth are both scaled, so the
     * step count is the same on every density.
     */
    public void runCircle(int numberOfRadius) {
        mAlpha[numberOfRadius] -= 0.5f;
        if (mRadiusCirclePaint[numberOfRadius] < 168 * mScaleSizeOfDevices) {
            mRadiusCirclePaint[numberOfRadius] += 0.6 * mScaleSizeOfDevices;
        } else if (mRadiusCirclePaint[numberOfRadius] < 208 * mScaleSizeOfDevices) {
            mRadiusCirclePaint[numberOfRadius] += 0.4 * mScaleSizeOfDevices;
        } else if (mRadiusCirclePaint[numberOfRadius] < 228 * mScaleSizeOfDevices) {
            mRadiusCirclePaint[numberOfRadius] += 0.2 * mScaleSizeOfDevices;
        } else if (mRadiusCirclePaint[numberOfRadius] < 238 * mScaleSizeOfDevices) {
            mRadiusCirclePaint[numberOfRadius] += 0.1 * mScaleSizeOfDevices;
        } else if (mRadiusCirclePaint[numberOfRadius] < 243 * mScaleSizeOfDevices) {
            mRadiusCirclePaint[numberOfRadius] += 0.05 * mScaleSizeOfDevices;
        } else {
            mRadiusCirclePaint[numberOfRadius] = 108 * mScaleSizeOfDevices;
            mAlpha[numberOfRadius] = MAX_ALPHA;
        }
    }

    /**
     * Stops the loop: clears the flag and removes any pending run.
     */
    public void destroy() {
        isBegin = false;
        if (mRunnableViewer != null) {
            mHandlerViewer.removeCallbacks(mRunnableViewer);
        }

    }

    /**
     * Resets every ring to radius 108 with full alpha and not started, returns to the first state,
     * and posts the first run.
     */
    public void start() {
        isBegin = true;
        mState = STATE_I;
        for (int i = 0; i < MAX_LINES; i++) {
            mRadiusCirclePaint[i] = 108 * mScaleSizeOfDevices;
            mAlpha[i] = MAX_ALPHA;
            isStart[i] = false;
        }
        mHandlerViewer.postDelayed(mRunnableViewer, 0);
    }

}
