/*
 * Base class for multi-step BLE actions. It holds the request in flight, the listener and a result
 * code that starts at -1; any other value means the action has finished. Subclasses override
 * start, onResponse and onError, and chain requests through sendRequest, which makes a request
 * current and hands it to the listener to transmit.
 */
package com.evlaria.ble.obfuscated;

import com.evlaria.ble.shine.ActionID;

public abstract class ShineAction {
    /**
     * Subclasses compare incoming callbacks with this field to drop ones meant for earlier
     * requests.
     */
    protected BleRequest currentRequest;
    protected ActionListener listener;
    private ActionID actionId = null;
    private String actionName = null;
    protected int resultCode;

    public interface ActionListener {
        void onCancelled(ShineAction shineAction);

        void onCompleted(ShineAction shineAction);

        void onFailed(ShineAction shineAction);

        void onRequest(ShineAction shineAction, BleRequest bleRequest);

        void onStarted(ShineAction shineAction);

        void onSucceeded(ShineAction shineAction);
    }

    protected ShineAction(ActionID actionID, String actionName, ActionListener listener) {
        this.actionId = actionID;
        this.actionName = actionName;
        this.listener = listener;
        this.resultCode = -1;
    }

    public ActionID getActionId() {
        return this.actionId;
    }

    public String getActionName() {
        return this.actionName;
    }

    public ActionListener getListener() {
        return this.listener;
    }

    public void start() {
    }

    /**
     * Sets code 7 and notifies the listener before cancelling the request in flight.
     */
    public void stop() {
        this.resultCode = 7;
        this.listener.onFailed(this);
        if (this.currentRequest != null) {
            this.currentRequest.cancel();
            this.currentRequest = null;
        }
    }

    public void onResponse(BleRequest bleRequest, int i) {
    }

    public void onError(BleRequest request, int i) {
    }

    public void setResultCode(int i) {
        this.resultCode = i;
    }

    public int getResultCode() {
        return this.resultCode;
    }

    public boolean hasFinished() {
        return this.resultCode != -1;
    }

    /**
     * A null request fails the action with code 6 and leaves the previous current request in
     * place.
     */
    public void sendRequest(BleRequest bleRequest) {
        if (bleRequest != null) {
            this.currentRequest = bleRequest;
            this.listener.onRequest(this, this.currentRequest);
            return;
        }
        this.resultCode = 6;
        this.listener.onFailed(this);
    }
}
