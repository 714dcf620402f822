/*
 * Defines the EMV level 2 calls as a Binder interface together with its two ends. Stub is
 * subclassed by a service, and its onTransact turns each call code back into a method call; Proxy
 * is what a client gets from asInterface, and it turns each method call into a parcel sent to the
 * remote binder. Both ends must agree on the descriptor, the call codes and the order of every
 * value written. An Intent argument travels as a presence flag followed by the Intent, and for
 * startProcess and finishOnline the Intent also comes back in the reply and is copied into the
 * caller's object.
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
 * Binder interface for the EMV level-2 process of an inserted or contactless card; its events come back as EMVL2 broadcasts.
 */
public interface EMVL2Handler extends IInterface {

    /**
     * 启动EMV流程
     */
    boolean startProcess(Intent intent) throws RemoteException;

    /**
     * 中止EMV流程
     */
    void abortProcess() throws RemoteException;

    /**
     * 确认交易
     */
    void confirmTransaction() throws RemoteException;

    /**
     * 联机结果送卡，交易结果通过intent返回
     */
    boolean finishOnline(Intent intent) throws RemoteException;

    /**
     * 是否已装载AID和公钥
     */
    boolean isAIDRIDExist() throws RemoteException;

    /**
     * 添加AID参数
     */
    void addAidParameter(Intent intent) throws RemoteException;

    /**
     * 删除AID参数
     */
    void removeAidParameter(String aid) throws RemoteException;

    /**
     * 清除全部AID参数
     */
    void clearAidParameters() throws RemoteException;

    /**
     * 添加CA公钥
     */
    void setPublicKeyParameter(Intent intent) throws RemoteException;

    /**
     * 删除CA公钥
     */
    void removePublicKeyParameter(String rid, int index) throws RemoteException;

    /**
     * 清除全部CA公钥
     */
    void clearPublicKeyParameters() throws RemoteException;

    /**
     * 得到最后一次错误号
     */
    int getLastError() throws RemoteException;

    /**
     * Service-side base. A subclass implements the EMVL2Handler methods and onTransact maps each call
     * code to one of them; the codes must match the ones the Proxy writes.
     */
    abstract class Stub extends Binder implements EMVL2Handler {
        /**
         * The interface token: every Proxy call writes it and every onTransact case checks it, so
         * both ends must carry the same string.
         */
        private static final String DESCRIPTOR = "com.dorsaza.api.aidl.EMVL2Handler";
        /**
         * The call codes run 1 to 12 in method order; the Proxy sends these same constants, and
         * renumbering either side alone would route calls to the wrong method.
         */
        static final int TRANSACTION_startProcess = 1;
        static final int TRANSACTION_abortProcess = 2;
        static final int TRANSACTION_confirmTransaction = 3;
        static final int TRANSACTION_finishOnline = 4;
        static final int TRANSACTION_isAIDRIDExist = 5;
        static final int TRANSACTION_addAidParameter = 6;
        static final int TRANSACTION_removeAidParameter = 7;
        static final int TRANSACTION_clearAidParameters = 8;
        static final int TRANSACTION_setPublicKeyParameter = 9;
        static final int TRANSACTION_removePublicKeyParameter = 10;
        static final int TRANSACTION_clearPublicKeyParameters = 11;
        static final int TRANSACTION_getLastError = 12;

        /**
         * Registering this object under the descriptor lets queryLocalInterface find it when the
         * caller is in the same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the object itself when the binder lives in this process, otherwise a Proxy. A null
         * binder gives null.
         */
        public static EMVL2Handler asInterface(IBinder binder) {
            // A missing binder gives no handler rather than a Proxy around null.
            if (binder == null) {
                return null;
            }
            // In-process, the lookup returns the Stub itself, so calls skip parceling and Intent
            // arguments are shared by reference rather than copied.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof EMVL2Handler ? (EMVL2Handler) local : new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the token, reads the arguments in the order the Proxy wrote them, calls
         * the method, and writes the no-exception marker before any result; returning true tells
         * Binder the code was handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_startProcess: {
                    // enforceInterface throws SecurityException if the caller wrote a different
                    // token.
                    data.enforceInterface(DESCRIPTOR);
                    // The leading int is a presence flag: 0 means the caller passed null, and any
                    // other value means an Intent follows.
                    Intent intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    boolean result = this.startProcess(intent);
                    // This marker has to come first, because the Proxy calls readException before
                    // it reads any result.
                    reply.writeNoException();
                    // The result is written as 1 or 0, then the Intent again with its presence
                    // flag, so the caller sees any changes startProcess made to it; the Proxy
                    // reads them in this same order.
                    reply.writeInt(result ? 1 : 0);
                    if (intent != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE marks the Intent as a value being returned
                        // to the caller.
                        intent.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                // No arguments and no result: only the token check and the no-exception marker.
                case TRANSACTION_abortProcess: {
                    data.enforceInterface(DESCRIPTOR);
                    this.abortProcess();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_confirmTransaction: {
                    data.enforceInterface(DESCRIPTOR);
                    this.confirmTransaction();
                    reply.writeNoException();
                    return true;
                }
                // Same in/out handling as startProcess: the Intent is read, passed to
                // finishOnline, then written back after the result.
                case TRANSACTION_finishOnline: {
                    data.enforceInterface(DESCRIPTOR);
                    Intent intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    boolean result = this.finishOnline(intent);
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
                // No arguments; the answer goes back as 1 or 0.
                case TRANSACTION_isAIDRIDExist: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.isAIDRIDExist();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                // The Intent is read as in startProcess, but nothing is written back apart from
                // the marker.
                case TRANSACTION_addAidParameter: {
                    data.enforceInterface(DESCRIPTOR);
                    Intent intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    this.addAidParameter(intent);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeAidParameter: {
                    data.enforceInterface(DESCRIPTOR);
                    // The AID string is read exactly as the Proxy wrote it; a null written there
                    // reads back as null.
                    String aid = data.readString();
                    this.removeAidParameter(aid);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_clearAidParameters: {
                    data.enforceInterface(DESCRIPTOR);
                    this.clearAidParameters();
                    reply.writeNoException();
                    return true;
                }
                // Same one-way Intent handling as addAidParameter.
                case TRANSACTION_setPublicKeyParameter: {
                    data.enforceInterface(DESCRIPTOR);
                    Intent intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    this.setPublicKeyParameter(intent);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removePublicKeyParameter: {
                    data.enforceInterface(DESCRIPTOR);
                    // rid first, then index, matching the Proxy's writeString followed by
                    // writeInt.
                    String rid = data.readString();
                    int index = data.readInt();
                    this.removePublicKeyParameter(rid, index);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_clearPublicKeyParameters: {
                    data.enforceInterface(DESCRIPTOR);
                    this.clearPublicKeyParameters();
                    reply.writeNoException();
                    return true;
                }
                // The error number is written as a plain int after the marker.
                case TRANSACTION_getLastError: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.getLastError();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // Answers the descriptor query with the interface name; no token check is made for
                // this code.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes not listed here fall through to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side forwarder: writes the arguments in the order the Stub reads them and reads the
         * reply in the order it writes it; in/out arguments are copied back into the caller's objects.
         */
        private static class Proxy implements EMVL2Handler {
            /**
             * The remote binder that every call is sent through; asBinder returns it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Sends the Intent and copies any Intent the reply returns back into the same object.
             */
            public boolean startProcess(Intent intent) throws RemoteException {
                // Both parcels come from a pool, and the finally block returns them even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The presence flag lets the Stub rebuild null as null instead of reading an
                    // Intent that is not there.
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 make this a two-way call that waits for the reply.
                    this.mRemote.transact(Stub.TRANSACTION_startProcess, data, reply, 0);
                    // Rethrows any exception the service side wrote in place of the no-exception
                    // marker.
                    reply.readException();
                    // Any nonzero int reads as true.
                    boolean result = reply.readInt() != 0;
                    // The Stub writes 1 here only when it received a non-null Intent, and it
                    // receives one only when intent here was non-null, so between these two ends
                    // intent is set whenever this branch runs.
                    if (reply.readInt() != 0) {
                        // Overwrites the caller's Intent in place with the copy the service wrote
                        // back.
                        intent.readFromParcel(reply);
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * No arguments and no result; readException only surfaces a service-side failure.
             */
            public void abortProcess() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_abortProcess, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Same shape as abortProcess: token, call, then the exception check.
             */
            public void confirmTransaction() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_confirmTransaction, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Same in/out pattern as startProcess, so the caller's Intent is updated in place
             * after the call.
             */
            public boolean finishOnline(Intent intent) throws RemoteException {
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
                    this.mRemote.transact(Stub.TRANSACTION_finishOnline, data, reply, 0);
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

            /**
             * Only the token is sent; the reply int is read as a boolean, and any nonzero value
             * means true.
             */
            public boolean isAIDRIDExist() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_isAIDRIDExist, data, reply, 0);
                    reply.readException();
                    boolean result = reply.readInt() != 0;
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The Intent goes one way only; the reply carries just the exception marker.
             */
            public void addAidParameter(Intent intent) throws RemoteException {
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
                    this.mRemote.transact(Stub.TRANSACTION_addAidParameter, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The AID goes out as one string, the only value the Stub reads for this code.
             */
            public void removeAidParameter(String aid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(aid);
                    this.mRemote.transact(Stub.TRANSACTION_removeAidParameter, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Same shape as abortProcess, under its own call code.
             */
            public void clearAidParameters() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_clearAidParameters, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The same one-way Intent write as addAidParameter, under its own call code.
             */
            public void setPublicKeyParameter(Intent intent) throws RemoteException {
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
                    this.mRemote.transact(Stub.TRANSACTION_setPublicKeyParameter, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * rid is written before index, the order in which the Stub reads them.
             */
            public void removePublicKeyParameter(String rid, int index) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(rid);
                    data.writeInt(index);
                    this.mRemote.transact(Stub.TRANSACTION_removePublicKeyParameter, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Same shape as clearAidParameters, under its own call code.
             */
            public void clearPublicKeyParameters() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_clearPublicKeyParameters, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The result is read as the int that follows the exception marker.
             */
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
        }
    }
}
