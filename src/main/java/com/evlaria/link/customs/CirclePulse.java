/*
 * Draws filled circles that grow outward from the view's center and fade, and adds a new circle
 * once the newest one has faded far enough. Drawing and animation are the same step: each onDraw
 * pass draws every circle, and drawing a circle grows its radius and lowers its alpha. After
 * drawing, the pass drops circles that are invisible and may add a fresh one at mStartingRadius.
 * init resets the list to a single circle and is called by the constructors, setStartingRadius and
 * restart. While stop is in effect, onDraw draws nothing and the animation state stays frozen.
 */
package com.evlaria.link.customs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.evlaria.link.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CirclePulse extends View {

    /**
     * Shared by every circle and set to the view bounds on each draw, only to find the center
     * point.
     */
    private Rect mRect = new Rect();
    private int mColor;
    private float mStartingRadius;
    private List<MyCircle> mCircles = new ArrayList<CirclePulse.MyCircle>();
    /**
     * Radius growth per draw in pixels; init raises it to 0.8 on screens with density 2 or more.
     */
    private float mOneStep = 0.5f;
    /**
     * When true, onDraw skips both drawing and stepping, so the view shows nothing.
     */
    private boolean isStop = false;

    /**
     * One circle; its draw call also advances its own radius and alpha, so each draw is one
     * animation step.
     */
    private class MyCircle {
        private float mRadius;
        private Paint mPaint;
        private int mAlpha;
        private int mIncAlpha;

        /**
         * Every circle starts at alpha 75, out of 255.
         */
        public MyCircle(float pRadius) {
            mRadius = pRadius;
            mAlpha = 75;
            mIncAlpha = 0;
            mPaint = new Paint();
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setStrokeWidth(1);
            mPaint.setAntiAlias(true);
            mPaint.setAlpha(mAlpha);
            mPaint.setColor(mColor);
        }

        public void draw(Canvas pCanvas) {
            mRect.set(0, 0, getWidth(), getHeight());
            pCanvas.drawCircle(mRect.centerX(), mRect.centerY(), mRadius,
                    mPaint);
            // The radius grows every draw but alpha drops only every third draw, so from 75 the
            // alpha reaches 0 after 225 draws, by which point the radius has grown 112.5 px at a
            // step of 0.5.
            mRadius += mOneStep;
            mIncAlpha++;
            if (mIncAlpha == 3) {
                mAlpha--;
                mIncAlpha = 0;
            }
            mPaint.setAlpha(mAlpha);
        }

        /**
         * A circle is kept while it still has alpha and its radius is below the full view width.
         */
        public boolean isVisible() {
            return (mAlpha > 0 && mRadius < getWidth());
        }

        /**
         * A new circle is due when this one fades below 50 if other circles exist (26 drops, 78
         * draws from 75), or below 40 if it is alone (36 drops, 108 draws).
         */
        public boolean startNewCircle() {
            if (mCircles.size() > 1) {
                return (mAlpha < 50);
            }
            return (mAlpha < 40);
        }
    }

    public CirclePulse(Context context) {
        super(context);
        // Views skip onDraw by default when they report that they will not draw; this turns onDraw
        // back on.
        setWillNotDraw(false);
        init();
    }

    public CirclePulse(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        init();
    }

    public CirclePulse(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        init();
    }

    /**
     * Constructors call this before any setStartingRadius call, so the first circle starts at
     * radius 0.
     */
    private void init() {
        WindowManager wm = (WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        if (metrics.density >= 2.0f) {
            mOneStep = 0.8f;
        }
        // The color must be loaded before the circle below is built, because the MyCircle
        // constructor reads mColor.
        mColor = getContext().getResources().getColor(R.color.white);
        mCircles.clear();
        MyCircle mc = new MyCircle(mStartingRadius);
        mCircles.add(mc);
    }

    public void setStartingRadius(float pStartingRadius) {
        mStartingRadius = pStartingRadius;
        init();
    }

    /**
     * Resets the circles and resumes drawing.
     */
    public void restart() {
        init();
        isStop = false;
    }
    
    /**
     * Resumes from the current circles without resetting them.
     */
    public void play() {
        isStop = false;
    }
    
    public void stop() {
        isStop = true;
    }

    /**
     * Each call gives one animation step through onDraw, so the caller's call rate sets the speed.
     */
    public void updateVisualizer() {
        invalidate(); // causes onDraw
    }

    @Override
    protected void onDraw(Canvas pCanvas) {
        super.onDraw(pCanvas);
        if (!isStop) {
            // Every circle is drawn before pruning, so a circle that becomes invisible on this
            // step is still shown once more.
            for (MyCircle c : mCircles) {
                c.draw(pCanvas);
            }
            // Removal goes through the iterator because removing from the list inside a for-each
            // loop throws ConcurrentModificationException.
            Iterator<MyCircle> iter = mCircles.iterator();
            while (iter.hasNext()) {
                MyCircle c = iter.next();
                if (!c.isVisible()) {
                    iter.remove();
                }
            }
            int size = mCircles.size();
            // If every circle was pruned, none is added, and nothing more is drawn until init runs
            // again.
            if (size > 0) {
                MyCircle c = mCircles.get(mCircles.size() - 1);
                if (c.startNewCircle()) {
                    c = new MyCircle(mStartingRadius);
                    mCircles.add(c);
                }
            }
        }
    }

}
