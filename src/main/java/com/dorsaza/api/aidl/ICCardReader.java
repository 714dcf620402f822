/*
 * Carries calls to a card reader service across Binder. A client gets an ICCardReader from
 * asInterface. A remote call then goes through Proxy, which packs the arguments into a Parcel,
 * sends it under a numeric call code and unpacks the reply. On the service side, Stub unpacks the
 * same fields in the same order, runs the implementation and packs the results. The calls cover
 * starting and aborting a card search, powering the card up and down, reading the last error,
 * handing out a further binder, and key checks, reads and writes on industry cards. The two sides
 * share only the descriptor string and the call codes, so any change to an argument list must be
 * made the same way in Proxy and in onTransact.
 */
package com.dorsaza.api.aidl;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface for the contact IC card reader, with the industrial (memory) card calls of the gas cards.
 */
public interface ICCardReader extends IInterface {

    /**
     * 启动寻卡，结果以ICC.onCardIn广播返回
     */
    boolean startSearch(Intent intent) throws RemoteException;

    /**
     * 中止寻卡
     */
    void abort() throws RemoteException;

    /**
     * 卡片上电，ATR等结果通过intent返回
     */
    boolean powerUp(Intent intent) throws RemoteException;

    /**
     * 卡片下电
     */
    void powerDown() throws RemoteException;

    /**
     * 得到最后一次错误号
     */
    int getLastError() throws RemoteException;

    /**
     * 获取EMVL2接口
     */
    IBinder getEMVL2Handler() throws RemoteException;

    /**
     * 工业卡上电
     */
    boolean powerUpIndustry(Intent intent, String cardType) throws RemoteException;

    /**
     * 工业卡下电
     */
    void powerDownIndustry() throws RemoteException;

    /**
     * 工业卡校验密码，0为成功
     */
    int verifyIndustry(int keyType, byte[] key, int offset) throws RemoteException;

    /**
     * 工业卡读数据到buffer，0为成功
     */
    int readIndustry(int address, byte[] buffer, int offset, int length) throws RemoteException;

    /**
     * 工业卡写数据，0为成功
     */
    int writeIndustry(int address, byte[] buffer, int offset, int length) throws RemoteException;

    /**
     * Service-side base. A subclass implements the ICCardReader methods and onTransact maps each call
     * code to one of them; the codes must match the ones the Proxy writes.
     */
    abstract class Stub extends Binder implements ICCardReader {
        /**
         * Interface token written at the head of every request and checked by enforceInterface. It
         * must be the same string in the client and service builds, or every call is rejected.
         */
        private static final String DESCRIPTOR = "com.dorsaza.api.aidl.ICCardReader";
        /**
         * Call codes start at 1, the first code Binder leaves for user calls. Each value is tied
         * to one method on both sides, so renumbering only one side sends calls to the wrong
         * method.
         */
        static final int TRANSACTION_startSearch = 1;
        static final int TRANSACTION_abort = 2;
        static final int TRANSACTION_powerUp = 3;
        static final int TRANSACTION_powerDown = 4;
        static final int TRANSACTION_getLastError = 5;
        static final int TRANSACTION_getEMVL2Handler = 6;
        static final int TRANSACTION_powerUpIndustry = 7;
        static final int TRANSACTION_powerDownIndustry = 8;
        static final int TRANSACTION_verifyIndustry = 9;
        static final int TRANSACTION_readIndustry = 10;
        static final int TRANSACTION_writeIndustry = 11;

        public Stub() {
            // Registers this object under DESCRIPTOR, so that queryLocalInterface on it in the
            // same process returns the object itself rather than null.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the object itself when the binder lives in this process, otherwise a Proxy. A null
         * binder gives null.
         */
        public static ICCardReader asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // queryLocalInterface gives a non-null result only for a binder in this process. For a
            // remote binder it is null, which fails the instanceof test and leads to a Proxy.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ICCardReader ? (ICCardReader) local : new Proxy(binder);
        }

        /**
         * The Stub is itself the Binder, so it is the object that gets handed to other processes.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Every case reads the request in exactly the order the matching Proxy method wrote it. It
         * writes writeNoException before any result, because the Proxy calls readException before
         * it reads results. If the implementation throws, control leaves before writeNoException
         * and no result is written. Returning true tells Binder the code was handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_startSearch: {
                    // Checks the interface token at the head of the request; a mismatch throws
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // The leading int is a presence flag: 0 means the client passed null,
                    // otherwise an Intent follows.
                    Intent intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    boolean result = this.startSearch(intent);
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
                case TRANSACTION_powerUp: {
                    data.enforceInterface(DESCRIPTOR);
                    Intent intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    boolean result = this.powerUp(intent);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    // The Intent is sent back so that fields the service put into it during
                    // powerUp reach the caller. This flag mirrors the request flag, so it is 1
                    // only when the client sent a non-null Intent.
                    if (intent != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE marks this write as a returned value
                        // rather than an argument.
                        intent.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_powerDown: {
                    data.enforceInterface(DESCRIPTOR);
                    this.powerDown();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getLastError: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.getLastError();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getEMVL2Handler: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder result = this.getEMVL2Handler();
                    reply.writeNoException();
                    // writeStrongBinder passes a live reference to the returned binder; a null
                    // result is carried as null.
                    reply.writeStrongBinder(result);
                    return true;
                }
                case TRANSACTION_powerUpIndustry: {
                    data.enforceInterface(DESCRIPTOR);
                    Intent intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    // cardType is read after the Intent block because the Proxy writes it after
                    // the Intent.
                    String cardType = data.readString();
                    boolean result = this.powerUpIndustry(intent, cardType);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    if (intent != null) {
                        reply.writeInt(1);
                        intent.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_powerDownIndustry: {
                    data.enforceInterface(DESCRIPTOR);
                    this.powerDownIndustry();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_verifyIndustry: {
                    data.enforceInterface(DESCRIPTOR);
                    int keyType = data.readInt();
                    // createByteArray yields a fresh array, or null when the client passed null.
                    byte[] key = data.createByteArray();
                    int offset = data.readInt();
                    // The key array is not written back; only the status code returns.
                    int result = this.verifyIndustry(keyType, key, offset);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_readIndustry: {
                    data.enforceInterface(DESCRIPTOR);
                    int address = data.readInt();
                    // The buffer arrives with the client's contents and full length, and the
                    // service fills it in place.
                    byte[] buffer = data.createByteArray();
                    int offset = data.readInt();
                    int length = data.readInt();
                    int result = this.readIndustry(address, buffer, offset, length);
                    reply.writeNoException();
                    reply.writeInt(result);
                    // The whole buffer is returned after the status, not just the part from
                    // offset, so the Proxy can copy it back starting at index 0.
                    reply.writeByteArray(buffer);
                    return true;
                }
                case TRANSACTION_writeIndustry: {
                    data.enforceInterface(DESCRIPTOR);
                    int address = data.readInt();
                    byte[] buffer = data.createByteArray();
                    int offset = data.readInt();
                    int length = data.readInt();
                    // Unlike readIndustry, the buffer here is input only, so the reply holds the
                    // status code alone.
                    int result = this.writeIndustry(address, buffer, offset, length);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // Binder's standard descriptor query: the reply is only the descriptor string,
                // with no exception header and no token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes go to Binder's default handling, which covers Binder's own
                    // system codes and otherwise returns false.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side forwarder: writes the arguments in the order the Stub reads them and reads the
         * reply in the order it writes it; in/out arguments are copied back into the caller's objects.
         */
        private static class Proxy implements ICCardReader {
            /**
             * The only state of a Proxy: the remote binder that every call is sent through, set
             * once in the constructor.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                // Returns the remote handle rather than the Proxy, so passing this interface on
                // hands out the same service binder.
                return this.mRemote;
            }

            public boolean startSearch(Intent intent) throws RemoteException {
                // Parcels come from a pool. Both are recycled in finally, so they go back to the
                // pool even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (intent != null) {
                        data.writeInt(1);
                        // Flag 0 writes the Intent as a plain argument; the 1 written before it
                        // tells the Stub that an Intent follows.
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 make this a two-way call: the thread blocks until the service has
                    // run startSearch and written the reply.
                    this.mRemote.transact(Stub.TRANSACTION_startSearch, data, reply, 0);
                    // Reads the exception header the Stub wrote first. If the service reported an
                    // exception, it is rethrown here and the result is not read.
                    reply.readException();
                    // The boolean travels as an int, and any non-zero value reads as true.
                    boolean result = reply.readInt() != 0;
                    return result;
                } finally {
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

            public boolean powerUp(Intent intent) throws RemoteException {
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
                    this.mRemote.transact(Stub.TRANSACTION_powerUp, data, reply, 0);
                    reply.readException();
                    boolean result = reply.readInt() != 0;
                    // The second int is the Stub's flag for a returned Intent. It is non-zero only
                    // when this call sent a non-null Intent, so intent is not null here.
                    // readFromParcel overwrites the caller's Intent with the service's copy.
                    if (reply.readInt() != 0) {
                        intent.readFromParcel(reply);
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void powerDown() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_powerDown, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int getLastError() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_getLastError, data, reply, 0);
                    reply.readException();
                    int result = reply.readInt();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public IBinder getEMVL2Handler() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_getEMVL2Handler, data, reply, 0);
                    reply.readException();
                    // The binder is returned as it arrives, or null, without being wrapped in any
                    // interface.
                    IBinder result = reply.readStrongBinder();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean powerUpIndustry(Intent intent, String cardType) throws RemoteException {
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
                    // Written after the Intent block, matching the order in which the Stub reads
                    // it.
                    data.writeString(cardType);
                    this.mRemote.transact(Stub.TRANSACTION_powerUpIndustry, data, reply, 0);
                    reply.readException();
                    boolean result = reply.readInt() != 0;
                    if (reply.readInt() != 0) {
                        intent.readFromParcel(reply);
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void powerDownIndustry() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_powerDownIndustry, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int verifyIndustry(int keyType, byte[] key, int offset) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(keyType);
                    // writeByteArray writes the length and then the bytes, or a null marker for a
                    // null key, so the Stub's createByteArray can rebuild the array.
                    data.writeByteArray(key);
                    data.writeInt(offset);
                    this.mRemote.transact(Stub.TRANSACTION_verifyIndustry, data, reply, 0);
                    reply.readException();
                    int result = reply.readInt();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int readIndustry(int address, byte[] buffer, int offset, int length) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(address);
                    // The whole buffer is sent even though only length bytes from offset are
                    // requested, so the service sees its full size.
                    data.writeByteArray(buffer);
                    data.writeInt(offset);
                    data.writeInt(length);
                    this.mRemote.transact(Stub.TRANSACTION_readIndustry, data, reply, 0);
                    reply.readException();
                    int result = reply.readInt();
                    // The reply order is status first and then the buffer, as the Stub writes
                    // them.
                    byte[] returned = reply.createByteArray();
                    if (returned != null && buffer != null) {
                        // Copies the returned bytes back into the caller's array from index 0, and
                        // the shorter of the two lengths bounds the copy. For example, a 16-byte
                        // buffer and a 16-byte reply copy all 16 bytes, while an 8-byte reply
                        // would leave bytes 8 to 15 of the buffer as they were.
                        System.arraycopy(returned, 0, buffer, 0, Math.min(returned.length, buffer.length));
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int writeIndustry(int address, byte[] buffer, int offset, int length) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(address);
                    data.writeByteArray(buffer);
                    data.writeInt(offset);
                    data.writeInt(length);
                    this.mRemote.transact(Stub.TRANSACTION_writeIndustry, data, reply, 0);
                    reply.readException();
                    // Only the status comes back, and the caller's buffer is left unchanged.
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
