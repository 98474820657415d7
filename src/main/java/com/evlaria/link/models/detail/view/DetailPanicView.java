/*
 * Fills the detail-view fields inherited from BaseDetailView for the panic mode: resource ids for
 * the background, color, icon and title, a description string, editing enabled, and a map from
 * gesture to its BaseGestureView row. generateGestureView builds placeholder rows for single,
 * double and triple press. updateViewWithMapping then swaps in a row for each gesture named by a
 * saved Mapping. It puts into the map that generateGestureView created, so that map must already
 * exist.
 */
package com.evlaria.link.models.detail.view;

import android.content.Context;

import com.evlaria.link.R;
import com.evlaria.link.entities.Mapping;
import com.evlaria.link.enums.Action;
import com.evlaria.link.enums.Gesture;

import java.util.HashMap;
import java.util.List;

public class DetailPanicView extends BaseDetailView {

    public DetailPanicView(Context context) {
        super(context);
    }

    @Override
    public void generateBackground() {
        backgroundDrawable = R.drawable.mode_panic_gradiant;
    }

    @Override
    public void generateModeColor() {
        modeColor = R.color.white_action_text;
    }

    @Override
    public void generateModeIcon() {
        modeIcon = R.drawable.ic_device_detail_panic_button;
    }

    @Override
    public void generateModeTitle() {
        modeTitle = R.string.activity_choose_mode_panic_text_view;
    }

    @Override
    public void generateDescription() {
        // The description is resolved to a String through the context here, while the title is
        // kept as a resource id.
        description = context.getResources().getString(R.string.activity_choose_mode_first_text_view);
    }

    @Override
    public void updateEditable() {
        isEditEnabled = true;
    }

    @Override
    public void generateGestureView() {

        // Each placeholder uses the add-command icon with 0.25f and 1f as its two float arguments;
        // a mapped row below replaces them with 1f, 1f and a gesture-specific press icon.
        BaseGestureView singleView = new BaseGestureView(Gesture.SINGLE_PRESS, 0.25f, 1f,
                R.drawable.ic_device_detail_tracker_add_command,
                context.getResources().getString(R.string.list_action_single_press_text_view));

        BaseGestureView doubleView = new BaseGestureView(Gesture.DOUBLE_PRESS, 0.25f, 1f,
                R.drawable.ic_device_detail_tracker_add_command,
                context.getResources().getString(R.string.list_action_double_press_text_view));

        BaseGestureView tripleView = new BaseGestureView(Gesture.TRIPLE_PRESS, 0.25f, 1f,
                R.drawable.ic_device_detail_tracker_add_command,
                context.getResources().getString(R.string.list_action_triple_press_text_view));

        // A fresh map is made on every call, discarding any rows that updateViewWithMapping set
        // earlier.
        listGesture = new HashMap<>();

        listGesture.put(Gesture.SINGLE_PRESS, singleView);
        listGesture.put(Gesture.DOUBLE_PRESS, doubleView);
        listGesture.put(Gesture.TRIPLE_PRESS, tripleView);
    }

    @Override
    public void updateViewWithMapping(List<Mapping> listMapping) {

        // An empty list leaves every placeholder in place; two mappings for one gesture leave the
        // later one, since put overwrites.
        for (Mapping mapping : listMapping) {
            // Actions missing from TEXT_MAPPING get the unknown-mode string instead of failing, so
            // an unlisted action on single press still yields a row with that fallback text.
            int textId = Action.TEXT_MAPPING.containsKey(mapping.getAction()) ? Action.TEXT_MAPPING.get(mapping.getAction()) : R.string.activity_choose_mode_unknown_text_view;

            // Gestures other than these three, such as long press, match no case and change
            // nothing.
            switch (mapping.getGesture()) {
                case SINGLE_PRESS: {

                    BaseGestureView singleView = new BaseGestureView(Gesture.SINGLE_PRESS, 1f, 1f,
                            R.drawable.ic_single_press,
                            context.getResources().getString(textId));

                    listGesture.put(Gesture.SINGLE_PRESS, singleView);
                    break;
                }
                case DOUBLE_PRESS: {
                    BaseGestureView doubleView = new BaseGestureView(Gesture.DOUBLE_PRESS, 1f, 1f,
                            R.drawable.ic_double_press,
                            context.getResources().getString(textId));

                    listGesture.put(Gesture.DOUBLE_PRESS, doubleView);
                    break;
                }
                case TRIPLE_PRESS: {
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
