/*
 * Turns a JSON body into one ButtonGallery and sets the status code itself, without calling the
 * inherited parse.
 */
package com.evlaria.link.responses;

import android.util.Log;

import com.evlaria.link.entities.ButtonGallery;

import org.json.JSONObject;

public class ButtonGalleryResponse extends ButtonApiResponse {

	private static final long serialVersionUID = 0L;
    private static final String TAG = ButtonGalleryResponse.class.getSimpleName();

    private ButtonGallery buttonGallery;

	public ButtonGallery getButtonGallery() {
		return buttonGallery;
	}

	@Override
	public void parse(JSONObject json) {
		try {
			buttonGallery = ButtonGallery.objectFromJson(json);
			// code becomes 1000 when objectFromJson yields a gallery and 600 when it yields null
			// or throws, so callers can check code alone.
			if (buttonGallery != null)
				this.code = 1000;
			else
				this.code = 600;
		} catch (Exception e) {
			Log.e(TAG, "Error inside ButtonApiResponse.parse - e=" + e);
			this.code = 600;
		}
	}
}
