package com.evlaria.ble.obfuscated;

import com.evlaria.ble.shine.ActionID;
import com.evlaria.ble.shine.ShineProfile;

import java.util.List;

/**
 * Sends a fixed list of requests one at a time and stops at the first failure. The callback always
 * receives the full list.
 */
public class SequentialAction extends ShineAction {
    public static interface Callback {
        void onComplete(final ShineAction action, final List<BleRequest> requests, final ShineProfile.ActionResult result);
    }

    private static final String TAG = LogTags.getTag(SequentialAction.class);

    private List<BleRequest> requests;
    private int requestCount;
    private int index;
    private Callback callback;

    public SequentialAction(final ActionID actionId, final String name, final List<BleRequest> requests, final ActionListener listener, final Callback callback) {
        super(actionId, name, listener);
        this.requests = requests;
        // The count is taken once at construction, so later changes to the list are not seen.
        this.requestCount = this.requests.size();
        this.index = 0;
        this.callback = callback;
    }

    @Override
    public void start() {
        super.start();
        sendNext();
    }

    @Override
    public void stop() {
        super.stop();
        callback.onComplete(this, requests, ShineProfile.ActionResult.INTERRUPTED);
    }

    @Override
    public void onError(final BleRequest request, final int error) {
        if (request != null && request.equals(currentRequest)) {
            super.onError(request, error);

            // Notify the caller that this action has failed and then stop.
            if (error == 1) {
                resultCode = 1;
                listener.onFailed(this);
                callback.onComplete(this, requests, ShineProfile.ActionResult.FAILED);
            } else if (error == 2) {
                resultCode = 3;
                listener.onFailed(this);
                callback.onComplete(this, requests, ShineProfile.ActionResult.TIMED_OUT);
            } else if (error == 3) {
                resultCode = 9;
                listener.onFailed(this);
                callback.onComplete(this, requests, ShineProfile.ActionResult.UNSUPPORTED);
            } else {
                // See if this request is still pending.
                if (request.isPending()) {
                    // Yes, keep waiting for it.
                } else {
                    sendNext();
                }
            }
        }
    }

    @Override
    public void onResponse(final BleRequest request, final int result) {
        if (request != null && request.equals(currentRequest)) {
            super.onResponse(request, result);

            // Notify the caller that this action has failed and then stop.
            if (result == 1) {
                resultCode = 2;
                listener.onFailed(this);
                callback.onComplete(this, requests, ShineProfile.ActionResult.FAILED);
            } else if (result == 2) {
                resultCode = 3;
                listener.onFailed(this);
                callback.onComplete(this, requests, ShineProfile.ActionResult.TIMED_OUT);
            } else {
                // See if the request was successful.
                if (request.getResult() != null && request.getResult().status == 0) {
                    // Yes, continue with this sequential action.
                    sendNext();
                } else {
                    // No, stop this sequential action.
                    resultCode = 4;
                    listener.onFailed(this);
                    callback.onComplete(this, requests, ShineProfile.ActionResult.FAILED);
                }
            }
        }
    }

    private void sendNext() {
        // index moves past each request as it is sent. Once it equals the count, the last reply
        // completes the action. An empty list succeeds straight away on start.
        if (index < requestCount) {
            sendRequest(requests.get(index));
            index++;
        } else if (index == requestCount) {
            setResultCode(0);
            getListener().onSucceeded(this);
            callback.onComplete(this, requests, ShineProfile.ActionResult.SUCCEEDED);
        } else {
            resultCode = 6;
            listener.onFailed(this);
            callback.onComplete(this, requests, ShineProfile.ActionResult.INTERNAL_ERROR);
        }
    }
}
