/*
 * Describes the activity-tracker mode screen: fixed resource ids for its look, a description read
 * from resources, editing turned on, and four gesture rows. generateGestureView must run before
 * updateViewWithMapping. That method then swaps in rows for double and triple press from the saved
 * mappings, while single and long press keep their fixed labels.
 */
package com.evlaria.link.models.detail.view;

import android.content.Context;

import com.evlaria.link.R;
import com.evlaria.link.entities.Mapping;
import com.evlaria.link.enums.Action;
import com.evlaria.link.enums.Gesture;

import java.util.HashMap;
import java.util.List;

public class DetailActivityTrackerView extends BaseDetailView {


  DetailActivityTrackerView(Context context) {
    super(context);
  }

  @Override
  public void generateBackground() {
    backgroundDrawable = R.drawable.mode_activity_tracker_gradiant;
  }

  @Override
  public void generateModeColor() {
    modeColor = R.color.white_action_text;
  }

  @Override
  public void generateModeIcon() {
    modeIcon = R.drawable.ic_device_detail_activity_tracker;
  }

  @Override
  public void generateModeTitle() {
    modeTitle = R.string.activity_choose_mode_activity_tracker_text_view;
  }

  @Override
  public void updateEditable() {
    isEditEnabled = true;
  }

  @Override
  public void generateGestureView() {
    // Single and long press get full alpha and fixed labels. Double and triple press start with
    // 0.25f text alpha and the add-command icon, and keep that state until a mapping replaces
    // them.
    BaseGestureView singleGestureView = new BaseGestureView(Gesture.SINGLE_PRESS, 1, 1, R.drawable.ic_single_press, context.getResources().getString(R.string.list_action_time_progress_press_text_view));
    BaseGestureView doubleGestureView = new BaseGestureView(Gesture.DOUBLE_PRESS, 0.25f, 1, R.drawable.ic_device_detail_tracker_add_command, context.getResources().getString(R.string.list_action_double_press_text_view));
    BaseGestureView tripleGestureView = new BaseGestureView(Gesture.TRIPLE_PRESS, 0.25f, 1, R.drawable.ic_device_detail_tracker_add_command, context.getResources().getString(R.string.list_action_triple_press_text_view));
    BaseGestureView longGestureView = new BaseGestureView(Gesture.LONG_PRESS, 1, 1, R.drawable.ic_long_press, context.getResources().getString(R.string.list_action_tag_activity_press_text_view));

    // A new map is built on each call, so earlier rows and any mapping updates are dropped.
    listGesture = new HashMap<>();
    listGesture.put(Gesture.SINGLE_PRESS, singleGestureView);
    listGesture.put(Gesture.DOUBLE_PRESS, doubleGestureView);
    listGesture.put(Gesture.TRIPLE_PRESS, tripleGestureView);
    listGesture.put(Gesture.LONG_PRESS, longGestureView);
  }

  @Override
  public void generateDescription() {
    description = context.getResources().getString(R.string.description_activity_tracker);
  }

  @Override
  public void updateViewWithMapping(List<Mapping> listMapping) {
    int mappingTextId;
    for (Mapping mapping : listMapping) {
      // Reset for every mapping, so an action missing from Action.TEXT_MAPPING shows the
      // unknown-mode text instead of the previous mapping's label.
      mappingTextId = R.string.activity_choose_mode_unknown_text_view;
      if (Action.TEXT_MAPPING.containsKey(mapping.getAction())) {
        mappingTextId = (int) Action.TEXT_MAPPING.get(mapping.getAction());
      }
      // Only DOUBLE_PRESS and TRIPLE_PRESS mappings change rows, and mappings for other gestures
      // are skipped. For example, a DOUBLE_PRESS mapping yields a row with both alphas at 1, the
      // double-press icon and the mapped label. If two mappings share a gesture, the later one is
      // what stays in the map.
      switch (mapping.getGesture()) {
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
        default:
          break;
      }
    }
  }
}
