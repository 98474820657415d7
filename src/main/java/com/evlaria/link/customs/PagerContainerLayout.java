package com.evlaria.link.customs;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds a ViewPager narrower than itself so that the neighbouring pages show at its sides; touches
 * outside the pager are handed to it, and it is redrawn while it scrolls.
 */
public class PagerContainerLayout extends FrameLayout implements ViewPager.OnPageChangeListener {

    private ViewPager mPager;

    public PagerContainerLayout(Context context) {
        super(context);
        // The pager's side pages lie outside its bounds; without this they would be cut off at its
        // edges.
        setClipChildren(false);
    }

    public PagerContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the first ViewPager child is used. With none, mPager stays null and touches fall
        // back to the frame.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ViewPager) {
                mPager = (ViewPager) child;
                mPager.addOnPageChangeListener(this);
                break;
            }
        }
    }

    public ViewPager getViewPager() {
        return mPager;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mPager == null) {
            return super.onTouchEvent(ev);
        }
        // Move the touch into the pager's own coordinates.
        ev.offsetLocation(-mPager.getLeft(), -mPager.getTop());
        return mPager.dispatchTouchEvent(ev);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The side pages draw outside the pager, so the whole container is redrawn on each scroll
        // step.
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
