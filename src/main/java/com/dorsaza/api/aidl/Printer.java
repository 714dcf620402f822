/*
 * Defines a binder contract with a single call that starts printing from an Intent, following the
 * same Stub and Proxy pattern as the other device interfaces. The Proxy writes the token, a
 * presence flag and the Intent, then sends them under call code 1; the Stub reads them back in the
 * same order and calls startPrint. Because startPrint returns nothing, the reply carries only the
 * exception marker. Both sides must use the same descriptor string.
 */
package com.dorsaza.api.aidl;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for the printer; the end of a job comes back as the PRT.onFinish broadcast.
 */
public interface Printer extends IInterface {

    /**
     * 开始打印
     */
    void startPrint(Intent intent) throws RemoteException;

    /**
     * Service-side base. A subclass implements the Printer methods and onTransact maps each call
     * code to one of them; the codes must match the ones the Proxy writes.
     */
    abstract class Stub extends Binder implements Printer {
        /**
         * The descriptor is checked by enforceInterface on every call and returned for
         * INTERFACE_TRANSACTION, so it must not change on only one side.
         */
        private static final String DESCRIPTOR = "com.dorsaza.api.aidl.Printer";
        static final int TRANSACTION_startPrint = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the object itself when the binder lives in this process, otherwise a Proxy. A null
         * binder gives null.
         */
        public static Printer asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof Printer ? (Printer) local : new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_startPrint: {
                    data.enforceInterface(DESCRIPTOR);
                    // A presence flag of 0 yields a null Intent, and any other value means the
                    // Intent's contents follow.
                    Intent intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    this.startPrint(intent);
                    // The reply holds only the no-exception marker, so the Proxy reads nothing
                    // after readException.
                    reply.writeNoException();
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
        private static class Proxy implements Printer {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void startPrint(Intent intent) throws RemoteException {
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
                    // This call is synchronous because the flags are 0, so startPrint returns only
                    // once the service has run its method.
                    this.mRemote.transact(Stub.TRANSACTION_startPrint, data, reply, 0);
                    // This rethrows an exception the service reported; when there is none, the
                    // void call simply returns.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
