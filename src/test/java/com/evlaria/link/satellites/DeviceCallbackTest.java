package com.evlaria.link.satellites;

import static org.junit.Assert.assertEquals;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Link calls a third-party app's callback through the Proxy; the app's Stub reads the same values. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCallbackTest {

    /**
     * Holds arguments in call order; a null stays in as a null entry.
     */
    private final List<Object> received = new ArrayList<>();

    /**
     * The third-party app's side: it records each call's arguments into received.
     */
    private final IEvlariaDeviceCallback.Stub app = new IEvlariaDeviceCallback.Stub() {
        @Override
        public void onRegistrationStateChanged(OperationResult result, RegistrationState state, String token) {
            received.addAll(Arrays.asList(result, state, token));
        }

        @Override
        public void onButtonStateChanged(OperationResult result, EvlariaButtonState state, String serial) {
            received.addAll(Arrays.asList(result, state, serial));
        }

        @Override
        public void onDeviceListGet(OperationResult result, List<String> devicesJson) {
            received.addAll(Arrays.asList(result, devicesJson));
        }

        @Override
        public void onButtonEvent(String serial, EvlariaButtonEvent event) {
            received.addAll(Arrays.asList(serial, event));
        }
    };

    /** The app's binder as another process sees it: no local interface, so asInterface gives a Proxy. */
    private IEvlariaDeviceCallback remote() {
        // A plain Binder's transact calls onTransact synchronously on this thread, so received is
        // filled before the assertion.
        IBinder binder = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                // With no local interface, asInterface must wrap the binder in a Proxy, so every
                // call is marshalled through a Parcel.
                return null;
            }

            @Override
            protected boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
                // Hands the parcels to the Stub, which unmarshals them as the app's process would.
                return app.onTransact(code, data, reply, flags);
            }
        };
        return IEvlariaDeviceCallback.Stub.asInterface(binder);
    }

    @Test
    public void callsReachTheAppWithTheirArguments() throws Exception {
        IEvlariaDeviceCallback callback = remote();
        // A null token must arrive as null, not as an empty string.
        callback.onRegistrationStateChanged(OperationResult.STATE_NOT_LOGGED_IN, RegistrationState.STATE_UNREGISTERED, null);
        callback.onButtonStateChanged(OperationResult.STATE_SUCCESSFUL, EvlariaButtonState.STATE_SUBSCRIBING, "F0AAA");
        callback.onDeviceListGet(OperationResult.STATE_SUCCESSFUL, Arrays.asList("{\"serial\":\"F0AAA\"}"));
        callback.onButtonEvent("F0AAA", EvlariaButtonEvent.TRIPLE_PRESS);

        // Order and values must match: each enum, string and list must survive the trip through
        // the Parcel.
        assertEquals(Arrays.asList(OperationResult.STATE_NOT_LOGGED_IN, RegistrationState.STATE_UNREGISTERED, null,
                OperationResult.STATE_SUCCESSFUL, EvlariaButtonState.STATE_SUBSCRIBING, "F0AAA",
                OperationResult.STATE_SUCCESSFUL, Arrays.asList("{\"serial\":\"F0AAA\"}"),
                "F0AAA", EvlariaButtonEvent.TRIPLE_PRESS), received);
    }
}
