/*
 * Defines a binder contract for starting and aborting a card-swipe search, with a Stub that the
 * service extends and a private Proxy that clients get from asInterface. A call on the Proxy
 * writes the interface token and then the arguments into a Parcel, sends it with a numeric call
 * code, and reads back an exception marker followed by any result. The Stub's onTransact checks
 * the token, rebuilds the arguments in the same order, calls the real method and writes the reply.
 * The Intent travels as a presence flag followed by its contents, so a null Intent arrives as
 * null.
 */
package com.dorsaza.api.aidl;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for the magnetic stripe reader; a swipe comes back as the MAGCARD.onCardIn broadcast.
 */
public interface MagCardReader extends IInterface {

    /**
     * 启动刷卡
     */
    boolean startSearch(Intent intent) throws RemoteException;

    /**
     * 中止刷卡
     */
    void abort() throws RemoteException;

    /**
     * Service-side base. A subclass implements the MagCardReader methods and onTransact maps each call
     * code to one of them; the codes must match the ones the Proxy writes.
     */
    abstract class Stub extends Binder implements MagCardReader {
        /**
         * The descriptor is the token written first in every request and also the key that
         * queryLocalInterface looks up; the Stub, the Proxy and the other process must use exactly
         * the same string, or enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR = "com.dorsaza.api.aidl.MagCardReader";
        static final int TRANSACTION_startSearch = 1;
        static final int TRANSACTION_abort = 2;

        public Stub() {
            // Registering this object under the descriptor is what allows asInterface in the same
            // process to return it directly instead of wrapping it in a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the object itself when the binder lives in this process, otherwise a Proxy. A null
         * binder gives null.
         */
        public static MagCardReader asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof MagCardReader ? (MagCardReader) local : new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_startSearch: {
                    data.enforceInterface(DESCRIPTOR);
                    // A leading int of 0 means the caller passed null; any other value means an
                    // Intent's contents follow in the parcel.
                    Intent intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    boolean result = this.startSearch(intent);
                    // The no-exception marker must come before the result, because the Proxy calls
                    // readException before it reads the int.
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_abort: {
                    data.enforceInterface(DESCRIPTOR);
                    this.abort();
                    reply.writeNoException();
                    return true;
                }
                // The framework sends INTERFACE_TRANSACTION to ask a binder for its interface
                // name, and the reply here is the descriptor.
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
        private static class Proxy implements MagCardReader {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public boolean startSearch(Intent intent) throws RemoteException {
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
                    // Flags of 0 make the call synchronous, so transact returns only after the
                    // Stub has written the reply.
                    this.mRemote.transact(Stub.TRANSACTION_startSearch, data, reply, 0);
                    // This rethrows an exception that the service reported; otherwise it consumes
                    // the marker, so readInt reads the boolean.
                    reply.readException();
                    boolean result = reply.readInt() != 0;
                    return result;
                } finally {
                    // The finally block returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void abort() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_abort, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
