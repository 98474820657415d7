package com.evlaria.link.satellites;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.List;

/**
 * Callback a third-party app hands to ISatelliteInterface.register; Link calls it through a Proxy.
 * Written in the form aidl generates (Stub and Proxy over one descriptor and numbered
 * transactions), since no aidl tool runs in this build.
 */
public interface IEvlariaDeviceCallback extends IInterface {

    void onRegistrationStateChanged(OperationResult result, RegistrationState state, String token) throws RemoteException;

    void onButtonStateChanged(OperationResult result, EvlariaButtonState state, String serial) throws RemoteException;

    void onDeviceListGet(OperationResult result, List<String> devicesJson) throws RemoteException;

    void onButtonEvent(String serial, EvlariaButtonEvent event) throws RemoteException;

    /**
     * Implemented by the third-party app. onTransact unpacks each call Link makes through Proxy
     * and invokes the matching method.
     */
    public static abstract class Stub extends Binder implements IEvlariaDeviceCallback {
        /**
         * Both sides must use this exact string: writeInterfaceToken sends it and enforceInterface
         * checks it.
         */
        private static final String DESCRIPTOR = "com.evlaria.link.satellites.IEvlariaDeviceCallback";
        /**
         * Codes are positional. Inserting or reordering a method shifts every later code, and an
         * app built with the old order would run the wrong callback.
         */
        static final int TRANSACTION_onRegistrationStateChanged = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onButtonStateChanged = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onDeviceListGet = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onButtonEvent = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Registers this object under DESCRIPTOR so that, within the same process,
            // queryLocalInterface finds it and asInterface skips parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IEvlariaDeviceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local binder is used directly; a remote one is wrapped in a Proxy that marshals
            // each call.
            return iin instanceof IEvlariaDeviceCallback ? (IEvlariaDeviceCallback) iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's request for the interface name.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onRegistrationStateChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // Each nullable Parcelable is preceded by an int flag: 0 means null, anything
                    // else means the object follows. Reads must follow the Proxy's write order
                    // exactly.
                    OperationResult _arg0 = data.readInt() != 0 ? OperationResult.CREATOR.createFromParcel(data) : null;
                    RegistrationState _arg1 = data.readInt() != 0 ? RegistrationState.CREATOR.createFromParcel(data) : null;
                    // Read last because Proxy writes the token after both objects.
                    String _arg2 = data.readString();
                    this.onRegistrationStateChanged(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onButtonStateChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    OperationResult _arg0 = data.readInt() != 0 ? OperationResult.CREATOR.createFromParcel(data) : null;
                    EvlariaButtonState _arg1 = data.readInt() != 0 ? EvlariaButtonState.CREATOR.createFromParcel(data) : null;
                    String _arg2 = data.readString();
                    this.onButtonStateChanged(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDeviceListGet: {
                    data.enforceInterface(DESCRIPTOR);
                    OperationResult _arg0 = data.readInt() != 0 ? OperationResult.CREATOR.createFromParcel(data) : null;
                    // Arrives as null when the Proxy sent a null list.
                    List<String> _arg1 = data.createStringArrayList();
                    this.onDeviceListGet(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onButtonEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    // Here the serial comes first and the event flag after it, unlike the other
                    // calls.
                    String _arg0 = data.readString();
                    EvlariaButtonEvent _arg1 = data.readInt() != 0 ? EvlariaButtonEvent.CREATOR.createFromParcel(data) : null;
                    this.onButtonEvent(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Other codes, including system ones, go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Used by Link to reach a callback object living in another process.
         */
        private static class Proxy implements IEvlariaDeviceCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onRegistrationStateChanged(OperationResult result, RegistrationState state, String token) throws RemoteException {
                // Pooled parcels. Both are recycled in finally even when transact throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the 0/1 flag the Stub reads before creating the object.
                    if (result != null) {
                        _data.writeInt(1);
                        result.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (state != null) {
                        _data.writeInt(1);
                        state.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeString(token);
                    // Flags 0 makes this a two-way call that blocks until the app's onTransact
                    // returns.
                    mRemote.transact(Stub.TRANSACTION_onRegistrationStateChanged, _data, _reply, 0);
                    // Rethrows an exception the other side reported in the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onButtonStateChanged(OperationResult result, EvlariaButtonState state, String serial) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (result != null) {
                        _data.writeInt(1);
                        result.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (state != null) {
                        _data.writeInt(1);
                        state.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeString(serial);
                    mRemote.transact(Stub.TRANSACTION_onButtonStateChanged, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onDeviceListGet(OperationResult result, List<String> devicesJson) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (result != null) {
                        _data.writeInt(1);
                        result.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // A null list is written so that createStringArrayList yields null on the
                    // other side.
                    _data.writeStringList(devicesJson);
                    mRemote.transact(Stub.TRANSACTION_onDeviceListGet, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onButtonEvent(String serial, EvlariaButtonEvent event) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(serial);
                    // Same flag scheme as above, written after the serial.
                    if (event != null) {
                        _data.writeInt(1);
                        event.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onButtonEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
