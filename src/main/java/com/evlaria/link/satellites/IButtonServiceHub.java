/*
 * Defines a Binder interface that hands out two other Binder interfaces, one for satellites and
 * one for internal button control. Stub runs in the service and turns incoming transaction codes 1
 * and 2 into calls on its own methods. Proxy runs in the client and turns those method calls into
 * transactions on the remote binder. Both sides must agree on the codes, the descriptor token, and
 * the order in which the reply is written and read.
 */
package com.evlaria.link.satellites;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.evlaria.link.IButtonControlInterface;

public interface IButtonServiceHub extends IInterface {

    ISatelliteInterface getSatelliteInterface() throws RemoteException;

    IButtonControlInterface getInternalInterface() throws RemoteException;

    public static abstract class Stub extends Binder implements IButtonServiceHub {
        private static final String DESCRIPTOR = "com.evlaria.link.satellites.IButtonServiceHub";
        static final int TRANSACTION_getSatelliteInterface = 1;
        static final int TRANSACTION_getInternalInterface = 2;

        /**
         * Registering this object under the descriptor lets queryLocalInterface in the same
         * process return it directly.
         */
        public Stub() {
            this.attachInterface(this, "com.evlaria.link.satellites.IButtonServiceHub");
        }

        public static IButtonServiceHub asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.evlaria.link.satellites.IButtonServiceHub");
                // A caller in the same process gets the Stub itself with no marshalling; otherwise
                // calls go through a Proxy that wraps the binder.
                return iin != null && iin instanceof IButtonServiceHub?(IButtonServiceHub)iin:new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                // For this code the stub answers with its descriptor string only, without checking
                // an interface token.
                case 1598968902:
                    reply.writeString("com.evlaria.link.satellites.IButtonServiceHub");
                    return true;
                case TRANSACTION_getSatelliteInterface:
                    // Throws SecurityException if the incoming parcel does not start with the same
                    // descriptor token that Proxy writes.
                    data.enforceInterface("com.evlaria.link.satellites.IButtonServiceHub");
                    ISatelliteInterface _result1 = this.getSatelliteInterface();
                    reply.writeNoException();
                    // A null result is written as a null binder rather than throwing.
                    reply.writeStrongBinder(_result1 != null?_result1.asBinder():null);
                    return true;
                case TRANSACTION_getInternalInterface:
                    data.enforceInterface("com.evlaria.link.satellites.IButtonServiceHub");
                    IButtonControlInterface _result = this.getInternalInterface();
                    reply.writeNoException();
                    reply.writeStrongBinder(_result != null?_result.asBinder():null);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IButtonServiceHub {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.evlaria.link.satellites.IButtonServiceHub";
            }

            public ISatelliteInterface getSatelliteInterface() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                ISatelliteInterface _result;
                try {
                    _data.writeInterfaceToken("com.evlaria.link.satellites.IButtonServiceHub");
                    // Flags 0 makes a two-way call that blocks until the service has written its
                    // reply.
                    this.mRemote.transact(Stub.TRANSACTION_getSatelliteInterface, _data, _reply, 0);
                    // Rethrows an exception reported by the service; it must come before
                    // readStrongBinder because the stub writes the no-exception marker first.
                    _reply.readException();
                    _result = ISatelliteInterface.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public IButtonControlInterface getInternalInterface() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                IButtonControlInterface _result;
                try {
                    _data.writeInterfaceToken("com.evlaria.link.satellites.IButtonServiceHub");
                    this.mRemote.transact(Stub.TRANSACTION_getInternalInterface, _data, _reply, 0);
                    _reply.readException();
                    _result = IButtonControlInterface.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }
        }
    }
}
