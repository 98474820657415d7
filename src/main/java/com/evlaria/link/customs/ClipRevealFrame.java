package com.evlaria.link.customs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame that can clip its drawing to a circle, so a circular reveal can be animated through
 * setClipRadius where ViewAnimationUtils is not there.
 */
public class ClipRevealFrame extends FrameLayout {

    private final Path mRevealPath = new Path();
    private boolean mClipOutLines;
    private float mCenterX;
    private float mCenterY;
    private float mRadius;

    public ClipRevealFrame(Context context) {
        super(context);
    }

    public ClipRevealFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClipRevealFrame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setClipOutLines(boolean clip) {
        mClipOutLines = clip;
        invalidate();
    }

    /**
     * Nothing is redrawn here; the new centre shows on the next draw, which setClipRadius or
     * setClipOutLines triggers.
     */
    public void setClipCenter(int x, int y) {
        mCenterX = x;
        mCenterY = y;
    }

    public void setClipRadius(float radius) {
        mRadius = radius;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // With clipping off, the centre and radius are ignored and the whole frame draws.
        if (!mClipOutLines) {
            super.draw(canvas);
            return;
        }
        // restoreToCount with this count removes the clip, so it does not spill onto views drawn
        // after this frame on the same canvas.
        final int state = canvas.save();
        // addCircle appends to the path, so without the reset every earlier circle would stay in
        // the clip.
        mRevealPath.reset();
        mRevealPath.addCircle(mCenterX, mCenterY, mRadius, Path.Direction.CW);
        canvas.clipPath(mRevealPath);
        super.draw(canvas);
        canvas.restoreToCount(state);
    }
}
