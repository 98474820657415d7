package com.evlaria.ble.shine;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.evlaria.ble.obfuscated.ActivateRequest;
import com.evlaria.ble.obfuscated.AppContext;
import com.evlaria.ble.obfuscated.BleRequest;
import com.evlaria.ble.obfuscated.ButtonConfigRequest;
import com.evlaria.ble.obfuscated.ClockRequest;
import com.evlaria.ble.obfuscated.CommandResult;
import com.evlaria.ble.obfuscated.ConfigRequest;
import com.evlaria.ble.obfuscated.ConnectionParametersRequest;
import com.evlaria.ble.obfuscated.CustomCommandAction;
import com.evlaria.ble.obfuscated.CustomCommandRequest;
import com.evlaria.ble.obfuscated.CustomModeCommand;
import com.evlaria.ble.obfuscated.DeviceInfoRequest;
import com.evlaria.ble.obfuscated.DisplayPairAnimationRequest;
import com.evlaria.ble.obfuscated.EventMappingRequest;
import com.evlaria.ble.obfuscated.FileTransferCommand;
import com.evlaria.ble.obfuscated.FirmwareVersions;
import com.evlaria.ble.obfuscated.FlRequest;
import com.evlaria.ble.obfuscated.GetStreamingConfigAction;
import com.evlaria.ble.obfuscated.GroupIdRequest;
import com.evlaria.ble.obfuscated.LedRequest;
import com.evlaria.ble.obfuscated.OtaAction;
import com.evlaria.ble.obfuscated.SecureFlashRequest;
import com.evlaria.ble.obfuscated.SequentialAction;
import com.evlaria.ble.obfuscated.ShineAction;
import com.evlaria.ble.obfuscated.SyncAction;
import com.evlaria.ble.obfuscated.UnmapAllEventActionsRequest;
import com.evlaria.ble.setting.custommode.CustomModeSettings;
import com.evlaria.ble.setting.customcmd.CustomCommandResponse;
import com.evlaria.ble.setting.flashlink.CustomModeEnum;
import com.evlaria.ble.setting.flashlink.FlashButtonMode;
import com.evlaria.ble.shine.controller.ConfigurationSession;
import com.evlaria.ble.shine.result.SyncResult;
import com.evlaria.ble.util.MutableBoolean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The GATT link to one button, on which the actions run. Actions may run side by side, but their
 * requests go out one at a time: a request is written to its characteristic, its write result goes
 * to request.onError and action.onError (0 written, 1 failed, 2 timed out, 3 unsupported), and the
 * notifications that follow go to request.onResponse and action.onResponse (0, or 2 when the
 * request's timeout passes first), until the request is no longer pending. Every GATT callback is
 * handled on the main looper.
 */
public class ShineProfile implements ShineAction.ActionListener, OtaAction.OtaListener, SyncAction.PageListener {
    public enum State {
        CLOSED,
        CONNECTING,
        CONNECTED
    }

    public enum ActionResult {SUCCEEDED, FAILED, TIMED_OUT, UNSUPPORTED, INTERRUPTED, INTERNAL_ERROR}

    public interface ConfigurationCallback {
        void onConfigCompleted(ActionID actionID, ActionResult result, Hashtable<ShineProperty, Object> properties);
    }

    public interface ConnectionCallback {
        void onConnectionStateChanged(ShineProfile profile, State state);
    }

    public interface OTACallback {
        void onOTACompleted(ActionResult result);

        void onOTAProgressChanged(float progress);
    }

    public interface StreamingCallback {
        void onStreamingStarted(ActionResult result);

        void onStreamingButtonEvent(int code);

        void onStreamingStopped(ActionResult result);

        void onHeartbeatReceived();
    }

    public interface SyncCallback {
        void onSyncDataRead(SyncResult result, Bundle extra, MutableBoolean stop);

        void onSyncCompleted(ActionResult result);
    }

    public interface CustomCommandResponseCallback {
        void onResponseReceived(CustomCommandResponse response);
    }

    static final UUID SERVICE = UUID.fromString("3dda0001-957f-7d4a-34a6-74696673696d");
    /**
     * OTA image packets go to their own characteristic (chosen; the app's code names none).
     */
    static final String DATA_CHARACTERISTIC = "3dda0004-957f-7d4a-34a6-74696673696d";
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID MODEL_NUMBER = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    /**
     * Unsolicited notifications on the configuration characteristic, beside the GET replies (3):
     * [4, press code] while streaming and [5] as heartbeat; streaming is switched with [2, 9, 3,
     * on]. All chosen.
     */
    static final byte STREAM_EVENT = 4;
    static final byte STREAM_HEARTBEAT = 5;
    private static final int WRITE_TIMEOUT_MS = 5000;
    private static final int PACKET_SIZE = 20;

    private final ShineDevice device;
    private final ConnectionCallback connectionCallback;
    private final Handler handler = AppContext.getHandler();
    private BluetoothGatt gatt;
    private State state = State.CLOSED;
    private String modelNumber;
    private String firmwareVersion;
    private final LinkedList<Runnable> setupSteps = new LinkedList<>();

    private final List<ShineAction> actions = new ArrayList<>();
    private final LinkedList<Object[]> queue = new LinkedList<>();
    private ShineAction inFlightAction;
    private BleRequest inFlight;
    private boolean awaitingWrite;
    private final List<Object[]> early = new ArrayList<>();
    private StreamingAction streaming;
    private ChunkWriter chunkWriter;
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            onRequestTimeout();
        }
    };

    ShineProfile(ShineDevice device, ConnectionCallback connectionCallback) {
        this.device = device;
        this.connectionCallback = connectionCallback;
    }

    /**
     * Returns false when the platform cannot start the connection.
     */
    boolean connect(Context context, boolean autoConnect, BluetoothDevice bluetoothDevice) {
        state = State.CONNECTING;
        gatt = bluetoothDevice.connectGatt(context, autoConnect, gattCallback);
        if (gatt == null) {
            state = State.CLOSED;
        }
        return gatt != null;
    }

    public ShineDevice getDevice() {
        return device;
    }

    public State getState() {
        return state;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    /**
     * Family 3 is the FL line and 5 the SV line (as FirmwareVersions gates them); 8 any other
     * model. The mapping is chosen.
     */
    public int getDeviceFamily() {
        if (modelNumber != null && modelNumber.startsWith("FL")) {
            return 3;
        }
        if (modelNumber != null && modelNumber.startsWith("SV")) {
            return 5;
        }
        return 8;
    }

    /**
     * Stops every action and disconnects; the connection callback then reports CLOSED.
     */
    public void close() {
        if (state == State.CLOSED && gatt == null) {
            return;
        }
        stopAll();
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        state = State.CLOSED;
        handler.post(new Runnable() {
            @Override
            public void run() {
                connectionCallback.onConnectionStateChanged(ShineProfile.this, State.CLOSED);
            }
        });
    }

    public boolean isStreaming() {
        return streaming != null && streaming.started;
    }

    public Set<ActionID> getCurrentActions() {
        Set<ActionID> ids = new LinkedHashSet<>();
        for (ShineAction action : actions) {
            ids.add(action.getActionId());
        }
        return ids;
    }

    public void interrupt(ActionID actionId) {
        for (ShineAction action : new ArrayList<>(actions)) {
            if (action.getActionId() == actionId) {
                action.stop();
            }
        }
    }

    public boolean activate(ConfigurationCallback callback) {
        ActivateRequest request = new ActivateRequest();
        request.buildPayload();
        return runSequence(ActionID.ACTIVATE, "activate", callback, request);
    }

    public boolean playAnimation(ConfigurationCallback callback) {
        DisplayPairAnimationRequest request = new DisplayPairAnimationRequest();
        request.buildPayload();
        return runSequence(ActionID.ANIMATE, "animate", callback, request);
    }

    public boolean startButtonAnimation(short animation, short repeat, ConfigurationCallback callback) {
        LedRequest request = new LedRequest();
        request.setAnimation(animation, repeat);
        return runSequence(ActionID.ANIMATE, "animate", callback, request);
    }

    public boolean stopPlayingAnimation(ConfigurationCallback callback) {
        LedRequest request = new LedRequest();
        request.setStop();
        return runSequence(ActionID.STOP_ANIMATING, "stopAnimating", callback, request);
    }

    public boolean addGroupId(short groupId, ConfigurationCallback callback) {
        GroupIdRequest request = new GroupIdRequest();
        request.setGroupId(groupId);
        return runSequence(ActionID.ADD_GROUP_ID, "addGroupId", callback, request);
    }

    public boolean setPasscode(byte[] passcode, ConfigurationCallback callback) {
        SecureFlashRequest request = new SecureFlashRequest();
        request.setPasscode(passcode);
        return runSequence(ActionID.SET_PASSCODE, "setPasscode", callback, request);
    }

    public boolean readRssi(ConfigurationCallback callback) {
        return runSequence(ActionID.READ_REMOTE_RSSI, "readRemoteRssi", callback, new RssiRequest());
    }

    public boolean setWristFlickState(boolean enabled, ConfigurationCallback callback) {
        FlRequest request = new FlRequest();
        request.setEnabled(enabled);
        return runSequence(ActionID.SET_WRIST_FLICK_STATE, "setWristFlickState", callback, request);
    }

    public boolean getWristFlickState(ConfigurationCallback callback) {
        FlRequest request = new FlRequest();
        request.buildRequest();
        return runSequence(ActionID.GET_WRIST_FLICK_STATE, "getWristFlickState", callback, request);
    }

    public boolean setFlashButtonMode(FlashButtonMode mode, ConfigurationCallback callback) {
        ButtonConfigRequest request = new ButtonConfigRequest();
        request.setMode(mode.getId());
        return runSequence(ActionID.SET_FLASH_BUTTON_MODE, "setFlashButtonMode", callback, request);
    }

    public boolean getFlashButtonMode(ConfigurationCallback callback) {
        ButtonConfigRequest request = new ButtonConfigRequest();
        request.buildRequest();
        return runSequence(ActionID.GET_FLASH_BUTTON_MODE, "getFlashButtonMode", callback, request);
    }

    public boolean setConnectionParameters(ShineConnectionParameters parameters, ConfigurationCallback callback) {
        ConnectionParametersRequest request = new ConnectionParametersRequest();
        request.setParameters(parameters);
        return runSequence(ActionID.SET_CONNECTION_PARAMETERS, "setConnectionParameters", callback, request);
    }

    public boolean getConnectionParameters(ConfigurationCallback callback) {
        ConnectionParametersRequest request = new ConnectionParametersRequest();
        request.buildRequest();
        return runSequence(ActionID.GET_CONNECTION_PARAMETERS, "getConnectionParameters", callback, request);
    }

    public boolean setDeviceConfiguration(ConfigurationSession session, ConfigurationCallback callback) {
        ClockRequest request = new ClockRequest();
        request.setConfiguration(session);
        return runSequence(ActionID.SET_CONFIGURATION, "setConfiguration", callback, request);
    }

    public boolean getDeviceConfiguration(ConfigurationCallback callback) {
        DeviceInfoRequest request = new DeviceInfoRequest();
        request.buildRequest();
        return runSequence(ActionID.GET_CONFIGURATION, "getConfiguration", callback, request);
    }

    public boolean getStreamingConfiguration(ConfigurationCallback callback) {
        return run(new GetStreamingConfigAction(this, callback));
    }

    public boolean streamUserInputEvents(StreamingCallback callback) {
        if (streaming != null || state != State.CONNECTED) {
            return false;
        }
        streaming = new StreamingAction(callback);
        return run(streaming);
    }

    public boolean unmapEvent(CustomModeEnum.MemEventNumber event, ConfigurationCallback callback) {
        EventMappingRequest request = new EventMappingRequest();
        request.setUnmap(event.getId());
        return runSequence(ActionID.UNMAP_EVENT, "unmapEvent", callback, request);
    }

    public boolean mapEventAnimations(ShineEventAnimationMapping[] mappings, ConfigurationCallback callback) {
        BleRequest[] requests = new BleRequest[mappings.length];
        for (int i = 0; i < mappings.length; i++) {
            EventMappingRequest request = new EventMappingRequest();
            request.setMapping(mappings[i].values);
            requests[i] = request;
        }
        return runSequence(ActionID.MAP_EVENT_ANIMATION, "mapEventAnimation", callback, requests);
    }

    public boolean setCustomMode(CustomModeSettings settings, ConfigurationCallback callback) {
        if (settings == null) {
            return false;
        }
        CustomModeCommand request = new CustomModeCommand();
        request.setSettings(settings);
        return runSequence(ActionID.SET_CUSTOM_MODE, "setCustomMode", callback, request);
    }

    public boolean unmapAllEvents(ConfigurationCallback callback) {
        UnmapAllEventActionsRequest request = new UnmapAllEventActionsRequest();
        request.buildPayload();
        return runSequence(ActionID.UNMAP_ALL_EVENTS, "unmapAllEvents", callback, request);
    }

    public boolean executeCustomCommand(byte[] command, String characteristicUuid, int timeoutMs, boolean completesOnReceive,
                                        CustomCommandResponseCallback responseCallback, ConfigurationCallback callback) {
        return run(new CustomCommandAction(command, characteristicUuid, timeoutMs, completesOnReceive,
                ActionID.EXECUTE_CUSTOM_COMMAND, "executeCustomCommand", this, responseCallback, callback));
    }

    public boolean ota(byte[] firmware, OTACallback callback) {
        return run(new OtaAction(this, callback, this, firmware));
    }

    public boolean sync(SyncCallback callback) {
        return run(new SyncAction(this, callback, this));
    }

    private boolean runSequence(final ActionID id, String name, final ConfigurationCallback callback, BleRequest... requests) {
        return run(new SequentialAction(id, name, new ArrayList<>(Arrays.asList(requests)), this, new SequentialAction.Callback() {
            @Override
            public void onComplete(ShineAction action, List<BleRequest> requests, ActionResult result) {
                Hashtable<ShineProperty, Object> properties = new Hashtable<>();
                if (result == ActionResult.SUCCEEDED && !requests.isEmpty()) {
                    addProperties(requests.get(requests.size() - 1), properties);
                }
                callback.onConfigCompleted(id, result, properties);
            }
        }));
    }

    /**
     * Puts what a GET request read into the table under its key.
     */
    static void addProperties(BleRequest request, Hashtable<ShineProperty, Object> properties) {
        if (request instanceof RssiRequest) {
            properties.put(ShineProperty.RSSI, ((RssiRequest) request).rssi);
        } else if (request instanceof DeviceInfoRequest) {
            properties.put(ShineProperty.SHINE_CONFIGURATION_SESSION, ((DeviceInfoRequest) request).getResponse().session);
        } else if (request instanceof FlRequest && request.getResult() != null) {
            properties.put(ShineProperty.WRIST_FLICK_STATE, ((FlRequest) request).getResponse().enabled);
        } else if (request instanceof ConnectionParametersRequest && request.getResult() != null) {
            properties.put(ShineProperty.CONNECTION_PARAMETERS, ((ConnectionParametersRequest) request).getResponse().parameters);
        } else if (request instanceof ButtonConfigRequest && request.getResult() != null) {
            properties.put(ShineProperty.FLASH_BUTTON_MODE, ((ButtonConfigRequest) request).getResponse().mode);
        }
    }

    /**
     * Starts the action when the link is up; false, with no callback to come, when it is not.
     */
    private boolean run(ShineAction action) {
        if (state != State.CONNECTED) {
            return false;
        }
        actions.add(action);
        action.start();
        return true;
    }

    private void stopAll() {
        for (ShineAction action : new ArrayList<>(actions)) {
            action.stop();
        }
        queue.clear();
        clearInFlight();
    }

    // ShineAction.ActionListener

    @Override
    public void onRequest(final ShineAction action, final BleRequest request) {
        // OtaAction retries from its own timer thread.
        if (Looper.myLooper() != handler.getLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onRequest(action, request);
                }
            });
            return;
        }
        // An action that sends its next request has done with the one still waiting for a reply.
        if (action != null && action == inFlightAction && !awaitingWrite) {
            clearInFlight();
        }
        queue.add(new Object[]{action, request});
        sendNext();
    }

    @Override
    public void onStarted(ShineAction action) {
    }

    @Override
    public void onSucceeded(ShineAction action) {
        end(action);
    }

    @Override
    public void onFailed(ShineAction action) {
        end(action);
    }

    @Override
    public void onCancelled(ShineAction action) {
        end(action);
    }

    @Override
    public void onCompleted(ShineAction action) {
        end(action);
    }

    private void end(ShineAction action) {
        actions.remove(action);
        if (action == streaming) {
            streaming = null;
        }
        if (action == inFlightAction && awaitingWrite) {
            // The write still occupies the link; its result is taken without the action.
            inFlightAction = null;
        } else if (action == inFlightAction) {
            clearInFlight();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sendNext();
                }
            });
        }
    }

    // OtaAction.OtaListener and SyncAction.PageListener

    @Override
    public void sendChunk(OtaAction action, byte[] chunk, float interval) {
        chunkWriter = new ChunkWriter(action, chunk, (long) interval);
        chunkWriter.writeNext();
    }

    @Override
    public void onProgressUpdate(OtaAction action, float progress, OTACallback callback) {
        callback.onOTAProgressChanged(progress);
    }

    @Override
    public void onTransferEnded(OtaAction action) {
        if (chunkWriter != null) {
            handler.removeCallbacks(chunkWriter);
            chunkWriter = null;
        }
    }

    @Override
    public void onPageReceived(SyncAction action, SyncResult result, Bundle bundle, MutableBoolean stop, SyncCallback callback) {
        callback.onSyncDataRead(result, bundle, stop);
    }

    // The transport

    private void sendNext() {
        if (inFlight != null || queue.isEmpty()) {
            return;
        }
        Object[] next = queue.poll();
        inFlightAction = (ShineAction) next[0];
        inFlight = (BleRequest) next[1];
        awaitingWrite = true;
        BleRequest request = inFlight;
        if (firmwareVersion != null && !FirmwareVersions.isRequestSupported(firmwareVersion, device.getSerialNumber(), request)) {
            onWritten(3);
            return;
        }
        boolean started;
        if (request instanceof RssiRequest) {
            started = gatt != null && state == State.CONNECTED && gatt.readRemoteRssi();
        } else {
            started = write(request.getCharacteristicUUID(), request.getPayload());
        }
        if (!started) {
            onWritten(1);
        } else if (request == inFlight && awaitingWrite) {
            handler.postDelayed(timeoutTask, WRITE_TIMEOUT_MS);
            // The device restarts on the switch to a new image before it can answer the write.
            if (FirmwareVersions.requiresSpecialHandling(request, this, firmwareVersion)) {
                onWritten(0);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private boolean write(String uuid, byte[] value) {
        if (gatt == null || state != State.CONNECTED || uuid == null || value == null) {
            return false;
        }
        BluetoothGattService service = gatt.getService(SERVICE);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(UUID.fromString(uuid));
        if (characteristic == null) {
            return false;
        }
        characteristic.setValue(value);
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * The write of the request in flight has ended with code.
     */
    private void onWritten(int code) {
        handler.removeCallbacks(timeoutTask);
        ShineAction action = inFlightAction;
        BleRequest request = inFlight;
        awaitingWrite = false;
        request.onError(code);
        if (code != 0 || !request.isPending()) {
            clearInFlight();
        } else if (request.getTimeout() > 0) {
            handler.postDelayed(timeoutTask, request.getTimeout());
        }
        if (action != null) {
            action.onError(request, code);
        }
        List<Object[]> replies = new ArrayList<>(early);
        early.clear();
        for (Object[] reply : replies) {
            if (inFlight == request && !awaitingWrite) {
                onNotification((String) reply[0], (byte[]) reply[1]);
            }
        }
        sendNext();
    }

    private void onNotification(String uuid, byte[] data) {
        if (ConfigRequest.CONFIG_CHARACTERISTIC.equals(uuid) && data.length > 0
                && (data[0] == STREAM_EVENT || data[0] == STREAM_HEARTBEAT)) {
            if (streaming != null && streaming.started) {
                if (data[0] == STREAM_HEARTBEAT) {
                    streaming.callback.onHeartbeatReceived();
                } else if (data.length > 1) {
                    streaming.callback.onStreamingButtonEvent(data[1] & 0xff);
                }
            }
            return;
        }
        if (inFlight == null) {
            return;
        }
        // A reply can come before the write is confirmed; it is handled after that.
        if (awaitingWrite) {
            early.add(new Object[]{uuid, data});
            return;
        }
        ShineAction action = inFlightAction;
        BleRequest request = inFlight;
        handler.removeCallbacks(timeoutTask);
        request.onResponse(uuid, data);
        if (request.isPending()) {
            if (request.getTimeout() > 0) {
                handler.postDelayed(timeoutTask, request.getTimeout());
            }
            // A file read answers only once its last data has come.
            if (request instanceof FileTransferCommand) {
                return;
            }
        } else {
            clearInFlight();
        }
        if (action != null) {
            action.onResponse(request, 0);
        }
        sendNext();
    }

    private void onRequestTimeout() {
        if (inFlight == null) {
            return;
        }
        if (awaitingWrite) {
            onWritten(2);
            return;
        }
        ShineAction action = inFlightAction;
        BleRequest request = inFlight;
        clearInFlight();
        if (action != null) {
            action.onResponse(request, 2);
        }
        sendNext();
    }

    private void clearInFlight() {
        handler.removeCallbacks(timeoutTask);
        early.clear();
        inFlight = null;
        inFlightAction = null;
        awaitingWrite = false;
    }

    /**
     * Writes an OTA chunk in packets, one at a time, interval ms apart, and tells the action how
     * far it has come.
     */
    private class ChunkWriter implements Runnable {
        final OtaAction action;
        final byte[] chunk;
        final long interval;
        int written;
        int pending;

        ChunkWriter(OtaAction action, byte[] chunk, long interval) {
            this.action = action;
            this.chunk = chunk;
            this.interval = interval;
        }

        void writeNext() {
            pending = Math.min(PACKET_SIZE, chunk.length - written);
            if (!write(DATA_CHARACTERISTIC, Arrays.copyOfRange(chunk, written, written + pending))) {
                onPacketWritten(false);
            }
        }

        void onPacketWritten(boolean ok) {
            if (!ok) {
                chunkWriter = null;
                action.onDataProgress(1, chunk.length, written);
                return;
            }
            written += pending;
            action.onDataProgress(0, chunk.length, written);
            if (chunkWriter == this && written < chunk.length) {
                handler.postDelayed(this, interval);
            }
        }

        @Override
        public void run() {
            writeNext();
        }
    }

    /**
     * Reads the link's RSSI; it takes the place of a write in the queue.
     */
    static class RssiRequest extends BleRequest {
        int rssi;
        private CommandResult result;

        @Override
        public String getName() {
            return "readRemoteRssi";
        }

        @Override
        public CommandResult getResult() {
            return result;
        }

        void onRssi(int rssi, boolean ok) {
            this.rssi = rssi;
            result = new CommandResult();
            result.status = (byte) (ok ? 0 : 1);
            done = true;
        }
    }

    /**
     * Switches streaming of presses on, then stays among the current actions until interrupted,
     * which switches it off.
     */
    private class StreamingAction extends ShineAction {
        final StreamingCallback callback;
        boolean started;

        StreamingAction(StreamingCallback callback) {
            super(ActionID.STREAM_USER_INPUT_EVENTS, "streamUserInputEvents", ShineProfile.this);
            this.callback = callback;
        }

        @Override
        public void start() {
            sendRequest(switchRequest(true));
        }

        @Override
        public void stop() {
            boolean wasStarted = started;
            started = false;
            super.stop();
            if (wasStarted) {
                onRequest(null, switchRequest(false));
            }
            callback.onStreamingStopped(ActionResult.INTERRUPTED);
        }

        @Override
        public void onError(BleRequest request, int code) {
            if (request != currentRequest) {
                return;
            }
            if (code == 0) {
                started = true;
                currentRequest = null;
                callback.onStreamingStarted(ActionResult.SUCCEEDED);
                return;
            }
            resultCode = code == 2 ? 3 : code == 3 ? 9 : 1;
            listener.onFailed(this);
            callback.onStreamingStarted(code == 2 ? ActionResult.TIMED_OUT : code == 3 ? ActionResult.UNSUPPORTED : ActionResult.FAILED);
        }

        private BleRequest switchRequest(boolean on) {
            CustomCommandRequest request = new CustomCommandRequest();
            request.configure(null, new byte[]{2, 9, 3, (byte) (on ? 1 : 0)}, ConfigRequest.CONFIG_CHARACTERISTIC, 0, false);
            return request;
        }
    }

    // GATT callbacks, each handed to the main looper

    private void onConnectionChange(int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED && state == State.CONNECTING) {
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt != null) {
            close();
        }
    }

    /**
     * Switches on notifications of the configuration and file characteristics, reads the model
     * and firmware from the Device Information service where there is one, then reports CONNECTED.
     */
    @SuppressWarnings("deprecation")
    private void onServicesDiscovered() {
        BluetoothGattService service = gatt.getService(SERVICE);
        if (service == null) {
            close();
            return;
        }
        for (String uuid : new String[]{ConfigRequest.CONFIG_CHARACTERISTIC, FileTransferCommand.FILE_CHARACTERISTIC}) {
            final BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
            if (characteristic == null) {
                continue;
            }
            gatt.setCharacteristicNotification(characteristic, true);
            final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC);
            if (descriptor != null) {
                setupSteps.add(new Runnable() {
                    @Override
                    public void run() {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        if (!gatt.writeDescriptor(descriptor)) {
                            nextSetupStep();
                        }
                    }
                });
            }
        }
        BluetoothGattService information = gatt.getService(DEVICE_INFORMATION);
        for (UUID uuid : new UUID[]{MODEL_NUMBER, FIRMWARE_REVISION}) {
            final BluetoothGattCharacteristic characteristic = information == null ? null : information.getCharacteristic(uuid);
            if (characteristic != null) {
                setupSteps.add(new Runnable() {
                    @Override
                    public void run() {
                        if (!gatt.readCharacteristic(characteristic)) {
                            nextSetupStep();
                        }
                    }
                });
            }
        }
        nextSetupStep();
    }

    private void nextSetupStep() {
        if (gatt == null) {
            return;
        }
        if (!setupSteps.isEmpty()) {
            setupSteps.poll().run();
        } else if (state == State.CONNECTING) {
            state = State.CONNECTED;
            connectionCallback.onConnectionStateChanged(this, State.CONNECTED);
        }
    }

    private void onRead(UUID uuid, byte[] value) {
        String text = value == null ? null : new String(value).trim();
        if (MODEL_NUMBER.equals(uuid)) {
            modelNumber = text;
        } else if (FIRMWARE_REVISION.equals(uuid)) {
            firmwareVersion = text;
        }
        nextSetupStep();
    }

    private void onWrite(String uuid, boolean ok) {
        if (DATA_CHARACTERISTIC.equals(uuid)) {
            if (chunkWriter != null) {
                chunkWriter.onPacketWritten(ok);
            }
        } else if (inFlight != null && awaitingWrite) {
            onWritten(ok ? 0 : 1);
        }
    }

    private void onRssi(int rssi, boolean ok) {
        if (inFlight instanceof RssiRequest && awaitingWrite) {
            RssiRequest request = (RssiRequest) inFlight;
            ShineAction action = inFlightAction;
            handler.removeCallbacks(timeoutTask);
            request.onRssi(rssi, ok);
            clearInFlight();
            if (action != null) {
                action.onResponse(request, ok ? 0 : 1);
            }
            sendNext();
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onConnectionChange(newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != null) {
                        ShineProfile.this.onServicesDiscovered();
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    nextSetupStep();
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, final byte[] value, int status) {
            final UUID uuid = characteristic.getUuid();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onRead(uuid, value);
                }
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            onCharacteristicRead(g, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, final int status) {
            final String uuid = characteristic.getUuid().toString();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onWrite(uuid, status == BluetoothGatt.GATT_SUCCESS);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            final String uuid = characteristic.getUuid().toString();
            final byte[] data = value.clone();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onNotification(uuid, data);
                }
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, final int rssi, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onRssi(rssi, status == BluetoothGatt.GATT_SUCCESS);
                }
            });
        }
    };
}
