/*
 * Mutable holder for one gesture row: the gesture, the text and icon alpha, an icon resource id
 * and the action label. Each mode view builds one per gesture and stores it in its gesture map.
 */
package com.evlaria.link.models.detail.view;

import com.evlaria.link.enums.Gesture;

public class BaseGestureView {

    private Gesture mGesture;
    private float mTextAlpha;
    private float mIconAlpha;
    private String actionName;
    private int mIcon;

    /**
     * Arguments run gesture, text alpha, icon alpha, icon id, then label; the mode views pass
     * either 1 or 0.25f for the two alphas.
     */
    public BaseGestureView(Gesture gesture, float textAlpha, float iconAlpha, int icon, String actionName) {
        this.mGesture = gesture;
        this.mTextAlpha = textAlpha;
        this.mIconAlpha = iconAlpha;
        this.mIcon = icon;
        this.actionName = actionName;
    }

    public Gesture getGesture() {
        return mGesture;
    }

    public void setGesture(Gesture mGesture) {
        this.mGesture = mGesture;
    }

    public float getTextAlpha() {
        return mTextAlpha;
    }

    public void setTextAlpha(float mTextAlpha) {
        this.mTextAlpha = mTextAlpha;
    }

    public float getIconAlpha() {
        return mIconAlpha;
    }

    public void setIconAlpha(float mIconAlpha) {
        this.mIconAlpha = mIconAlpha;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String mActionName) {
        this.actionName = mActionName;
    }

    public int getIcon() {
        return mIcon;
    }

    public void setIcon(int mIcon) {
        this.mIcon = mIcon;
    }
}
