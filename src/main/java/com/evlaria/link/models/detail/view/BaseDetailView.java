/*
 * Holds the display data for one device mode's detail screen: resource ids for background, color,
 * icon and title, a description string, an editable flag and a map from gesture to row. Subclasses
 * fill these fields through the generate and update methods, and callers then read them through
 * the getters. Until a generate method runs, its int field reads 0 and its reference field reads
 * null.
 */
package com.evlaria.link.models.detail.view;

import android.content.Context;

import com.evlaria.link.entities.Mapping;
import com.evlaria.link.enums.Gesture;

import java.util.List;
import java.util.Map;

public abstract class BaseDetailView {

    protected int modeColor;
    protected int backgroundDrawable;
    protected int modeIcon;
    protected int modeTitle;
    protected String description;
    protected Context context;

    protected boolean isEditEnabled;

    /**
     * Null until generateGestureView assigns it. getListGesture returns this same map, so later
     * puts from updateViewWithMapping are visible to any holder, while another generateGestureView
     * call swaps in a new map.
     */
    Map<Gesture, BaseGestureView> listGesture;

    BaseDetailView(Context context) {
        this.context = context;
    }

    public int getBackground() {
        return backgroundDrawable;
    }

    public int getModeColor() {
        return modeColor;
    }

    public int getModeIcon() {
        return modeIcon;
    }

    public int getModeTitle() {
        return modeTitle;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEditEnabled() {
        return isEditEnabled;
    }

    public Map<Gesture, BaseGestureView> getListGesture() {
        return listGesture;
    }

    public abstract void generateBackground();

    public abstract void generateModeColor();

    public abstract void generateModeIcon();

    public abstract void generateModeTitle();

    public abstract void generateDescription();

    public abstract void generateGestureView();

    public abstract void updateEditable();

    public abstract void updateViewWithMapping(List<Mapping> listMapping);

}
