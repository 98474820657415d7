/*
 * Reads the inherited status, then the link ownership state, its message and the button mode from
 * the same JSON object, in that order; a failure at any step leaves the later fields null.
 */
package com.evlaria.link.responses;

import android.util.Log;

import com.evlaria.link.enums.ButtonLinkOwnership;
import com.evlaria.link.enums.ButtonType;

import org.json.JSONObject;

public class ButtonLinkOwnerShipResponse extends ButtonApiResponse {

    private static final String TAG = ButtonLinkOwnerShipResponse.class.getSimpleName();
    private ButtonLinkOwnership stateLinkOwner;
    private String message;
    private ButtonType mode;

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
        // These reads run whatever code the inherited parse produced, so the fields can be filled
        // even when the status is not 1000.
        try {
            int ownershipCode = json.getInt("ownership_code");
            // The default covers any ownership code not listed below, so 1210, for example, maps
            // to NoLinking just like 1207.
            this.stateLinkOwner = ButtonLinkOwnership.ButtonLinkOwnershipNoLinking;
            switch (ownershipCode) {
                case 1207:
                    this.stateLinkOwner = ButtonLinkOwnership.ButtonLinkOwnershipNoLinking;
                    break;

                case 1209:
                    this.stateLinkOwner = ButtonLinkOwnership.ButtonLinkOwnershipLinkingManyAccount;
                    break;

                case 1208:
                    this.stateLinkOwner = ButtonLinkOwnership.ButtonLinkOwnershipLinkingOnlyOwnerAccount;
                    break;
            }

            // If ownership_code is missing, the catch is reached first and all three fields stay
            // null; a missing ownership_message keeps the state but leaves message and mode null.
            this.message = json.getString("ownership_message");
            this.mode = ButtonType.fromInt(json.getInt("mode"));
        } catch (Exception e) {
            Log.e(TAG, "Error inside " + TAG + ".parse - e=" + e);
        }
    }

    public ButtonLinkOwnership getStateLinkOwner() {
        return stateLinkOwner;
    }

    public String getMessage() {
        return message;
    }

    public ButtonType getMode() {
        return this.mode;
    }
}
