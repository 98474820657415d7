/*
 * Reads the device's streaming configuration with two BLE requests in a fixed order: first the
 * number of mapped event packets, then the connection heartbeat interval. Each value goes into a
 * ShineStreamingConfiguration, which is handed to the ConfigurationCallback on success. start()
 * begins the chain. Each accepted response stores its value and calls requestNextConfig again,
 * which picks the next request from the type of the inherited currentRequest. Every error or
 * bad-status path reports to both the ActionListener and the callback, passing an empty table.
 * stop() reports INTERRUPTED.
 */
package com.evlaria.ble.obfuscated;

import com.evlaria.ble.shine.ActionID;
import com.evlaria.ble.shine.ShineProfile;
import com.evlaria.ble.shine.ShineProperty;
import com.evlaria.ble.shine.ShineStreamingConfiguration;

import java.util.Hashtable;

public class GetStreamingConfigAction extends ShineAction {
    /**
     * Every ending path calls this callback; the table holds the streaming configuration only on
     * success and is empty otherwise.
     */
    private ShineProfile.ConfigurationCallback completionCallback;
    /**
     * Fields are written as responses arrive, so a value that was skipped keeps whatever the
     * configuration's constructor set.
     */
    private ShineStreamingConfiguration streamingConfig;

    public GetStreamingConfigAction(ActionListener actionListener, ShineProfile.ConfigurationCallback callback) {
        super(ActionID.GET_STREAMING_CONFIGURATION, "getStreamingConfiguration", actionListener);
        this.completionCallback = callback;
        this.streamingConfig = new ShineStreamingConfiguration();
    }

    @Override
    public void start() {
        super.start();
        requestNextConfig();
    }

    @Override
    public void stop() {
        super.stop();
        // super.stop already sets code 7, tells the listener the action failed and cancels the
        // request in flight; the callback is told here as well.
        this.completionCallback.onConfigCompleted(getActionId(), ShineProfile.ActionResult.INTERRUPTED, new Hashtable<>());
    }

    @Override
    public void onError(BleRequest request, int error) {
        // Callbacks for any request other than the one in flight are ignored, so a late error from
        // an earlier read cannot end the action.
        if (request != null && request.equals(this.currentRequest)) {
            super.onError(request, error);
            // Error 1 gives result code 1 and FAILED, error 2 gives code 3 and TIMED_OUT, and
            // error 3 continues; any other error code is ignored.
            if (error == 1) {
                this.resultCode = 1;
                this.listener.onFailed(this);
                this.completionCallback.onConfigCompleted(getActionId(), ShineProfile.ActionResult.FAILED, new Hashtable<>());
            } else if (error == 2) {
                this.resultCode = 3;
                this.listener.onFailed(this);
                this.completionCallback.onConfigCompleted(getActionId(), ShineProfile.ActionResult.TIMED_OUT, new Hashtable<>());
            } else if (error == 3) {
                // currentRequest still holds the request that failed, so requestNextConfig moves
                // on to the following read and this value is never stored.
                requestNextConfig();
            }
        }
    }

    @Override
    public void onResponse(BleRequest request, int status) {
        if (request != null && request.equals(this.currentRequest)) {
            super.onResponse(request, status);
            // Statuses 1 and 2 end the action before the payload is read; any other status falls
            // through to the payload's own status field.
            if (status == 1) {
                this.resultCode = 2;
                this.listener.onFailed(this);
                this.completionCallback.onConfigCompleted(getActionId(), ShineProfile.ActionResult.FAILED, new Hashtable<>());
            } else if (status == 2) {
                this.resultCode = 3;
                this.listener.onFailed(this);
                this.completionCallback.onConfigCompleted(getActionId(), ShineProfile.ActionResult.TIMED_OUT, new Hashtable<>());
            } else {
                if (request instanceof GetStreamingEventPacketsRequest) {
                    GetStreamingEventPacketsRequest.Response response = ((GetStreamingEventPacketsRequest) request).getResponse();
                    // A nonzero status in the payload fails the action with code 4 without moving
                    // on to the next read.
                    if (response.status != 0) {
                        this.resultCode = 4;
                        this.listener.onFailed(this);
                        this.completionCallback.onConfigCompleted(getActionId(), ShineProfile.ActionResult.FAILED, new Hashtable<>());
                        return;
                    }
                    this.streamingConfig.mNumberOfMappedEventPackets = response.numberOfMappedEventPackets;
                } else if (request instanceof GetHeartbeatIntervalRequest) {
                    GetHeartbeatIntervalRequest.Response response = ((GetHeartbeatIntervalRequest) request).getResponse();
                    if (response.status != 0) {
                        this.resultCode = 4;
                        this.listener.onFailed(this);
                        this.completionCallback.onConfigCompleted(getActionId(), ShineProfile.ActionResult.FAILED, new Hashtable<>());
                        return;
                    }
                    this.streamingConfig.mConnectionHeartbeatInterval = response.heartbeatInterval;
                }
                // Request types other than the two shown store nothing but still advance the
                // sequence.
                requestNextConfig();
            }
        }
    }

    /**
     * An unmatched class returns null, which sendRequest turns into failure code 6.
     */
    private BleRequest createRequest(Class<? extends BleRequest> type) {
        BleRequest request = null;
        if (type.equals(GetStreamingEventPacketsRequest.class)) {
            GetStreamingEventPacketsRequest eventPacketsRequest = new GetStreamingEventPacketsRequest();
            request = eventPacketsRequest;
            eventPacketsRequest.buildRequest();
        } else if (type.equals(GetHeartbeatIntervalRequest.class)) {
            GetHeartbeatIntervalRequest heartbeatIntervalRequest = new GetHeartbeatIntervalRequest();
            request = heartbeatIntervalRequest;
            heartbeatIntervalRequest.buildRequest();
        }
        return request;
    }

    // Reads the event packet count first, then the heartbeat interval, then reports the result.
    private void requestNextConfig() {
        BleRequest bleRequest;
        // currentRequest is only null before the first send, because sendRequest always sets it.
        if (this.currentRequest == null) {
            bleRequest = createRequest(GetStreamingEventPacketsRequest.class);
        } else if (this.currentRequest instanceof GetStreamingEventPacketsRequest) {
            bleRequest = createRequest(GetHeartbeatIntervalRequest.class);
        } else if (this.currentRequest instanceof GetHeartbeatIntervalRequest) {
            // Code 0 marks success, so hasFinished() returns true from here on.
            this.resultCode = 0;
            this.listener.onSucceeded(this);
            Hashtable<ShineProperty, Object> hashtable = new Hashtable<>();
            hashtable.put(ShineProperty.STREAMING_CONFIGURATION, this.streamingConfig);
            this.completionCallback.onConfigCompleted(getActionId(), ShineProfile.ActionResult.SUCCEEDED, hashtable);
            return;
        } else {
            // Any other current request type yields null, which makes sendRequest fail the action
            // with code 6.
            bleRequest = null;
        }
        sendRequest(bleRequest);
    }
}
