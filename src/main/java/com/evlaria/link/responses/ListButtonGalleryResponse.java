/*
 * Parses the "data" array into ButtonGallery objects and keeps the whole body as text, setting the
 * status code itself.
 */
package com.evlaria.link.responses;

import android.util.Log;

import com.evlaria.link.entities.ButtonGallery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListButtonGalleryResponse extends ButtonApiResponse {

	private static final long serialVersionUID = 0L;
    private static final String TAG = ListButtonGalleryResponse.class.getSimpleName();

	private List<ButtonGallery> buttonGalleries;
	/**
	 * Raw JSON text of the whole response, set only after every entry is parsed; the local array
	 * in parse shadows this name, hence this.data there.
	 */
	private String data;

	public String getData() {
		return data;
	}

	public List<ButtonGallery> getButtonGalleries() {
		return buttonGalleries;
	}

	@Override
	public void parse(JSONObject json) {
		try {
			buttonGalleries = new ArrayList<ButtonGallery>();
			JSONArray data = json.getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject jsonObject = data.getJSONObject(i);
				ButtonGallery buttonGallery = ButtonGallery.objectFromJson(jsonObject);
				// Entries that objectFromJson turns into null are skipped without failing, whereas
				// an exception sets 600 and can leave earlier entries in the list.
				if (buttonGallery != null)
					buttonGalleries.add(buttonGallery);
			}
			this.data = json.toString();
			this.code = 1000;
		} catch (Exception e) {
			Log.e(TAG, "Error inside ButtonApiResponse.parse - e=" + e);
			this.code = 600;
		}
	}
}
