/*
 * Fills BaseDetailView's fields for the presentation-clicker mode: the clicker background, icon
 * and title ids, a resolved description, editing enabled, and four fixed gesture rows. Compared
 * with DetailPresoView, single press here shows the time-progress text, and the next and previous
 * slide actions move to double and triple press. Long press keeps the back-out text.
 * updateViewWithMapping ignores its list, so the rows built in generateGestureView are the ones
 * that stay.
 */
package com.evlaria.link.models.detail.view;

import android.content.Context;

import com.evlaria.link.R;
import com.evlaria.link.entities.Mapping;
import com.evlaria.link.enums.Gesture;

import java.util.HashMap;
import java.util.List;

public class DetailPresoV2View extends BaseDetailView {
    
    DetailPresoV2View(Context context) {
        super(context);
    }
    
    @Override
    public void generateBackground() {
        backgroundDrawable = R.drawable.mode_preso_clicker_gradiant;
    }
    
    @Override
    public void generateModeIcon() {
        modeIcon = R.drawable.ic_device_detail_preso_clicker;
    }
    
    @Override
    public void generateModeColor() {
        modeColor = R.color.white_action_text;
    }
    
    @Override
    public void generateModeTitle() {
        modeTitle = R.string.activity_choose_mode_preso_clicker_text_view;
    }
    
    @Override
    public void generateDescription() {
        description = context.getResources().getString(R.string.description_preso_clicker);
    }
    
    @Override
    public void updateEditable() {
        isEditEnabled = true;
    }
    
    @Override
    public void generateGestureView() {
        
        // All four rows use 1f for both float arguments and each gesture's own press icon; this
        // mode has no 0.25f placeholder row.
        BaseGestureView singleView = new BaseGestureView(Gesture.SINGLE_PRESS, 1f, 1f,
                R.drawable.ic_single_press,
                context.getResources().getString(R.string.list_action_time_progress_press_text_view));
        
        BaseGestureView doubleView = new BaseGestureView(Gesture.DOUBLE_PRESS, 1f, 1f,
                R.drawable.ic_double_press,
                context.getResources().getString(R.string.list_action_next_slide_press_text_view));
        
        BaseGestureView tripleView = new BaseGestureView(Gesture.TRIPLE_PRESS, 1f, 1f,
                R.drawable.ic_triple_press,
                context.getResources().getString(R.string.list_action_previous_slide_press_text_view));
        
        
        BaseGestureView longView = new BaseGestureView(Gesture.LONG_PRESS, 1f, 1f,
                R.drawable.ic_long_press,
                context.getResources().getString(R.string.list_action_back_out_press_text_view));
        
        // A new map is made on each call; since mappings never alter it, calling again rebuilds
        // the same four entries.
        listGesture = new HashMap<>();
        
        listGesture.put(Gesture.SINGLE_PRESS, singleView);
        listGesture.put(Gesture.DOUBLE_PRESS, doubleView);
        listGesture.put(Gesture.TRIPLE_PRESS, tripleView);
        listGesture.put(Gesture.LONG_PRESS, longView);
    }
    
    /**
     * Changes no entry for any list, empty or not.
     */
    @Override
    public void updateViewWithMapping(List<Mapping> listMapping) {
    
    }
}
