/*
 * Builds the default gesture-to-action mapping list for a button type. Every list starts with
 * action 401 on a single press, then the switch adds the type's own entries, each with empty extra
 * info and PushState.NO_CHANGES. For example SELFIE_V2 yields three mappings: 401 on single press,
 * 201 on double press and 202 on long press. A type outside the four cases yields only the
 * single-press entry. newCustomButtonType names the same four types that the switch extends.
 */
package com.evlaria.link.utils;

import com.evlaria.link.entities.Mapping;
import com.evlaria.link.enums.ButtonType;
import com.evlaria.link.enums.Gesture;
import com.evlaria.link.enums.PushState;

import java.util.ArrayList;
import java.util.List;

public class MappingModeUtils {
	/**
	 * A fresh list and fresh Mapping objects are built on every call, so callers can change them
	 * without affecting later calls.
	 */
	public static List<Mapping> getMappingModes(ButtonType type) {
		List<Mapping> mappingList = new ArrayList<>();
		Mapping mode;

		mode = new Mapping();
		mode.setAction(401); // time progress
		mode.setGesture(Gesture.SINGLE_PRESS);
		mode.setExtraInfo("");
		mode.setPushState(PushState.NO_CHANGES);
		mappingList.add(mode);

		switch (type) {
		case MUSIC_V2:
			mode = new Mapping();
			mode.setAction(101); // play / pause
			mode.setGesture(Gesture.DOUBLE_PRESS);
			mode.setExtraInfo("");
			mode.setPushState(PushState.NO_CHANGES);
			mappingList.add(mode);

			mode = new Mapping();
			mode.setAction(102); // next track
			mode.setGesture(Gesture.TRIPLE_PRESS);
			mode.setExtraInfo("");
			mode.setPushState(PushState.NO_CHANGES);
			mappingList.add(mode);

			mode = new Mapping();
			mode.setAction(103); // previous track
			mode.setGesture(Gesture.LONG_PRESS);
			mode.setExtraInfo("");
			mode.setPushState(PushState.NO_CHANGES);
			mappingList.add(mode);

			mode = new Mapping();
			mode.setAction(104); // volume up
			mode.setGesture(Gesture.DOUBLE_LONG_PRESS);
			mode.setExtraInfo("");
			mode.setPushState(PushState.NO_CHANGES);
			mappingList.add(mode);
			break;

		case SELFIE_V2:
			mode = new Mapping();
			mode.setAction(201); // single selfie
			mode.setGesture(Gesture.DOUBLE_PRESS);
			mode.setExtraInfo("");
			mode.setPushState(PushState.NO_CHANGES);
			mappingList.add(mode);

			mode = new Mapping();
			mode.setAction(202); // burst selfie
			mode.setGesture(Gesture.LONG_PRESS);
			mode.setExtraInfo("");
			mode.setPushState(PushState.NO_CHANGES);
			mappingList.add(mode);
			break;

		case PRESENTATION_V2:
			mode = new Mapping();
			mode.setAction(301); // next slide
			mode.setGesture(Gesture.DOUBLE_PRESS);
			mode.setExtraInfo("");
			mode.setPushState(PushState.NO_CHANGES);
			mappingList.add(mode);

			mode = new Mapping();
			mode.setAction(302); // previous slide
			mode.setGesture(Gesture.TRIPLE_PRESS);
			mode.setExtraInfo("");
			mode.setPushState(PushState.NO_CHANGES);
			mappingList.add(mode);

			mode = new Mapping();
			mode.setAction(303); // black out
			mode.setGesture(Gesture.LONG_PRESS);
			mode.setExtraInfo("");
			mode.setPushState(PushState.NO_CHANGES);
			mappingList.add(mode);
			break;

		case BOLT_CONTROL_V2:
			mode = new Mapping();
			mode.setAction(601); // change brightness
			mode.setGesture(Gesture.DOUBLE_PRESS);
			mode.setExtraInfo("");
			mode.setPushState(PushState.NO_CHANGES);
			mappingList.add(mode);

			mode = new Mapping();
			mode.setAction(602); // turn off
			mode.setGesture(Gesture.LONG_PRESS);
			mode.setExtraInfo("");
			mode.setPushState(PushState.NO_CHANGES);
			mappingList.add(mode);
			break;
		// Other types keep only the shared single-press mapping.
		default:
			break;
		}

		return mappingList;
	}

    /**
     * Must stay in step with the cases of getMappingModes; a type added to one and not the other
     * would disagree about whether it has multiple modes.
     */
    public static boolean newCustomButtonType(ButtonType type){  // check those button types that are using multiple modes
        if (type == ButtonType.MUSIC_V2 || type == ButtonType.SELFIE_V2 ||
                type == ButtonType.PRESENTATION_V2 || type == ButtonType.BOLT_CONTROL_V2){
            return true;
        }
        return false;
    }
}
