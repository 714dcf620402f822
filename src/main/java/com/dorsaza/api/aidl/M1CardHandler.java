/*
 * Carries three calls on an M1 card across Binder: authenticating a sector with a key and the card
 * serial, and reading or writing a single block. A client gets an M1CardHandler from asInterface.
 * Proxy packs the arguments into a Parcel under a call code, and Stub's onTransact unpacks them in
 * the same order and runs the implementation. It then packs the status code and, for a read, the
 * filled buffer. The two sides share only the descriptor and the call codes, which must match in
 * both builds.
 */
package com.dorsaza.api.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for the blocks of an activated M1 (Mifare) card.
 */
public interface M1CardHandler extends IInterface {

    /**
     * 认证扇区，0为成功
     */
    int authority(int keyType, int sector, byte[] key, byte[] serialNo) throws RemoteException;

    /**
     * 读块数据到buffer，0为成功
     */
    int readBlock(int block, byte[] buffer) throws RemoteException;

    /**
     * 写块数据，0为成功
     */
    int writeBlock(int block, byte[] buffer) throws RemoteException;

    /**
     * Service-side base. A subclass implements the M1CardHandler methods and onTransact maps each call
     * code to one of them; the codes must match the ones the Proxy writes.
     */
    abstract class Stub extends Binder implements M1CardHandler {
        /**
         * Must equal the token the client writes; enforceInterface rejects a request that carries
         * any other.
         */
        private static final String DESCRIPTOR = "com.dorsaza.api.aidl.M1CardHandler";
        /**
         * Codes 1 to 3 map to authority, readBlock and writeBlock on both sides; changing only one
         * side misroutes calls.
         */
        static final int TRANSACTION_authority = 1;
        static final int TRANSACTION_readBlock = 2;
        static final int TRANSACTION_writeBlock = 3;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the object itself when the binder lives in this process, otherwise a Proxy. A null
         * binder gives null.
         */
        public static M1CardHandler asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Non-null only when the binder lives in this process; a remote binder gets a Proxy.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof M1CardHandler ? (M1CardHandler) local : new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_authority: {
                    // Checks the token, then reads keyType, sector, key and serialNo in the order
                    // the Proxy wrote them. Null arrays arrive as null.
                    data.enforceInterface(DESCRIPTOR);
                    int keyType = data.readInt();
                    int sector = data.readInt();
                    byte[] key = data.createByteArray();
                    byte[] serialNo = data.createByteArray();
                    int result = this.authority(keyType, sector, key, serialNo);
                    reply.writeNoException();
                    // The key and serial are input only, so the reply is just the status code.
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_readBlock: {
                    data.enforceInterface(DESCRIPTOR);
                    int block = data.readInt();
                    byte[] buffer = data.createByteArray();
                    int result = this.readBlock(block, buffer);
                    reply.writeNoException();
                    reply.writeInt(result);
                    // The filled buffer follows the status so that the Proxy can copy it back into
                    // the caller's array.
                    reply.writeByteArray(buffer);
                    return true;
                }
                case TRANSACTION_writeBlock: {
                    data.enforceInterface(DESCRIPTOR);
                    int block = data.readInt();
                    byte[] buffer = data.createByteArray();
                    int result = this.writeBlock(block, buffer);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // Descriptor query from Binder itself; the reply holds only the descriptor string.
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
        private static class Proxy implements M1CardHandler {
            /**
             * The remote binder every call goes through, fixed at construction.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public int authority(int keyType, int sector, byte[] key, byte[] serialNo) throws RemoteException {
                // Both pooled parcels are recycled in finally, also when transact or readException
                // throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(keyType);
                    data.writeInt(sector);
                    data.writeByteArray(key);
                    data.writeByteArray(serialNo);
                    // A two-way call: the thread blocks until the service has written the reply.
                    this.mRemote.transact(Stub.TRANSACTION_authority, data, reply, 0);
                    // Rethrows an exception the service reported, before any result is read.
                    reply.readException();
                    int result = reply.readInt();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int readBlock(int block, byte[] buffer) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(block);
                    // The buffer is sent so that the service knows how many bytes it may fill.
                    data.writeByteArray(buffer);
                    this.mRemote.transact(Stub.TRANSACTION_readBlock, data, reply, 0);
                    reply.readException();
                    int result = reply.readInt();
                    byte[] returned = reply.createByteArray();
                    if (returned != null && buffer != null) {
                        // Copies from index 0 up to the shorter of the two lengths. A 16-byte
                        // buffer with a 16-byte reply is fully overwritten, while a buffer longer
                        // than the reply keeps its tail.
                        System.arraycopy(returned, 0, buffer, 0, Math.min(returned.length, buffer.length));
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int writeBlock(int block, byte[] buffer) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(block);
                    data.writeByteArray(buffer);
                    this.mRemote.transact(Stub.TRANSACTION_writeBlock, data, reply, 0);
                    reply.readException();
                    // Only the status comes back; the buffer is not copied back.
                    int result = reply.readInt();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
