/*
 * Fills BaseDetailView's fields for this tracker mode: resource ids for the gradient background,
 * icon, color and the shine title, with editing enabled and no description set. Only double and
 * triple press get rows. The double-press row is fixed. The triple-press row starts as a
 * placeholder and is replaced by updateViewWithMapping when a Mapping names that gesture.
 */
package com.evlaria.link.models.detail.view;

import android.content.Context;

import com.evlaria.link.R;
import com.evlaria.link.entities.Mapping;
import com.evlaria.link.enums.Action;
import com.evlaria.link.enums.Gesture;

import java.util.HashMap;
import java.util.List;

public class DetailPlutoView extends BaseDetailView {
    @Override
    public void generateBackground() {
        backgroundDrawable = R.drawable.mode_activity_tracker_gradiant;
    }

    DetailPlutoView(Context context) {
        super(context);
    }

    @Override
    public void generateModeIcon() {
        modeIcon = R.drawable.ic_device_detail_activity_tracker;
    }

    @Override
    public void generateModeColor() {
        modeColor = R.color.white_action_text;
    }

    @Override
    public void generateModeTitle() {
        modeTitle = R.string.shine;
    }

    /**
     * Leaves the inherited description untouched.
     */
    @Override
    public void generateDescription() {
    
    }

    @Override
    public void updateEditable() {
        isEditEnabled = true;
    }

    @Override
    public void generateGestureView() {
    
        // This row uses 1f for both float arguments and is never replaced by a mapping.
        BaseGestureView doubleView = new BaseGestureView(Gesture.DOUBLE_PRESS, 1f, 1f,
                R.drawable.ic_double_press,
                context.getResources().getString(R.string.list_action_time_progress_press_text_view));
    
        // Only this row starts with 0.25f; a triple-press mapping swaps it for a 1f row with the
        // triple-press icon.
        BaseGestureView tripleView = new BaseGestureView(Gesture.TRIPLE_PRESS, 0.25f, 1f,
                R.drawable.ic_device_detail_tracker_add_command,
                context.getResources().getString(R.string.list_action_triple_touch_text_view));
    
        listGesture = new HashMap<>();
    
        listGesture.put(Gesture.DOUBLE_PRESS, doubleView);
        listGesture.put(Gesture.TRIPLE_PRESS, tripleView);
    }
    
    @Override
    public void updateViewWithMapping(List<Mapping> listMapping) {
        for (Mapping mapping : listMapping) {
            // Mappings for any gesture except triple press, including double press, are ignored.
            switch (mapping.getGesture()) {
                case TRIPLE_PRESS: {
                    // The lookup runs only inside this case, so ignored gestures never touch
                    // TEXT_MAPPING; an unlisted action gets the unknown-mode string.
                    int textId = Action.TEXT_MAPPING.containsKey(mapping.getAction()) ? Action.TEXT_MAPPING.get(mapping.getAction()) : R.string.activity_choose_mode_unknown_text_view;
                    BaseGestureView tripleView = new BaseGestureView(Gesture.TRIPLE_PRESS, 1f, 1f,
                            R.drawable.ic_triple_press,
                            context.getResources().getString(textId));
                    listGesture.put(Gesture.TRIPLE_PRESS, tripleView);
                    break;
                }
            }
        }
    }
}
