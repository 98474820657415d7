/*
 * Describes the first music-remote mode screen, which shares its look, title and description with
 * DetailMusicV2View. generateGestureView creates five gesture rows, each at full alpha.
 * updateViewWithMapping does nothing, so saved mappings never relabel those rows.
 */
package com.evlaria.link.models.detail.view;

import android.content.Context;

import com.evlaria.link.R;
import com.evlaria.link.entities.Mapping;
import com.evlaria.link.enums.Gesture;

import java.util.HashMap;
import java.util.List;

public class DetailMusicView extends BaseDetailView {


  DetailMusicView(Context context) {
    super(context);
  }

  @Override
  public void generateBackground() {
    backgroundDrawable = R.drawable.mode_music_gradiant;
  }

  @Override
  public void generateModeColor() {
    modeColor = R.color.white_action_text;
  }

  @Override
  public void generateModeIcon() {
    modeIcon = R.drawable.ic_device_detail_music_remote;
  }

  @Override
  public void generateModeTitle() {
    modeTitle = R.string.activity_choose_mode_music_remote_text_view;
  }

  @Override
  public void generateDescription() {
    description = context.getResources().getString(R.string.description_music);
  }

  @Override
  public void updateEditable() {
    isEditEnabled = true;
  }

  @Override
  public void generateGestureView() {
    // Single press uses the play-pause string, double press next, triple press back, long press
    // volume up and double long press volume down. DetailMusicV2View moves each of these one
    // gesture later and has no volume-down row.
    BaseGestureView singleGestureView = new BaseGestureView(Gesture.SINGLE_PRESS, 1, 1, R.drawable.ic_single_press, context.getResources().getString(R.string.list_action_play_pause_press_text_view));
    BaseGestureView doubleGestureView = new BaseGestureView(Gesture.DOUBLE_PRESS, 1, 1, R.drawable.ic_double_press, context.getResources().getString(R.string.list_action_next_press_text_view));
    BaseGestureView tripleGestureView = new BaseGestureView(Gesture.TRIPLE_PRESS, 1, 1, R.drawable.ic_triple_press, context.getResources().getString(R.string.list_action_back_press_text_view));
    BaseGestureView longGestureView = new BaseGestureView(Gesture.LONG_PRESS, 1, 1, R.drawable.ic_long_press, context.getResources().getString(R.string.list_action_volume_up_press_text_view));
    // DOUBLE_LONG_PRESS is a fifth key that the four-gesture modes never put in their maps.
    BaseGestureView presslongGestureView = new BaseGestureView(Gesture.DOUBLE_LONG_PRESS, 1, 1, R.drawable.ic_single_press_long_press, context.getResources().getString(R.string.list_action_volume_down_press_text_view));

    // The map is replaced on every call, so earlier rows are not kept.
    listGesture = new HashMap<>();

    listGesture.put(Gesture.SINGLE_PRESS, singleGestureView);
    listGesture.put(Gesture.DOUBLE_PRESS, doubleGestureView);
    listGesture.put(Gesture.TRIPLE_PRESS, tripleGestureView);
    listGesture.put(Gesture.LONG_PRESS, longGestureView);
    listGesture.put(Gesture.DOUBLE_LONG_PRESS, presslongGestureView);
  }

  @Override
  public void updateViewWithMapping(List<Mapping> listMapping) {
  }
}
