/*
 * Fills BaseDetailView's fields for the selfie mode with the same background, color, icon, title
 * and description as DetailSelfieV2View, and with editing enabled. Its gesture rows differ: single
 * press takes the picture and long press takes a burst. Double and triple press show only their
 * generic labels. updateViewWithMapping does nothing, so these four rows are final.
 */
package com.evlaria.link.models.detail.view;

import android.content.Context;

import com.evlaria.link.R;
import com.evlaria.link.entities.Mapping;
import com.evlaria.link.enums.Gesture;

import java.util.HashMap;
import java.util.List;

public class DetailSelfieView extends BaseDetailView {
    
    DetailSelfieView(Context context) {
        super(context);
    }
    
    @Override
    public void generateBackground() {
        backgroundDrawable = R.drawable.mode_selfie_gradiant;
    }
    
    @Override
    public void generateModeColor() {
        modeColor = R.color.white_action_text;
    }
    
    @Override
    public void generateModeIcon() {
        modeIcon = R.drawable.ic_device_detail_selfie_button;
    }
    
    @Override
    public void generateDescription() {
        // The description is looked up as a String at this point, while the title below stays a
        // resource id.
        description = context.getResources().getString(R.string.description_selfie);
    }
    
    @Override
    public void generateModeTitle() {
        modeTitle = R.string.activity_choose_mode_selfie_button_text_view;
    }
    
    @Override
    public void updateEditable() {
        isEditEnabled = true;
    }
    
    @Override
    public void generateGestureView() {
        
        BaseGestureView singleView = new BaseGestureView(Gesture.SINGLE_PRESS, 1f, 1f,
                R.drawable.ic_single_press,
                context.getResources().getString(R.string.list_action_take_picture_press_text_view));
        
        // Double and triple press both use 0.25f for the two float arguments; the rows that carry
        // an action use 1f.
        BaseGestureView doubleView = new BaseGestureView(Gesture.DOUBLE_PRESS, 0.25f, 0.25f,
                R.drawable.ic_double_press,
                context.getResources().getString(R.string.list_action_double_press_text_view));
        
        BaseGestureView tripleView = new BaseGestureView(Gesture.TRIPLE_PRESS, 0.25f, 0.25f,
                R.drawable.ic_triple_press,
                context.getResources().getString(R.string.list_action_triple_press_text_view));
        
        
        BaseGestureView longView = new BaseGestureView(Gesture.LONG_PRESS, 1f, 1f,
                R.drawable.ic_long_press,
                context.getResources().getString(R.string.list_action_burst_picture_press_text_view));
        
        // Keys are Gesture values, so each of the four gestures ends with exactly one row.
        listGesture = new HashMap<>();
        
        listGesture.put(Gesture.SINGLE_PRESS, singleView);
        listGesture.put(Gesture.DOUBLE_PRESS, doubleView);
        listGesture.put(Gesture.TRIPLE_PRESS, tripleView);
        listGesture.put(Gesture.LONG_PRESS, longView);
    }
    
    @Override
    public void updateViewWithMapping(List<Mapping> listMapping) {
    
    }
}
