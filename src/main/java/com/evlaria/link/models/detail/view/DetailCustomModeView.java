/*
 * Describes the custom mode screen, where every gesture starts as an unassigned row and gets its
 * label from the saved mappings. generateGestureView builds four dimmed add-command rows.
 * updateViewWithMapping then replaces the row for each mapped gesture with a full-alpha row
 * showing the action's text. The map must exist before updating, so generateGestureView has to run
 * first, and calling it again resets all rows to unassigned.
 */
package com.evlaria.link.models.detail.view;

import android.content.Context;

import com.evlaria.link.R;
import com.evlaria.link.entities.Mapping;
import com.evlaria.link.enums.Action;
import com.evlaria.link.enums.Gesture;

import java.util.HashMap;
import java.util.List;

public class DetailCustomModeView extends BaseDetailView {

    /**
     * Public, unlike the package-private constructors of the other mode views, so code outside
     * this package can build this view directly.
     */
    public DetailCustomModeView(Context context) {
        super(context);
    }

    @Override
    public void generateBackground() {
        backgroundDrawable = R.drawable.mode_custom_gradiant;
    }

    @Override
    public void generateModeColor() {
        modeColor = R.color.white_action_text;
    }

    @Override
    public void generateModeIcon() {
        modeIcon = R.drawable.ic_device_detail_custom_button;
    }

    @Override
    public void generateModeTitle() {
        modeTitle = R.string.activity_choose_mode_custom_text_view;
    }

    @Override
    public void generateDescription() {
        description = context.getResources().getString(R.string.description_custom_mode);
    }

    @Override
    public void updateEditable() {
        isEditEnabled = true;
    }

    @Override
    public void generateGestureView() {
        // All four rows share the same placeholder: text alpha 0.25f, icon alpha 1, the
        // add-command icon and a generic press label for that gesture.
        BaseGestureView singleGestureView = new BaseGestureView(Gesture.SINGLE_PRESS, 0.25f, 1, R.drawable.ic_device_detail_tracker_add_command, context.getResources().getString(R.string.list_action_single_press_text_view));
        BaseGestureView doubleGestureView = new BaseGestureView(Gesture.DOUBLE_PRESS, 0.25f, 1, R.drawable.ic_device_detail_tracker_add_command, context.getResources().getString(R.string.list_action_double_press_text_view));
        BaseGestureView tripleGestureView = new BaseGestureView(Gesture.TRIPLE_PRESS, 0.25f, 1, R.drawable.ic_device_detail_tracker_add_command, context.getResources().getString(R.string.list_action_triple_press_text_view));
        BaseGestureView longGestureView = new BaseGestureView(Gesture.LONG_PRESS, 0.25f, 1, R.drawable.ic_device_detail_tracker_add_command, context.getResources().getString(R.string.list_action_long_press_text_view));

        // A fresh map on each call, so labels applied by earlier mapping updates are lost.
        listGesture = new HashMap<>();
        listGesture.put(Gesture.SINGLE_PRESS, singleGestureView);
        listGesture.put(Gesture.DOUBLE_PRESS, doubleGestureView);
        listGesture.put(Gesture.TRIPLE_PRESS, tripleGestureView);
        listGesture.put(Gesture.LONG_PRESS, longGestureView);
    }

    @Override
    public void updateViewWithMapping(List<Mapping> listMapping) {
        int mappingTextId;
        for (Mapping mapping : listMapping) {
            // Reset for every mapping, so an action with no Action.TEXT_MAPPING entry shows the
            // unknown-mode text rather than the last label.
            mappingTextId = R.string.activity_choose_mode_unknown_text_view;
            if (Action.TEXT_MAPPING.containsKey(mapping.getAction())) {
                mappingTextId = (int) Action.TEXT_MAPPING.get(mapping.getAction());
            }
            // Each of the four gestures gets its own icon. For example, a LONG_PRESS mapping with
            // a known action puts a row with both alphas at 1, the long-press icon and that
            // action's text under LONG_PRESS. Other gesture values, such as DOUBLE_LONG_PRESS, are
            // skipped, and for duplicate gestures the last mapping's row remains.
            switch (mapping.getGesture()) {
                case SINGLE_PRESS: {
                    BaseGestureView singlePress =
                            new BaseGestureView(Gesture.SINGLE_PRESS, 1, 1, R.drawable.ic_single_press, context.getResources().getString(mappingTextId));
                    listGesture.put(Gesture.SINGLE_PRESS, singlePress);
                    break;
                }
                case DOUBLE_PRESS: {
                    BaseGestureView doublePress =
                            new BaseGestureView(Gesture.DOUBLE_PRESS, 1, 1, R.drawable.ic_double_press, context.getResources().getString(mappingTextId));
                    listGesture.put(Gesture.DOUBLE_PRESS, doublePress);
                    break;
                }

                case TRIPLE_PRESS: {
                    BaseGestureView triplePress =
                            new BaseGestureView(Gesture.TRIPLE_PRESS, 1, 1, R.drawable.ic_triple_press, context.getResources().getString(mappingTextId));
                    listGesture.put(Gesture.TRIPLE_PRESS, triplePress);
                    break;
                }

                case LONG_PRESS: {
                    BaseGestureView longPress =
                            new BaseGestureView(Gesture.LONG_PRESS, 1, 1, R.drawable.ic_long_press, context.getResources().getString(mappingTextId));
                    listGesture.put(Gesture.LONG_PRESS, longPress);
                    break;
                }
                default:
                    break;
            }
        }
    }
}
