package com.evlaria.link.request;

import android.os.Bundle;

import com.evlaria.link.enums.Command;

/**
 * Links a button to the account: the same body as an edit, sent to the link endpoint.
 */
public class LinkButtonRequest extends EditButtonRequest {

    public LinkButtonRequest(Bundle data, Command command, int requestId, String authToken) {
        // Only the endpoint differs; the reply is still an EditButtonResponse for the serial.
        super(data, command, requestId, authToken, "https://link.acme.example/flash-button/v1/button/link");
    }
}
