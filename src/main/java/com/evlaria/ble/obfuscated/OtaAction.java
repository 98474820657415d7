/*
 * Runs an over-the-air firmware transfer as a chain of BLE requests; each response in onResponse
 * picks the next request, which createRequest builds from the current offsets. After the start
 * request, an info request reports how many bytes the device already holds, and that count decides
 * whether to write from zero, verify, or seek and resume. Puts cover windows of up to 2048 bytes;
 * their bytes go out through OtaListener.sendChunk, and onDataProgress reports progress and chunk
 * completion. Failures go through finish, which sends a reset for nonzero codes and reports to
 * both the ActionListener and the OTACallback. Some put failures and EOF timeouts restart from a
 * fresh info request after one second, at most 10 times in all.
 */
package com.evlaria.ble.obfuscated;

import android.util.Log;

import com.evlaria.ble.shine.ActionID;
import com.evlaria.ble.shine.ShineProfile;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class OtaAction extends ShineAction {
    private static final String TAG = LogTags.getTag(OtaAction.class);
    /**
     * Offset of the data the device is taken to hold, used as the base for puts; each put starts
     * at bytesSent + chunkProgress.
     */
    private long bytesSent;
    /**
     * Bytes confirmed by final put responses since bytesSent was last set; cleared on each
     * successful info response and before verify.
     */
    private long chunkProgress;
    /**
     * Length reported by the device in info and offset responses, compared with
     * firmwareData.length to choose how to resume.
     */
    private long fileSize;
    private byte[] firmwareData;
    /**
     * Last fraction sent to onProgressUpdate, used to skip updates that change by 0.001 or less.
     */
    private float lastProgress = 0.0f;
    private OtaListener otaListener;
    private ShineProfile.OTACallback otaCallback;
    /**
     * Shared by put failures, data-progress failures and EOF timeouts, and never reset here, so
     * the limit of 10 applies to the whole transfer.
     */
    private int retryCount;
    private ScheduledExecutorService scheduler;
    private EofTimeoutTask timeoutTask;
    /**
     * Set when a reset is sent for a retry, so the reset's error callback leads to scheduleRetry
     * instead of being ignored.
     */
    private volatile boolean resetPending = false;
    /**
     * Replaced by a successful control response; OtaUtils.toSendInterval turns it into the pacing
     * value passed to sendChunk.
     */
    private float transferRate = 48.75f;
    /**
     * Target of the next seek request; set from fileSize and moved back 2048 bytes at a time when
     * a seek returns status 3.
     */
    private long nextOffset;

    /**
     * A delayed check that calls onEofTimeout unless invalidated; invalidating is how a newer
     * schedule disarms an older posted task.
     */
    class EofTimeoutTask implements Runnable {
        private BleRequest request;
        private boolean active;

        public EofTimeoutTask(BleRequest request) {
            this.request = request;
            this.active = true;
        }

        public void invalidate() {
            this.active = false;
        }

        @Override
        public void run() {
            if (this.active) {
                // onEofTimeout checks again that this request is still current and pending, so a
                // stale task does nothing.
                OtaAction.this.onEofTimeout(this.request);
            }
        }
    }

    public interface OtaListener {
        void onProgressUpdate(OtaAction action, float percentComplete, ShineProfile.OTACallback callback);

        void onTransferEnded(OtaAction action);

        void sendChunk(OtaAction action, byte[] chunk, float interval);
    }

    public OtaAction(ActionListener actionListener, ShineProfile.OTACallback otaCallback, OtaListener otaListener, byte[] firmwareData) {
        super(ActionID.OTA, "ota", actionListener);
        this.firmwareData = firmwareData;
        this.otaCallback = otaCallback;
        this.otaListener = otaListener;
    }

    @Override
    public void start() {
        super.start();
        sendRequest(createRequest(OtaStartRequest.class));
    }

    @Override
    public void stop() {
        if (this.currentRequest != null) {
            this.currentRequest.cancel();
            this.currentRequest = null;
        }
        finish(7);
    }

    /**
     * A nonzero first argument is a failure. During a put it triggers a reset followed by a retry,
     * up to 10 times, and otherwise ends with code 8.
     */
    public void onDataProgress(int success, int total, int current) {
        if (success != 0) {
            if (this.currentRequest instanceof OtaPutRequest) {
                OtaUtils.recordPutFailure();
                if (this.retryCount < 10) {
                    this.resetPending = true;
                    this.retryCount++;
                    this.otaListener.onTransferEnded(this);
                    sendRequest(createRequest(OtaResetRequest.class));
                } else {
                    this.otaListener.onTransferEnded(this);
                    finish(8);
                }
            } else {
                this.otaListener.onTransferEnded(this);
                finish(8);
            }
        } else {
            // Example: firmware of 10000 bytes, bytesSent 4096, chunkProgress 2048 and current
            // 1024 give (4096 + 3072) / 10000 = 0.7168, which is reported if it differs from the
            // last value by more than 0.001.
            long remaining = (long) this.firmwareData.length - this.bytesSent;
            if (remaining > 0) {
                long chunkTotal = this.chunkProgress + ((long) current);
                float totalProgress = ((float) (this.bytesSent + chunkTotal)) * 1.0f / ((float) this.firmwareData.length);
                if (Math.abs(this.lastProgress - totalProgress) > 0.001f || chunkTotal >= remaining) {
                    this.lastProgress = totalProgress;
                    this.otaListener.onProgressUpdate(this, totalProgress, this.otaCallback);
                }
            }
            // Once the chunk is fully written, a 5-second timer waits for the put's final response
            // and the transport is told to stop.
            if (((long) current) >= total) {
                scheduleEofTimeout(this.currentRequest);
                this.otaListener.onTransferEnded(this);
            }
        }
    }

    /**
     * The single-thread executor is created on first use; the retry runs sendRequest on that
     * thread, and its info request clears the offsets and reselects the resume path.
     */
    private void scheduleRetry() {
        if (this.scheduler == null) {
            this.scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        this.scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                OtaAction.this.sendRequest(OtaAction.this.createRequest(OtaInfoRequest.class));
            }
        }, 1000, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onError(BleRequest request, int error) {
        if (request != null && request.equals(this.currentRequest)) {
            super.onError(request, error);
            // Errors map to results as 1→1, 2→3 and 3→9. Other errors end the action only on a
            // complete request or a retry reset, and are otherwise ignored.
            if (error == 1) {
                finish(1);
            } else if (error == 2) {
                finish(3);
            } else if (error == 3) {
                finish(9);
            } else if (request instanceof OtaCompleteRequest) {
                // Any other error on the final complete request counts as success.
                finish(0);
            } else if ((request instanceof OtaResetRequest) && this.resetPending) {
                this.resetPending = false;
                scheduleRetry();
            }
        }
    }

    @Override
    public void onResponse(BleRequest request, int response) {
        if (request != null && request.equals(this.currentRequest)) {
            super.onResponse(request, response);
            if (response == 1) {
                finish(2);
            } else if (response == 2) {
                finish(3);
            } else if (request instanceof OtaControlRequest) {
                OtaControlRequest.Response controlResponse = ((OtaControlRequest) request).getResponse();
                // A nonzero control status keeps the previous rate but still goes on to the start
                // request.
                if (controlResponse.status == 0) {
                    this.transferRate = (float) controlResponse.transferRate;
                }
                sendRequest(createRequest(OtaStartRequest.class));
            } else if (request instanceof OtaStartRequest) {
                if (((OtaStartRequest) request).getResponse().status != 0) {
                    finish(4);
                } else {
                    sendRequest(createRequest(OtaInfoRequest.class));
                }
            } else if (request instanceof OtaInfoRequest) {
                OtaInfoRequest.Response infoResponse = ((OtaInfoRequest) request).getResponse();
                if (infoResponse.status != 0) {
                    finish(4);
                } else {
                    this.nextOffset = 0;
                    this.bytesSent = 0;
                    this.chunkProgress = 0;
                    this.fileSize = infoResponse.fileSize;
                    Class cls;
                    // Example with 100000 bytes of firmware: a device size of 0 or above 100000
                    // puts from zero, exactly 100000 verifies, and 30000 seeks with nextOffset
                    // 30000.
                    if (this.fileSize > ((long) this.firmwareData.length)) {
                        cls = OtaPutRequest.class;
                    } else if (this.fileSize <= 0) {
                        cls = OtaPutRequest.class;
                    } else if (this.fileSize == ((long) this.firmwareData.length)) {
                        cls = OtaVerifyRequest.class;
                    } else {
                        this.nextOffset = this.fileSize;
                        cls = OtaSeekRequest.class;
                    }
                    sendRequest(createRequest(cls));
                }
            } else if (request instanceof OtaSeekRequest) {
                OtaSeekRequest.Response seekResponse = ((OtaSeekRequest) request).getResponse();
                // Status 0 accepts the seek, status 3 backs off 2048 bytes (30000 → 27952 → …)
                // until at or below zero and then puts from zero, and any other status fails with
                // code 4.
                if (seekResponse.status == 0 || seekResponse.status == 3) {
                    if (seekResponse.status == 3) {
                        // Step back one chunk and try again
                        this.nextOffset = Math.max(0, this.nextOffset - 2048);
                        if (this.nextOffset <= 0) {
                            this.bytesSent = 0;
                            sendRequest(createRequest(OtaPutRequest.class));
                        } else {
                            sendRequest(createRequest(OtaSeekRequest.class));
                        }
                    } else {
                        // The accepted seek offset becomes the put base; if it equals the device
                        // size, putting resumes at once, otherwise offset requests follow.
                        this.bytesSent = this.nextOffset;
                        if (this.fileSize == this.bytesSent) {
                            sendRequest(createRequest(OtaPutRequest.class));
                        } else {
                            sendRequest(createRequest(OtaOffsetRequest.class));
                        }
                    }
                } else {
                    finish(4);
                }
            } else if (request instanceof OtaOffsetRequest) {
                OtaOffsetRequest.Response offsetResponse = ((OtaOffsetRequest) request).getResponse();
                if (offsetResponse.status != 0) {
                    finish(4);
                } else {
                    // The offset response refreshes fileSize; putting starts only once bytesSent
                    // reaches it, clamped down to that size, and otherwise another offset request
                    // is sent.
                    this.fileSize = offsetResponse.fileSize;
                    if (this.bytesSent >= this.fileSize) {
                        this.bytesSent = this.fileSize;
                        sendRequest(createRequest(OtaPutRequest.class));
                    } else {
                        sendRequest(createRequest(OtaOffsetRequest.class));
                    }
                }
            } else if (request instanceof OtaPutRequest) {
                OtaPutRequest otaPutRequest = (OtaPutRequest) request;
                OtaPutRequest.OtaPutResponse putResponse = otaPutRequest.getResponse();
                if (putResponse.status != 0) {
                    // Only errorCode 4 is retried; any other put error ends with code 4.
                    boolean isRetryable = putResponse.errorCode == 4;
                    if (isRetryable) {
                        OtaUtils.recordPutFailure();
                    }
                    if (!isRetryable || this.retryCount >= 10) {
                        this.otaListener.onTransferEnded(this);
                        finish(4);
                        return;
                    }
                    this.retryCount++;
                    this.otaListener.onTransferEnded(this);
                    scheduleRetry();
                } else if (otaPutRequest.finalResponseReceived) {
                    OtaUtils.recordPutSuccess();
                    this.chunkProgress += otaPutRequest.getLength();
                    // Example with 5000 bytes: puts of 2048 and 2048, then min(2048, 904) = 904,
                    // reach 5000 and move on to verify.
                    if (this.bytesSent + this.chunkProgress >= ((long) this.firmwareData.length)) {
                        this.chunkProgress = 0;
                        sendRequest(createRequest(OtaVerifyRequest.class));
                    } else {
                        sendRequest(createRequest(OtaPutRequest.class));
                    }
                } else {
                    long startOffset = otaPutRequest.getOffset();
                    long length = otaPutRequest.getLength();
                    // The whole array is passed when the window covers it all; otherwise a copy is
                    // made, with its end clamped to the array length.
                    byte[] toSend = startOffset == 0 && length == ((long) this.firmwareData.length) ? this.firmwareData : Arrays.copyOfRange(this.firmwareData, ByteUtils.longToInt(startOffset), Math.min(this.firmwareData.length, ByteUtils.longToInt(startOffset + length)));
                    this.otaListener.sendChunk(this, toSend, OtaUtils.toSendInterval(this.transferRate));
                }
            } else if (request instanceof OtaVerifyRequest) {
                OtaVerifyRequest.Response verifyResponse = ((OtaVerifyRequest) request).getResponse();
                // errorCode 5 resumes by seeking to the full firmware length, and a successful
                // seek there sets bytesSent to that length and sends a put.
                if (verifyResponse.status == 0 || verifyResponse.errorCode == 5) {
                    if (verifyResponse.errorCode == 5) {
                        this.fileSize = (long) this.firmwareData.length;
                        this.nextOffset = this.fileSize;
                        sendRequest(createRequest(OtaSeekRequest.class));
                    } else {
                        sendRequest(createRequest(OtaCompleteRequest.class));
                    }
                } else {
                    finish(4);
                }
            }
        }
    }

    /**
     * Each request is built from the fields at call time, so offsets must be updated before this
     * is called; an unmatched class returns null, which sendRequest fails with code 6.
     */
    private BleRequest createRequest(Class<? extends BleRequest> c) {
        BleRequest bleRequest = null;
        if (c.equals(OtaControlRequest.class)) {
            OtaControlRequest otaControlRequest = new OtaControlRequest();
            bleRequest = otaControlRequest;
            otaControlRequest.buildPayload();
        } else if (c.equals(OtaStartRequest.class)) {
            OtaStartRequest otaStartRequest = new OtaStartRequest();
            bleRequest = otaStartRequest;
            otaStartRequest.buildRequest();
        } else if (c.equals(OtaPutRequest.class)) {
            OtaPutRequest otaPutRequest = new OtaPutRequest();
            long startOffset = this.bytesSent + this.chunkProgress;
            // The window is at most 2048 bytes from bytesSent + chunkProgress, e.g. 4096 + 2048 =
            // 6144 on 7000 bytes gives length 856.
            long length = Math.min(2048, ((long) this.firmwareData.length) - startOffset);
            bleRequest = otaPutRequest;
            otaPutRequest.setRange(startOffset, length, this.firmwareData.length);
        } else if (c.equals(OtaVerifyRequest.class)) {
            OtaVerifyRequest otaVerifyRequest = new OtaVerifyRequest();
            bleRequest = otaVerifyRequest;
            otaVerifyRequest.buildRequest();
        } else if (c.equals(OtaCompleteRequest.class)) {
            OtaCompleteRequest otaCompleteRequest = new OtaCompleteRequest();
            bleRequest = otaCompleteRequest;
            otaCompleteRequest.buildRequest();
        } else if (c.equals(OtaInfoRequest.class)) {
            OtaInfoRequest otaInfoRequest = new OtaInfoRequest();
            bleRequest = otaInfoRequest;
            otaInfoRequest.buildRequest();
        } else if (c.equals(OtaOffsetRequest.class)) {
            // Reads from four bytes before the reported size, clamped to 0, so a fileSize of 3
            // reads from 0.
            long max = Math.max(0, this.fileSize - 4);
            bleRequest = new OtaOffsetRequest();
            OtaOffsetRequest otaOffsetRequest = (OtaOffsetRequest) bleRequest;
            otaOffsetRequest.setOffset(max);
        } else if (c.equals(OtaSeekRequest.class)) {
            bleRequest = new OtaSeekRequest();
            OtaSeekRequest otaSeekRequest = (OtaSeekRequest) bleRequest;
            // The seek carries the firmware data with the range from 0 to nextOffset.
            otaSeekRequest.setData(this.firmwareData, 0L, this.nextOffset, this.firmwareData.length);
        } else if (c.equals(OtaResetRequest.class)) {
            bleRequest = new OtaResetRequest();
            ((OtaResetRequest) bleRequest).setResetCode((short) 23131);
        }
        return bleRequest;
    }

    /**
     * Any code other than 0 reports failure; only success also calls onCompleted.
     */
    private void finish(int resultCode) {
        if (this.currentRequest instanceof OtaPutRequest) {
            this.otaListener.onTransferEnded(this);
        }
        // The reset becomes currentRequest through sendRequest before the result code is recorded.
        if (resultCode != 0) {
            sendRequest(createRequest(OtaResetRequest.class));
        }
        this.resultCode = resultCode;
        switch (this.resultCode) {
            // -1 is the unfinished value set by ShineAction, so finishing with it is logged and
            // then treated as a failure.
            case -1:
                Log.e(TAG, "onPhaseControllerFinish - UNKNOWN RESULT CODE");
                // falls through
            default:
                this.listener.onFailed(this);
                this.otaCallback.onOTACompleted(ShineProfile.ActionResult.FAILED);
                break;
            case 0:
                this.listener.onSucceeded(this);
                this.listener.onCompleted(this);
                this.otaCallback.onOTACompleted(ShineProfile.ActionResult.SUCCEEDED);
                break;
        }
    }

    /**
     * Posted tasks are not removed from the handler, so the previous task is invalidated to keep
     * it from firing.
     */
    private void scheduleEofTimeout(BleRequest request) {
        if (this.timeoutTask != null) {
            this.timeoutTask.invalidate();
            this.timeoutTask = null;
        }
        this.timeoutTask = new EofTimeoutTask(request);
        AppContext.getHandler().postDelayed(this.timeoutTask, 5000);
    }

    private void onEofTimeout(BleRequest request) {
        // A retry happens only if the same put is still current and pending and the action has not
        // finished.
        if (this.currentRequest != null && this.currentRequest.equals(request) && this.currentRequest.isPending() && this.resultCode == -1) {
            Log.w(TAG, "onEOFTimeoutTimerFired");
            if (this.retryCount < 10) {
                this.retryCount++;
                scheduleRetry();
            } else {
                finish(3);
            }
        }
    }
}
