/*
 * Describes a mode screen that reuses the activity-tracker background and icon with its own title,
 * editing turned on, and only two gesture rows. Double press has a fixed label at full alpha.
 * Triple press starts as a dimmed add-command row, and updateViewWithMapping replaces it once a
 * TRIPLE_PRESS mapping arrives, which needs generateGestureView to have built the map first.
 */
package com.evlaria.link.models.detail.view;

import android.content.Context;

import com.evlaria.link.R;
import com.evlaria.link.entities.Mapping;
import com.evlaria.link.enums.Action;
import com.evlaria.link.enums.Gesture;

import java.util.HashMap;
import java.util.List;

public class DetailBMWView extends BaseDetailView {


  DetailBMWView(Context context) {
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
    modeTitle = R.string.bmw_name;
  }

  @Override
  public void updateEditable() {
    isEditEnabled = true;
  }

  @Override
  public void generateGestureView() {
    BaseGestureView doubleGestureView = new BaseGestureView(Gesture.DOUBLE_PRESS, 1f, 1f, R.drawable.ic_double_press, context.getResources().getString(R.string.list_action_progress));
    BaseGestureView tripleGestureView = new BaseGestureView(Gesture.TRIPLE_PRESS, 0.25f, 1, R.drawable.ic_device_detail_tracker_add_command, context.getResources().getString(R.string.list_action_triple_touch_text_view));
    // Only DOUBLE_PRESS and TRIPLE_PRESS keys exist here, so a lookup for any other gesture
    // returns null.
    listGesture = new HashMap<>();
    listGesture.put(Gesture.DOUBLE_PRESS, doubleGestureView);
    listGesture.put(Gesture.TRIPLE_PRESS, tripleGestureView);
  }

  @Override
  public void generateDescription() {
  }

  @Override
  public void updateViewWithMapping(List<Mapping> listMapping) {
    int mappingTextId;
    for (Mapping mapping : listMapping) {
      // Reset for each mapping, so an action with no text entry falls back to the unknown-mode
      // text.
      mappingTextId = R.string.activity_choose_mode_unknown_text_view;
      if (Action.TEXT_MAPPING.containsKey(mapping.getAction())) {
        mappingTextId = (int) Action.TEXT_MAPPING.get(mapping.getAction());
      }
      // Only TRIPLE_PRESS mappings are applied; a DOUBLE_PRESS mapping is skipped and the fixed
      // double-press label stays.
      switch (mapping.getGesture()) {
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
