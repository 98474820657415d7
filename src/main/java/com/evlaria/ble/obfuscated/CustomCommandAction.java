package com.evlaria.ble.obfuscated;

import com.evlaria.ble.shine.ActionID;
import com.evlaria.ble.shine.ShineProfile;

/**
 * Sends one CustomCommandRequest built from raw bytes. Its outcome is always reported to the
 * configuration callback with a null map.
 */
public class CustomCommandAction extends ShineAction {
    private ShineProfile.ConfigurationCallback configCallback;

    private byte[] commandBytes;
    private String characteristicUuid;
    private int timeoutMs;
    private boolean completesOnReceive;
    private ShineProfile.CustomCommandResponseCallback responseCallback;


    public CustomCommandAction(final byte[] commandBytes, final String characteristicUuid,
                               final int timeoutMs, final boolean completesOnReceive,
                               final ActionID actionId, final String name, final ActionListener listener,
                               final ShineProfile.CustomCommandResponseCallback responseCallback, final ShineProfile.ConfigurationCallback callback) {
        super(actionId, name, listener);

        this.commandBytes = commandBytes;
        this.characteristicUuid = characteristicUuid;
        this.timeoutMs = timeoutMs;
        this.completesOnReceive = completesOnReceive;
        this.responseCallback = responseCallback;
        configCallback = callback;
    }

    @Override
    public void start() {
        super.start();
        // A fresh request is built on each start, so its received state never carries over between
        // runs.
        final CustomCommandRequest request = new CustomCommandRequest();
        request.configure(responseCallback, this.commandBytes, this.characteristicUuid, this.timeoutMs, this.completesOnReceive);
        sendRequest(request);
    }

    @Override
    public void stop() {
        super.stop();
        configCallback.onConfigCompleted(getActionId(), ShineProfile.ActionResult.INTERRUPTED, null);
    }

    @Override
    public void onError(BleRequest request, int error) {
        if (request != null && request.equals(currentRequest)) {
            super.onError(request, error);

            // Notify the caller that this action has failed and then stop.
            if (error == 1) {
                resultCode = 1;
                listener.onFailed(this);
                configCallback.onConfigCompleted(getActionId(), ShineProfile.ActionResult.FAILED, null);
            } else if (error == 2) {
                resultCode = 3;
                listener.onFailed(this);
                configCallback.onConfigCompleted(getActionId(), ShineProfile.ActionResult.TIMED_OUT, null);
            } else if (error == 3) {
                resultCode = 9;
                listener.onFailed(this);
                configCallback.onConfigCompleted(getActionId(), ShineProfile.ActionResult.UNSUPPORTED, null);
            } else {
                // See if this request is still pending.
                if (request.isPending()) {
                    // Yes, continue waiting for the response.
                } else {
                    resultCode = 0;
                    listener.onSucceeded(this);
                    configCallback.onConfigCompleted(getActionId(), ShineProfile.ActionResult.SUCCEEDED, null);
                }
            }
        }
    }

    @Override
    public void onResponse(BleRequest request, int result) {
        if (request != null && request.equals(currentRequest)) {
            super.onResponse(request, result);

            // Notify the caller that this action has failed and then stop.
            if (result == 1) {
                resultCode = 2;
                listener.onFailed(this);
                configCallback.onConfigCompleted(getActionId(), ShineProfile.ActionResult.FAILED, null);
            } else if ((result == 2) &&
                    completesOnReceive && !((CustomCommandRequest) request).isResponseReceived()) {
                resultCode = 3;
                listener.onFailed(this);
                configCallback.onConfigCompleted(getActionId(), ShineProfile.ActionResult.TIMED_OUT, null);
            } else {
                // See if the request was successful.
                if (request.getResult() != null && request.getResult().status == 0) {
                    // Yes, the request was successful.
                    resultCode = 0;
                    listener.onSucceeded(this);
                    configCallback.onConfigCompleted(getActionId(), ShineProfile.ActionResult.SUCCEEDED, null);
                } else {
                    // No, the request was not successful.
                    resultCode = 4;
                    listener.onFailed(this);
                    configCallback.onConfigCompleted(getActionId(), ShineProfile.ActionResult.FAILED, null);
                }
            }
        }
    }

}
