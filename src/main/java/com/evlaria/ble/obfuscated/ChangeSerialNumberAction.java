package com.evlaria.ble.obfuscated;

import com.evlaria.ble.shine.ActionID;
import com.evlaria.ble.shine.ShineProfile;

import java.util.Hashtable;

/**
 * Reads the serial number state and then either checks it or writes it, reporting one outcome
 * through both the listener and the configuration callback.
 */
public class ChangeSerialNumberAction extends ShineAction {
    private ShineProfile.ConfigurationCallback configCallback;
    private String serialNumber;
    private String oldSerialNumber;
    private boolean serialVerified = false;

    public ChangeSerialNumberAction(ShineAction.ActionListener listener, ShineProfile.ConfigurationCallback callback, String sn, String oldSn) {
        super(ActionID.CHANGE_SERIAL_NUMBER, "changeSerialNumber", listener);
        configCallback = callback;
        serialNumber = sn;
        oldSerialNumber = oldSn;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public void start() {
        super.start();
        advance();
    }

    @Override
    public void stop() {
        super.stop();
        // Interruption is reported to the configuration callback after the base stop runs.
        configCallback.onConfigCompleted(getActionId(), ShineProfile.ActionResult.INTERRUPTED, new Hashtable<>());
    }

    @Override
    public void onError(BleRequest request, int error) {
        // Events for any request other than the one in flight are ignored, so late replies cannot
        // advance the sequence.
        if (request != null && request.equals(currentRequest)) {
            super.onError(request, error);

            // Notify the caller that this action has failed and then stop.
            if (error == 1) {
                resultCode = 1;
                listener.onFailed(this);
                configCallback.onConfigCompleted(getActionId(), ShineProfile.ActionResult.FAILED, new Hashtable<>());
            } else if (error == 2) {
                resultCode = 3;
                listener.onFailed(this);
                configCallback.onConfigCompleted(getActionId(), ShineProfile.ActionResult.TIMED_OUT, new Hashtable<>());
            } else if (error == 3) {
                resultCode = 9;
                listener.onFailed(this);
                configCallback.onConfigCompleted(getActionId(), ShineProfile.ActionResult.UNSUPPORTED, new Hashtable<>());
            } else {
                // Other error codes are not treated as failures. The check and set steps still
                // move on to their completion step.
                if (request instanceof SerialNumberCheckRequest) {
                    advance();
                }
                if (request instanceof SerialNumberSetRequest) {
                    advance();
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
                configCallback.onConfigCompleted(getActionId(), ShineProfile.ActionResult.FAILED, new Hashtable<>());
            } else if (result == 2) {
                resultCode = 3;
                listener.onFailed(this);
                configCallback.onConfigCompleted(getActionId(), ShineProfile.ActionResult.TIMED_OUT, new Hashtable<>());
            } else if (request instanceof SerialNumberGetRequest) {
                final SerialNumberGetRequest.Result readResult = ((SerialNumberGetRequest) request).readResult();
                if (readResult.errorCode != 0) {
                    resultCode = 4;
                    listener.onFailed(this);
                    configCallback.onConfigCompleted(getActionId(), ShineProfile.ActionResult.FAILED, new Hashtable<>());
                } else {
                    serialVerified = readResult.verified;
                    advance();
                }
            }
        }
    }

    private void advance() {
        BleRequest nextRequest = null;
        if (currentRequest == null) {
            // This one old serial value skips the read and writes the new serial directly.
            if( oldSerialNumber.equals( "9876543210" ) ){
                nextRequest = createRequest(SerialNumberSetRequest.class);
            }else{
                nextRequest = createRequest(SerialNumberGetRequest.class);
            }
        } else if (currentRequest instanceof SerialNumberGetRequest) {
            // An already verified serial leaves nextRequest null, and that null is still passed to
            // sendRequest.
            if( !serialVerified ) {
                nextRequest = createRequest(SerialNumberCheckRequest.class);
            }
        } else if (currentRequest instanceof SerialNumberCheckRequest) {
            resultCode = 0;
            listener.onSucceeded(this);
            configCallback.onConfigCompleted(getActionId(), ShineProfile.ActionResult.SUCCEEDED, new Hashtable<>());
            return;
        } else if (currentRequest instanceof SerialNumberSetRequest) {
            resultCode = 0;
            listener.onSucceeded(this);
            // The set path calls onStarted after onSucceeded, unlike the check path.
            listener.onStarted(this);
            configCallback.onConfigCompleted(getActionId(), ShineProfile.ActionResult.SUCCEEDED, new Hashtable<>());
            return;
        }
        sendRequest(nextRequest);
    }

    private BleRequest createRequest(Class<? extends BleRequest> cls) {
        BleRequest req = null;
        if (cls.equals(SerialNumberGetRequest.class)) {
            req = new SerialNumberGetRequest();
            ((SerialNumberGetRequest) req).buildPayload();
        } else if( cls.equals(SerialNumberCheckRequest.class) ) {
            req = new SerialNumberCheckRequest();
            // A request that does not match the target serial is dropped, so null is returned to
            // advance.
            if (!((SerialNumberCheckRequest) req).matchesSerial( serialNumber)) {
                req = null;
            }
        } else if (cls.equals(SerialNumberSetRequest.class)) {
            req = new SerialNumberSetRequest();
            if (!((SerialNumberSetRequest) req).matchesSerial(serialNumber)) {
                req = null;
            }
        }
        return req;
    }
}
