/*
 * Fills BaseDetailView's fields for this tracker mode with editing disabled and no description
 * set. generateGestureView creates placeholder rows for double and triple press and a fixed row
 * for quadruple press. updateViewWithMapping then replaces the double or triple row for each
 * Mapping that names that gesture. It takes the row's text from Action.TEXT_MAPPING.
 */
package com.evlaria.link.models.detail.view;

import android.content.Context;

import com.evlaria.link.R;
import com.evlaria.link.entities.Mapping;
import com.evlaria.link.enums.Action;
import com.evlaria.link.enums.Gesture;

import java.util.HashMap;
import java.util.List;

public class DetailSilvrettaView extends BaseDetailView {

	public DetailSilvrettaView(Context context) {
		super(context);
	}
	
	@Override
	public void generateBackground() {
		backgroundDrawable = R.drawable.mode_silvretta_gradiant;
	}
	
	@Override
	public void generateModeColor() {
		modeColor = R.color.white_action_text;
	}
	
	@Override
	public void generateModeIcon() {
		modeIcon = R.drawable.ic_devices_activity_tracker_silvretta;
	}

	@Override
	public void generateModeTitle() {
		modeTitle = R.string.activity_choose_mode_silvretta_text_view;
	}
	
	@Override
	public void updateEditable() {
		// False here, unlike the panic, tracker, presentation and selfie modes that enable
		// editing.
		isEditEnabled = false;
	}
	
	@Override
	public void generateGestureView() {
		
		BaseGestureView doubleView = new BaseGestureView(Gesture.DOUBLE_PRESS, 0.25f, 1f,
				R.drawable.ic_device_detail_tracker_add_command,
				context.getResources().getString(R.string.list_action_double_press_text_view));
		
		BaseGestureView tripleView = new BaseGestureView(Gesture.TRIPLE_PRESS, 0.25f, 1f,
				R.drawable.ic_device_detail_tracker_add_command,
				context.getResources().getString(R.string.list_action_triple_press_text_view));
		
		// Quadruple press gets its own tap icon and 1f for both float arguments; it has no case
		// below, so mappings never replace it.
		BaseGestureView quadrupleView = new BaseGestureView(Gesture.QUADRUPLE_PRESS, 1f, 1f,
				R.drawable.ic_gestures_quadruple_tap,
				context.getResources().getString(R.string.list_action_gforce_tracking));
		
		listGesture = new HashMap<>();
		
		listGesture.put(Gesture.DOUBLE_PRESS, doubleView);
		listGesture.put(Gesture.TRIPLE_PRESS, tripleView);
		listGesture.put(Gesture.QUADRUPLE_PRESS, quadrupleView);
	}

	@Override
	public void generateDescription() {
	}
	
	@Override
	public void updateViewWithMapping(List<Mapping> listMapping) {
		for (Mapping mapping : listMapping) {
			// There is no fallback here: the value from TEXT_MAPPING is unboxed before the switch.
			// So every mapping's action needs an entry, even when its gesture, such as quadruple
			// press, is skipped.
			int textId = Action.TEXT_MAPPING.get(mapping.getAction());
			// Later mappings for the same gesture overwrite earlier ones; an empty list keeps the
			// placeholders.
			switch (mapping.getGesture()) {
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
