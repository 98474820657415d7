package com.evlaria.link;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Control of ButtonService for the app's own screens.
 * Written in the form aidl generates (Stub and Proxy over one descriptor and numbered
 * transactions), since no aidl tool runs in this build.
 */
public interface IButtonControlInterface extends IInterface {

    /**
     * Carries one value of each primitive type aidl supports; the boolean goes over the wire as an
     * int.
     */
    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException;

    int getPid() throws RemoteException;

    void connectWithSerial(String serial) throws RemoteException;

    /**
     * isUnlink is sent as 1 or 0 and read back as true for any nonzero value.
     */
    void disconnectWithSerial(String serial, boolean isUnlink) throws RemoteException;

    void initButtonWithMode(String logKey, String serial, int mode, boolean isLink, int appId) throws RemoteException;

    void connectAll() throws RemoteException;

    void disconnectAll() throws RemoteException;

    void stopService() throws RemoteException;

    void cancelConnecting(String key, String serial, int resultCode) throws RemoteException;

    void startLog(String key) throws RemoteException;

    void log(String key, String message) throws RemoteException;

    void stopLog(String key, int resultCode) throws RemoteException;

    /**
     * device may be null; a leading flag int tells the Stub whether a device follows.
     */
    void onDeviceFound(String key, com.evlaria.ble.shine.ShineDevice device, int rssi) throws RemoteException;

    int getLinkStatusOfSerial(String serial) throws RemoteException;

    /**
     * passcode may be null; Parcel writes a null array as length -1, and createByteArray turns
     * that back into null.
     */
    void setBoltParameters(String serial, int groupId, byte[] passcode) throws RemoteException;

    /**
     * The argument order is action, then serial, which is the opposite of cancel.
     */
    boolean hasPendingRequest(String action, String serial) throws RemoteException;

    /**
     * The argument order is serial, then action, which is the opposite of hasPendingRequest.
     */
    void cancel(String serial, String action) throws RemoteException;

    void startGetLocation() throws RemoteException;

    int getGattState(String serial) throws RemoteException;

    void subscribe(String serial) throws RemoteException;

    void unsubscribe(String serial) throws RemoteException;

    /**
     * Service side: the service extends this and implements the methods, and onTransact unpacks
     * each call in the order the Proxy packs it.
     */
    public static abstract class Stub extends Binder implements IButtonControlInterface {
        /**
         * Proxy writes this string as the interface token and every case checks it with
         * enforceInterface. Changing it on one side only makes every call fail with a
         * SecurityException.
         */
        private static final String DESCRIPTOR = "com.evlaria.link.IButtonControlInterface";
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and both sides must use the same
         * numbering. Adding a method anywhere but after the last code shifts the rest, and a
         * client built with the old numbers then reaches the wrong method.
         */
        static final int TRANSACTION_basicTypes = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getPid = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_connectWithSerial = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_disconnectWithSerial = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_initButtonWithMode = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_connectAll = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_disconnectAll = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_stopService = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_cancelConnecting = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_startLog = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_log = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_stopLog = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_onDeviceFound = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_getLinkStatusOfSerial = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_setBoltParameters = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_hasPendingRequest = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_cancel = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_startGetLocation = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_getGattState = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_subscribe = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_unsubscribe = IBinder.FIRST_CALL_TRANSACTION + 20;

        public Stub() {
            // Registers this object under DESCRIPTOR, so that queryLocalInterface in the same
            // process returns it directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. It returns the Stub itself when the binder lives in this
         * process, with no parceling, and otherwise a Proxy that parcels each call.
         */
        public static IButtonControlInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IButtonControlInterface ? (IButtonControlInterface) iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case reads its arguments in exactly the order the matching Proxy method writes
            // them. A mismatch reads wrong values instead of failing.
            switch (code) {
                // This is the binder's own query for the interface name, so it is answered without
                // enforceInterface.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_basicTypes: {
                    // Rejects a parcel whose leading token is not DESCRIPTOR before any argument
                    // is read.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    long _arg1 = data.readLong();
                    boolean _arg2 = data.readInt() != 0;
                    float _arg3 = data.readFloat();
                    double _arg4 = data.readDouble();
                    String _arg5 = data.readString();
                    this.basicTypes(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    // The no-exception header must come before any result, because Proxy reads it
                    // first with readException.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getPid: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getPid();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_connectWithSerial: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.connectWithSerial(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_disconnectWithSerial: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    boolean _arg1 = data.readInt() != 0;
                    this.disconnectWithSerial(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_initButtonWithMode: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    int _arg2 = data.readInt();
                    boolean _arg3 = data.readInt() != 0;
                    int _arg4 = data.readInt();
                    this.initButtonWithMode(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_connectAll: {
                    data.enforceInterface(DESCRIPTOR);
                    this.connectAll();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_disconnectAll: {
                    data.enforceInterface(DESCRIPTOR);
                    this.disconnectAll();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopService: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stopService();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cancelConnecting: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    int _arg2 = data.readInt();
                    this.cancelConnecting(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startLog: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.startLog(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_log: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    this.log(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopLog: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    this.stopLog(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDeviceFound: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // A flag of 0 means no device was sent; it yields null and nothing more is
                    // read for this argument.
                    com.evlaria.ble.shine.ShineDevice _arg1 = data.readInt() != 0 ? com.evlaria.ble.shine.ShineDevice.CREATOR.createFromParcel(data) : null;
                    int _arg2 = data.readInt();
                    this.onDeviceFound(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getLinkStatusOfSerial: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _result = this.getLinkStatusOfSerial(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setBoltParameters: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    // Yields null when the caller passed a null array.
                    byte[] _arg2 = data.createByteArray();
                    this.setBoltParameters(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_hasPendingRequest: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    boolean _result = this.hasPendingRequest(_arg0, _arg1);
                    reply.writeNoException();
                    // A boolean result is sent as 1 or 0.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_cancel: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    this.cancel(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startGetLocation: {
                    data.enforceInterface(DESCRIPTOR);
                    this.startGetLocation();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getGattState: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _result = this.getGattState(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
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
                // Unknown codes go to Binder.onTransact, which handles the system's own codes and
                // returns false for the rest.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client side for a binder in another process. Each method blocks until the remote call
         * returns, because transact is called with flags 0 and not as oneway.
         */
        private static class Proxy implements IButtonControlInterface {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder and not this proxy, so passing it on reaches the same
                // service.
                return mRemote;
            }

            /**
             * Not part of the interface; it reports the name the Stub checks.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {
                // Both parcels come from the pool and go back in finally, even when transact or
                // readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must come first, since the Stub's enforceInterface reads it before
                    // any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(anInt);
                    _data.writeLong(aLong);
                    _data.writeInt(aBoolean ? 1 : 0);
                    _data.writeFloat(aFloat);
                    _data.writeDouble(aDouble);
                    _data.writeString(aString);
                    mRemote.transact(Stub.TRANSACTION_basicTypes, _data, _reply, 0);
                    // Rethrows here any exception the service side wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getPid() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getPid, _data, _reply, 0);
                    _reply.readException();
                    // The result is read only after readException has consumed the header the Stub
                    // writes first.
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void connectWithSerial(String serial) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(serial);
                    mRemote.transact(Stub.TRANSACTION_connectWithSerial, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void disconnectWithSerial(String serial, boolean isUnlink) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(serial);
                    _data.writeInt(isUnlink ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_disconnectWithSerial, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void initButtonWithMode(String logKey, String serial, int mode, boolean isLink, int appId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(logKey);
                    _data.writeString(serial);
                    _data.writeInt(mode);
                    _data.writeInt(isLink ? 1 : 0);
                    _data.writeInt(appId);
                    mRemote.transact(Stub.TRANSACTION_initButtonWithMode, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void connectAll() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_connectAll, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void disconnectAll() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_disconnectAll, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopService() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stopService, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void cancelConnecting(String key, String serial, int resultCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeString(serial);
                    _data.writeInt(resultCode);
                    mRemote.transact(Stub.TRANSACTION_cancelConnecting, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startLog(String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    mRemote.transact(Stub.TRANSACTION_startLog, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void log(String key, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_log, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopLog(String key, int resultCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeInt(resultCode);
                    mRemote.transact(Stub.TRANSACTION_stopLog, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onDeviceFound(String key, com.evlaria.ble.shine.ShineDevice device, int rssi) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    // The flag lets the Stub tell a missing device from one that is present.
                    if (device != null) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(rssi);
                    mRemote.transact(Stub.TRANSACTION_onDeviceFound, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getLinkStatusOfSerial(String serial) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(serial);
                    mRemote.transact(Stub.TRANSACTION_getLinkStatusOfSerial, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setBoltParameters(String serial, int groupId, byte[] passcode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(serial);
                    _data.writeInt(groupId);
                    // A null passcode is written as length -1 and arrives as null.
                    _data.writeByteArray(passcode);
                    mRemote.transact(Stub.TRANSACTION_setBoltParameters, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean hasPendingRequest(String action, String serial) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(action);
                    _data.writeString(serial);
                    mRemote.transact(Stub.TRANSACTION_hasPendingRequest, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int reads as true, matching the 1 or 0 the Stub writes.
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void cancel(String serial, String action) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // serial is written before action here, while hasPendingRequest writes them
                    // the other way round.
                    _data.writeString(serial);
                    _data.writeString(action);
                    mRemote.transact(Stub.TRANSACTION_cancel, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startGetLocation() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_startGetLocation, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getGattState(String serial) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(serial);
                    mRemote.transact(Stub.TRANSACTION_getGattState, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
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
        }
    }
}
