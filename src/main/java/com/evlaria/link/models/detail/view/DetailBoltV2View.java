/*
 * Describes the bolt-control mode screen with fixed resource ids, a description from resources,
 * editing turned on and four fixed gesture rows. updateViewWithMapping changes nothing, so the
 * rows built by generateGestureView are what the screen shows whatever mappings are saved.
 */
package com.evlaria.link.models.detail.view;

import android.content.Context;

import com.evlaria.link.R;
import com.evlaria.link.entities.Mapping;
import com.evlaria.link.enums.Gesture;

import java.util.HashMap;
import java.util.List;

public class DetailBoltV2View extends BaseDetailView {

  DetailBoltV2View(Context context) {
    super(context);
  }

  @Override
  public void generateBackground() {
    backgroundDrawable = R.drawable.mode_bolt_control_gradiant;
  }

  @Override
  public void generateModeColor() {
    modeColor = R.color.white_action_text;
  }

  @Override
  public void generateModeIcon() {
    modeIcon = R.drawable.ic_device_detail_mode_bolt_flash;
  }

  @Override
  public void generateDescription() {
    description = context.getResources().getString(R.string.description_bolt_control);
  }

  @Override
  public void generateModeTitle() {
    modeTitle = R.string.activity_choose_mode_bolt_control_text_view;
  }

  @Override
  public void updateEditable() {
    isEditEnabled = true;
  }

  @Override
  public void generateGestureView() {
    // Compared with DetailBoltView, the labels differ: single press uses the time-progress string
    // and double press the brightness string, both at full alpha.
    BaseGestureView singleGestureView = new BaseGestureView(Gesture.SINGLE_PRESS, 1, 1, R.drawable.ic_single_press, context.getResources().getString(R.string.list_action_time_progress_press_text_view));
    BaseGestureView doubleGestureView = new BaseGestureView(Gesture.DOUBLE_PRESS, 1, 1, R.drawable.ic_double_press, context.getResources().getString(R.string.list_action_change_brightness_text_view));
    // Triple press alone gets 0.25f for both its text and icon alpha.
    BaseGestureView tripleGestureView = new BaseGestureView(Gesture.TRIPLE_PRESS, 0.25f, 0.25f, R.drawable.ic_triple_press, context.getResources().getString(R.string.list_action_triple_press_text_view));
    BaseGestureView longGestureView = new BaseGestureView(Gesture.LONG_PRESS, 1, 1, R.drawable.ic_long_press, context.getResources().getString(R.string.list_action_turn_off_text_view));

    // The map is replaced on each call, so rows handed out before are no longer in it.
    listGesture = new HashMap<>();
    listGesture.put(Gesture.SINGLE_PRESS, singleGestureView);
    listGesture.put(Gesture.DOUBLE_PRESS, doubleGestureView);
    listGesture.put(Gesture.TRIPLE_PRESS, tripleGestureView);
    listGesture.put(Gesture.LONG_PRESS, longGestureView);
  }

  @Override
  public void updateViewWithMapping(List<Mapping> listMapping) {
  }
}
