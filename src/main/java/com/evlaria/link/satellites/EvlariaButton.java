package com.evlaria.link.satellites;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A button as a third-party app sees it, handed over as JSON: {serial, state (EvlariaButtonState
 * id), mappings (the gallery mapping text)}.
 */
public class EvlariaButton {
    private final String serial;
    private final EvlariaButtonState state;
    private final String mappings;

    public EvlariaButton(String serial, EvlariaButtonState state, String mappings) {
        this.serial = serial;
        this.state = state;
        this.mappings = mappings;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("serial", serial);
            // A null state is sent as STATE_UNSUBSCRIBED's id, 5, the same fallback
            // EvlariaButtonState.getValue uses.
            json.put("state", state != null ? state.getId() : EvlariaButtonState.STATE_UNSUBSCRIBED.getId());
            // A null mappings string drops the key, since put with a null value removes it.
            json.put("mappings", mappings);
        } catch (JSONException e) {
            // put only throws for non-finite numbers
        }
        return json.toString();
    }
}
