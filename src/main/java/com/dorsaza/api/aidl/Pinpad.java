/*
 * Defines a binder contract with a single call that starts online PIN entry, split into a
 * service-side Stub and a client-side Proxy. The Proxy sends the interface token, a flag saying
 * whether an Intent follows, and then the Intent itself; the Stub's onTransact reads these in the
 * same order and calls requestOnlinePin. The boolean result goes back as an int after the
 * exception marker. Both sides depend on the shared descriptor and on call code 1.
 */
package com.dorsaza.api.aidl;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for the PIN pad; the keys come back as PINPAD.onInputing broadcasts.
 */
public interface Pinpad extends IInterface {

    /**
     * 启动联机PIN输入
     */
    boolean requestOnlinePin(Intent intent) throws RemoteException;

    /**
     * Service-side base. A subclass implements the Pinpad methods and onTransact maps each call
     * code to one of them; the codes must match the ones the Proxy writes.
     */
    abstract class Stub extends Binder implements Pinpad {
        /**
         * This must match the descriptor the service side uses; enforceInterface in onTransact
         * rejects a request whose token differs.
         */
        private static final String DESCRIPTOR = "com.dorsaza.api.aidl.Pinpad";
        static final int TRANSACTION_requestOnlinePin = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the object itself when the binder lives in this process, otherwise a Proxy. A null
         * binder gives null.
         */
        public static Pinpad asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof Pinpad ? (Pinpad) local : new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_requestOnlinePin: {
                    data.enforceInterface(DESCRIPTOR);
                    // A flag of 0 rebuilds the argument as null, which mirrors the Proxy writing 0
                    // when it was given a null Intent.
                    Intent intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    boolean result = this.requestOnlinePin(intent);
                    reply.writeNoException();
                    // The boolean travels as 1 or 0; the Proxy treats any nonzero int as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side forwarder: writes the arguments in the order the Stub reads them and reads the
         * reply in the order it writes it; in/out arguments are copied back into the caller's objects.
         */
        private static class Proxy implements Pinpad {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public boolean requestOnlinePin(Intent intent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // This blocks until the service has replied, because the flags are 0 rather
                    // than one-way.
                    this.mRemote.transact(Stub.TRANSACTION_requestOnlinePin, data, reply, 0);
                    // An exception reported by the service is rethrown here, before the result is
                    // read.
                    reply.readException();
                    boolean result = reply.readInt() != 0;
                    return result;
                } finally {
                    // The parcels are recycled in the finally block, so they go back to the pool
                    // on both success and failure.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
