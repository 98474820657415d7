package com.evlaria.link.satellites;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * What a third-party app may ask of ButtonService about the buttons it owns.
 * Written in the form aidl generates (Stub and Proxy over one descriptor and numbered
 * transactions), since no aidl tool runs in this build.
 */
public interface ISatelliteInterface extends IInterface {

    void register(int appId, String packageName, IEvlariaDeviceCallback callback) throws RemoteException;

    void unregister() throws RemoteException;

    void getDeviceList() throws RemoteException;

    String getDeviceInfo(String serial) throws RemoteException;

    void subscribe(String serial) throws RemoteException;

    void unsubscribe(String serial) throws RemoteException;

    void pair() throws RemoteException;

    void unpair(String serial) throws RemoteException;

    /**
     * Implemented by ButtonService. Each incoming transaction is unpacked into the matching
     * method.
     */
    public static abstract class Stub extends Binder implements ISatelliteInterface {
        /**
         * Must match the string in every client app; a mismatch makes enforceInterface throw.
         */
        private static final String DESCRIPTOR = "com.evlaria.link.satellites.ISatelliteInterface";
        /**
         * Codes are positional and shared with client apps. Only appending a method leaves
         * existing codes unchanged; inserting one shifts every later code.
         */
        static final int TRANSACTION_register = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_unregister = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getDeviceList = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getDeviceInfo = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_subscribe = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_unsubscribe = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_pair = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_unpair = IBinder.FIRST_CALL_TRANSACTION + 7;

        public Stub() {
            // Registers this object under DESCRIPTOR so that, within the same process,
            // queryLocalInterface finds it and asInterface skips parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ISatelliteInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local binder is used directly; a remote one is wrapped in a Proxy that marshals
            // each call.
            return iin instanceof ISatelliteInterface ? (ISatelliteInterface) iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_register: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read in the order Proxy.register writes them: int, string, then binder.
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    // A null binder gives a null callback. A binder from this process gives the
                    // Stub object itself.
                    IEvlariaDeviceCallback _arg2 = IEvlariaDeviceCallback.Stub.asInterface(data.readStrongBinder());
                    this.register(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregister: {
                    data.enforceInterface(DESCRIPTOR);
                    this.unregister();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getDeviceList: {
                    data.enforceInterface(DESCRIPTOR);
                    this.getDeviceList();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getDeviceInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // The result is written after writeNoException, matching the Proxy, which
                    // calls readException before readString.
                    String _result = this.getDeviceInfo(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_subscribe: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.subscribe(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unsubscribe: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.unsubscribe(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pair: {
                    data.enforceInterface(DESCRIPTOR);
                    this.pair();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unpair: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.unpair(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Other codes, including system ones, go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Returned by asInterface when the service lives in another process.
         */
        private static class Proxy implements ISatelliteInterface {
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
            public void register(int appId, String packageName, IEvlariaDeviceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(appId);
                    _data.writeString(packageName);
                    // A null callback is sent as a null binder, which the Stub turns back into
                    // null.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 blocks the caller until the service's onTransact returns, so a slow
                    // call holds the calling thread.
                    mRemote.transact(Stub.TRANSACTION_register, _data, _reply, 0);
                    // Rethrows an exception the service reported, such as a SecurityException from
                    // a descriptor mismatch.
                    _reply.readException();
                } finally {
                    // Recycled in finally even when transact throws, which returns both to
                    // Parcel's pool.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregister() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_unregister, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getDeviceList() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getDeviceList, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getDeviceInfo(String serial) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null serial passes through as null, and the Stub reads it back as null.
                    _data.writeString(serial);
                    mRemote.transact(Stub.TRANSACTION_getDeviceInfo, _data, _reply, 0);
                    _reply.readException();
                    // Read only after readException succeeded. A null result written by the
                    // service reads back as null.
                    String _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void subscribe(String serial) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(serial);
                    mRemote.transact(Stub.TRANSACTION_subscribe, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unsubscribe(String serial) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(serial);
                    mRemote.transact(Stub.TRANSACTION_unsubscribe, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void pair() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments; only the interface token is sent.
                    mRemote.transact(Stub.TRANSACTION_pair, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unpair(String serial) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(serial);
                    mRemote.transact(Stub.TRANSACTION_unpair, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
