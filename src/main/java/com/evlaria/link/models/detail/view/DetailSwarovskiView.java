/*
 * Fills BaseDetailView's fields for this tracker mode using its own background, color and icon
 * resources, with editing disabled and no description set. Double press gets a fixed row. Triple
 * press starts as a placeholder that updateViewWithMapping replaces when a Mapping names that
 * gesture, using the action's text or the unknown-mode fallback.
 */
package com.evlaria.link.models.detail.view;

import android.content.Context;

import com.evlaria.link.R;
import com.evlaria.link.entities.Mapping;
import com.evlaria.link.enums.Action;
import com.evlaria.link.enums.Gesture;

import java.util.HashMap;
import java.util.List;

public class DetailSwarovskiView extends BaseDetailView {
    DetailSwarovskiView(Context context) {
        super(context);
    }
    
    @Override
    public void generateBackground() {
        backgroundDrawable = R.drawable.bg_swarovski;
    }
    
    @Override
    public void generateModeColor() {
        // Unlike the other modes, which use white_action_text, this one takes its own color
        // resource.
        modeColor = R.color.mode_swarovski_start;
    }
    
    @Override
    public void generateModeIcon() {
        modeIcon = R.drawable.ic_activity_tracker_details_swarovski;
    }
    
    @Override
    public void generateModeTitle() {
        modeTitle = R.string.swarovski;
    }
    
    @Override
    public void updateEditable() {
        isEditEnabled = false;
    }
    
    @Override
    public void generateGestureView() {
    
        // A fixed row with 1f for both float arguments; double-press mappings are ignored below.
        BaseGestureView doubleView = new BaseGestureView(Gesture.DOUBLE_PRESS, 1f, 1f,
                R.drawable.ic_button_double_press_swarovski,
                context.getResources().getString(R.string.list_action_time_progress_press_text_view));
    
        // This 0.25f placeholder uses this mode's own add-command icon and is swapped for a 1f row
        // when a triple-press mapping arrives.
        BaseGestureView tripleView = new BaseGestureView(Gesture.TRIPLE_PRESS, 0.25f, 1f,
                R.drawable.ic_device_detail_tracker_add_command_swarovski,
                context.getResources().getString(R.string.list_action_triple_touch_text_view));
    
        listGesture = new HashMap<>();
    
        listGesture.put(Gesture.DOUBLE_PRESS, doubleView);
        listGesture.put(Gesture.TRIPLE_PRESS, tripleView);
    }
    
    @Override
    public void generateDescription() {
    }
    
    @Override
    public void updateViewWithMapping(List<Mapping> listMapping) {
        for (Mapping mapping : listMapping) {
            // Computed for every mapping before the switch, with the unknown-mode string as the
            // fallback when the action has no entry.
            int textId = Action.TEXT_MAPPING.containsKey(mapping.getAction()) ? Action.TEXT_MAPPING.get(mapping.getAction()) : R.string.activity_choose_mode_unknown_text_view;
    
            // Only triple press has a case; mappings for other gestures leave the map as it is.
            switch (mapping.getGesture()) {
                case TRIPLE_PRESS: {
                    BaseGestureView tripleView = new BaseGestureView(Gesture.TRIPLE_PRESS, 1f, 1f,
                            R.drawable.ic_button_triple_press_swarovski,
                            context.getResources().getString(textId));
            
                    listGesture.put(Gesture.TRIPLE_PRESS, tripleView);
                    break;
                }
            }
        }
    }
}
