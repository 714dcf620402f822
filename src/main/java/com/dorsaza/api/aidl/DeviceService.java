/*
 * Carries calls to a device service across Android Binder, in both directions. A caller turns a
 * binder into a DeviceService with Stub.asInterface. In the same process it gets the service
 * object itself; otherwise it gets a Proxy that writes each call into a Parcel, sends it under a
 * numbered transaction and reads the reply. On the serving side, Stub.onTransact checks the
 * interface token, unpacks the arguments in the same order, calls the abstract method and writes
 * the result. Proxy and Stub share no state, so they must agree on transaction numbers and on the
 * exact order and layout of every Parcel.
 */
package com.dorsaza.api.aidl;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Remote contract of the device service. Each method declares RemoteException because a Proxy
 * implementation can fail in transport. Methods returning IBinder hand back a raw binder with no
 * typed wrapper applied here. Bundle results can arrive as null when the service returns none.
 */
public interface DeviceService extends IInterface {
    Bundle authenticateDevice(String param) throws RemoteException;

    Bundle getDeviceID() throws RemoteException;

    Bundle getDeviceInfo() throws RemoteException;

    /**
     * The String argument is sent unchanged through Parcel.writeString, so a null argument is
     * carried across as null.
     */
    IBinder getICCardReader(String param) throws RemoteException;

    Bundle getKsn() throws RemoteException;

    int getLastError() throws RemoteException;

    IBinder getM1CardReader(String param) throws RemoteException;

    IBinder getMagCardReader() throws RemoteException;

    IBinder getPinpad(String param) throws RemoteException;

    IBinder getPrinter() throws RemoteException;

    IBinder getRFCardReader(String param) throws RemoteException;

    /**
     * The Intent is both sent and filled in: when the service's reply carries it back, its
     * contents are copied into the caller's own object.
     */
    void getTerminalInfo(Intent intent) throws RemoteException;

    String getVersion() throws RemoteException;

    /**
     * Besides the boolean result, the passed Intent is sent back after the call and read into the
     * caller's object, as in getTerminalInfo. The binder is passed to the service as a live
     * reference, not copied data.
     */
    boolean login(Intent intent, IBinder binder) throws RemoteException;

    void logout() throws RemoteException;

    /**
     * Unlike getTerminalInfo, the Intent only travels to the service; nothing from it is copied
     * back.
     */
    void setTerminalInfo(Intent intent) throws RemoteException;

    /**
     * Server half of the binder. A subclass supplies the method bodies, and Stub turns each
     * incoming numbered transaction into a call on them. It also hosts asInterface, which clients
     * use to obtain a DeviceService.
     */
    abstract class Stub extends Binder implements DeviceService {
        /**
         * Interface token written first into every request and checked by onTransact; it also keys
         * the local-interface lookup. The code repeats this text as a literal rather than reading
         * the field, so a rename has to update every copy on both sides.
         */
        private static final String DESCRIPTOR = "com.dorsaza.api.aidl.DeviceService";
        /**
         * Transaction numbers, one per method. The switch in onTransact and each Proxy method use
         * the same numbers as literals. Renumbering a method therefore means editing its constant,
         * its case label and its transact call together. A mismatch would run a different method
         * against a misread Parcel.
         */
        static final int TRANSACTION_authenticateDevice = 14;
        static final int TRANSACTION_getDeviceID = 16;
        static final int TRANSACTION_getDeviceInfo = 10;
        static final int TRANSACTION_getICCardReader = 5;
        static final int TRANSACTION_getKsn = 13;
        static final int TRANSACTION_getLastError = 12;
        static final int TRANSACTION_getM1CardReader = 15;
        static final int TRANSACTION_getMagCardReader = 3;
        static final int TRANSACTION_getPinpad = 4;
        static final int TRANSACTION_getPrinter = 7;
        static final int TRANSACTION_getRFCardReader = 6;
        static final int TRANSACTION_getTerminalInfo = 8;
        static final int TRANSACTION_getVersion = 11;
        static final int TRANSACTION_login = 1;
        static final int TRANSACTION_logout = 2;
        static final int TRANSACTION_setTerminalInfo = 9;

        /**
         * Registers this object under the descriptor, so queryLocalInterface on it returns the
         * object itself; that is what lets asInterface skip the Proxy in-process.
         */
        public Stub() {
            this.attachInterface(this, "com.dorsaza.api.aidl.DeviceService");
        }

        /**
         * Returns null for a null binder. Example: a binder from this same process answers
         * queryLocalInterface with the Stub, which is returned directly, so calls run without any
         * parceling. A binder from another process answers null, so a new Proxy is wrapped around
         * it; a fresh Proxy is built on each such call.
         */
        public static DeviceService asInterface(IBinder obj) {
            if(obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.dorsaza.api.aidl.DeviceService");
                return (DeviceService)(iin != null && iin instanceof DeviceService?(DeviceService)iin: new Proxy(obj));
            }
        }

        /**
         * The Stub is itself the Binder, so it serves as its own transport object.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each numbered case checks the token, reads arguments in exactly the order the Proxy
         * wrote them, calls the method, and writes a no-exception header followed by the results.
         * Returning true marks the code as handled. For example, Proxy.getPinpad sends code 4 with
         * the token and one string; case 4 checks the token, reads that string, and writes the
         * header plus the returned binder.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case 1:
                    // Rejects a Parcel whose leading token is not this descriptor, before any
                    // argument is read, so a call meant for another interface is not misparsed.
                    data.enforceInterface("com.dorsaza.api.aidl.DeviceService");
                    Intent loginIntent;
                    // A leading int of 0 means the caller passed null; any other value means a
                    // parceled Intent follows.
                    if(data.readInt() != 0) {
                        loginIntent = Intent.CREATOR.createFromParcel(data);
                    } else {
                        loginIntent = null;
                    }

                    // The binder is read after the Intent because the Proxy writes the Intent
                    // first; swapping these reads would shift the rest of the Parcel.
                    boolean loggedIn = this.login(loginIntent, data.readStrongBinder());
                    reply.writeNoException();
                    // The reply order is fixed: the no-exception header, then the boolean as 1 or
                    // 0, then the in-out Intent with its own presence flag. Proxy.login reads
                    // these in that same order.
                    reply.writeInt(loggedIn?1:0);
                    if(loginIntent != null) {
                        reply.writeInt(1);
                        // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking this write
                        // as a returned value rather than an argument.
                        loginIntent.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case 2:
                    data.enforceInterface("com.dorsaza.api.aidl.DeviceService");
                    this.logout();
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.dorsaza.api.aidl.DeviceService");
                    // Binder results are written as strong binders. A null result is allowed and
                    // reads back as null in the Proxy.
                    IBinder magCardReader = this.getMagCardReader();
                    reply.writeNoException();
                    reply.writeStrongBinder(magCardReader);
                    return true;
                case 4:
                    data.enforceInterface("com.dorsaza.api.aidl.DeviceService");
                    // The String argument is read straight from the Parcel. Cases 4, 5, 6 and 15
                    // all share this layout of one string in and one binder out.
                    IBinder pinpad = this.getPinpad(data.readString());
                    reply.writeNoException();
                    reply.writeStrongBinder(pinpad);
                    return true;
                case 5:
                    data.enforceInterface("com.dorsaza.api.aidl.DeviceService");
                    IBinder icCardReader = this.getICCardReader(data.readString());
                    reply.writeNoException();
                    reply.writeStrongBinder(icCardReader);
                    return true;
                case 6:
                    data.enforceInterface("com.dorsaza.api.aidl.DeviceService");
                    IBinder rfCardReader = this.getRFCardReader(data.readString());
                    reply.writeNoException();
                    reply.writeStrongBinder(rfCardReader);
                    return true;
                case 7:
                    data.enforceInterface("com.dorsaza.api.aidl.DeviceService");
                    IBinder printer = this.getPrinter();
                    reply.writeNoException();
                    reply.writeStrongBinder(printer);
                    return true;
                case 8:
                    data.enforceInterface("com.dorsaza.api.aidl.DeviceService");
                    Intent terminalInfo;
                    if(data.readInt() != 0) {
                        terminalInfo = Intent.CREATOR.createFromParcel(data);
                    } else {
                        terminalInfo = null;
                    }

                    // Any change getTerminalInfo makes to this Intent is parceled back below. A
                    // null Intent stays null, and only a 0 flag is returned for it.
                    this.getTerminalInfo(terminalInfo);
                    reply.writeNoException();
                    if(terminalInfo != null) {
                        reply.writeInt(1);
                        terminalInfo.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case 9:
                    data.enforceInterface("com.dorsaza.api.aidl.DeviceService");
                    Intent newTerminalInfo;
                    if(data.readInt() != 0) {
                        newTerminalInfo = Intent.CREATOR.createFromParcel(data);
                    } else {
                        newTerminalInfo = null;
                    }

                    // Nothing about the Intent is written back, which matches
                    // Proxy.setTerminalInfo reading only the exception header.
                    this.setTerminalInfo(newTerminalInfo);
                    reply.writeNoException();
                    return true;
                case 10:
                    data.enforceInterface("com.dorsaza.api.aidl.DeviceService");
                    Bundle deviceInfo = this.getDeviceInfo();
                    reply.writeNoException();
                    // Bundle results use the same presence flag as Intents: 1 followed by the
                    // Bundle, or 0 for null, which the Proxy turns back into null.
                    if(deviceInfo != null) {
                        reply.writeInt(1);
                        deviceInfo.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case 11:
                    data.enforceInterface("com.dorsaza.api.aidl.DeviceService");
                    String version = this.getVersion();
                    reply.writeNoException();
                    // writeString can also carry null, so a null version reaches the caller as
                    // null.
                    reply.writeString(version);
                    return true;
                case 12:
                    data.enforceInterface("com.dorsaza.api.aidl.DeviceService");
                    // The int is written bare, with no presence flag, directly after the header.
                    int lastError = this.getLastError();
                    reply.writeNoException();
                    reply.writeInt(lastError);
                    return true;
                case 13:
                    data.enforceInterface("com.dorsaza.api.aidl.DeviceService");
                    Bundle ksn = this.getKsn();
                    reply.writeNoException();
                    if(ksn != null) {
                        reply.writeInt(1);
                        ksn.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case 14:
                    data.enforceInterface("com.dorsaza.api.aidl.DeviceService");
                    // Reads the single String argument that the Proxy wrote after the token.
                    String authParam = data.readString();
                    Bundle authResult = this.authenticateDevice(authParam);
                    reply.writeNoException();
                    if(authResult != null) {
                        reply.writeInt(1);
                        authResult.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case 15:
                    data.enforceInterface("com.dorsaza.api.aidl.DeviceService");
                    String m1Param = data.readString();
                    IBinder m1CardReader = this.getM1CardReader(m1Param);
                    reply.writeNoException();
                    reply.writeStrongBinder(m1CardReader);
                    return true;
                case 16:
                    data.enforceInterface("com.dorsaza.api.aidl.DeviceService");
                    Bundle deviceID = this.getDeviceID();
                    reply.writeNoException();
                    if(deviceID != null) {
                        reply.writeInt(1);
                        deviceID.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                // 1598968902 equals IBinder.INTERFACE_TRANSACTION. Unlike the numbered cases, it
                // reads no token and writes only the descriptor, with no exception header.
                case 1598968902:
                    // interface descriptor query
                    reply.writeString("com.dorsaza.api.aidl.DeviceService");
                    return true;
                default:
                    // Codes not listed here go to Binder's own handling, which covers the
                    // system-defined transactions.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client half, used when the service lives in another process. Each method obtains a
         * request Parcel and a reply Parcel, writes the token and arguments, and transacts. It
         * then rethrows any exception the service reported, reads the results, and recycles both
         * Parcels in finally whether or not the call failed.
         */
        private static class Proxy implements DeviceService {
            /**
             * Binder of the remote Stub. Every call is sent through it, and asBinder returns it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Returns the same text as the Stub's descriptor; this method is not part of
             * DeviceService.
             */
            public String getInterfaceDescriptor() {
                return "com.dorsaza.api.aidl.DeviceService";
            }

            /**
             * Writes the Intent with a presence flag and then the binder, matching the read order
             * in case 1.
             */
            public boolean login(Intent intent, IBinder binder) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.dorsaza.api.aidl.DeviceService");
                    if(intent != null) {
                        data.writeInt(1);
                        // Flag 0 marks an ordinary argument write, unlike the return-value flag
                        // the Stub uses in its reply.
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    data.writeStrongBinder(binder);
                    // Flags of 0 make the call blocking: transact returns only after the service
                    // has written the reply.
                    this.mRemote.transact(1, data, reply, 0);
                    // Throws the exception the service's onTransact wrote, if any, before any
                    // result is read; on success it consumes the no-exception header.
                    reply.readException();
                    // Any non-zero int reads as true; the Stub writes 1 or 0.
                    result = reply.readInt() != 0;
                    // the service may send back an updated intent
                    if(reply.readInt() != 0) {
                        // The returned fields are read into the caller's own Intent object rather
                        // than a new one, so the caller sees them after login returns.
                        intent.readFromParcel(reply);
                    }
                } finally {
                    // The Parcels go back to the pool in finally, so they are returned even when
                    // transact or readException throws. Neither Parcel may be used after recycle.
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends only the token; the reply carries just the exception header.
             */
            public void logout() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.dorsaza.api.aidl.DeviceService");
                    this.mRemote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            /**
             * No argument is written. A null binder from the service comes back here as null.
             */
            public IBinder getMagCardReader() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                IBinder result;
                try {
                    data.writeInterfaceToken("com.dorsaza.api.aidl.DeviceService");
                    this.mRemote.transact(3, data, reply, 0);
                    reply.readException();
                    IBinder binder = reply.readStrongBinder();
                    result = binder;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * The param string is written right after the token, which is where case 4 reads it;
             * null is allowed.
             */
            public IBinder getPinpad(String param) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                IBinder result;
                try {
                    data.writeInterfaceToken("com.dorsaza.api.aidl.DeviceService");
                    data.writeString(param);
                    this.mRemote.transact(4, data, reply, 0);
                    reply.readException();
                    IBinder binder = reply.readStrongBinder();
                    result = binder;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public IBinder getICCardReader(String param) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                IBinder result;
                try {
                    data.writeInterfaceToken("com.dorsaza.api.aidl.DeviceService");
                    data.writeString(param);
                    this.mRemote.transact(5, data, reply, 0);
                    reply.readException();
                    IBinder binder = reply.readStrongBinder();
                    result = binder;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public IBinder getRFCardReader(String param) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                IBinder result;
                try {
                    data.writeInterfaceToken("com.dorsaza.api.aidl.DeviceService");
                    data.writeString(param);
                    this.mRemote.transact(6, data, reply, 0);
                    reply.readException();
                    IBinder binder = reply.readStrongBinder();
                    result = binder;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public IBinder getPrinter() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                IBinder result;
                try {
                    data.writeInterfaceToken("com.dorsaza.api.aidl.DeviceService");
                    this.mRemote.transact(7, data, reply, 0);
                    reply.readException();
                    IBinder binder = reply.readStrongBinder();
                    result = binder;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Uses an in-out Intent. It is sent with a presence flag, and if the reply's flag is
             * non-zero, the service's version is read back into the same object, matching case 8.
             */
            public void getTerminalInfo(Intent intent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.dorsaza.api.aidl.DeviceService");
                    if(intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.mRemote.transact(8, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        intent.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            /**
             * Sends the Intent the same way as getTerminalInfo, but reads back only the exception
             * header.
             */
            public void setTerminalInfo(Intent intent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.dorsaza.api.aidl.DeviceService");
                    if(intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.mRemote.transact(9, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            /**
             * A reply flag of 0 yields null; otherwise a new Bundle is built from the reply.
             * getKsn and getDeviceID use the same layout.
             */
            public Bundle getDeviceInfo() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                Bundle result;
                try {
                    data.writeInterfaceToken("com.dorsaza.api.aidl.DeviceService");
                    this.mRemote.transact(10, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Returns whatever string the service wrote, including null.
             */
            public String getVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                String result;
                try {
                    data.writeInterfaceToken("com.dorsaza.api.aidl.DeviceService");
                    this.mRemote.transact(11, data, reply, 0);
                    reply.readException();
                    String version = reply.readString();
                    result = version;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Reads the int the service wrote right after the exception header; no argument is
             * sent.
             */
            public int getLastError() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int result;
                try {
                    data.writeInterfaceToken("com.dorsaza.api.aidl.DeviceService");
                    this.mRemote.transact(12, data, reply, 0);
                    reply.readException();
                    int lastError = reply.readInt();
                    result = lastError;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Uses the same request and reply layout as getDeviceInfo, under transaction 13.
             */
            public Bundle getKsn() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                Bundle result;
                try {
                    data.writeInterfaceToken("com.dorsaza.api.aidl.DeviceService");
                    this.mRemote.transact(13, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Writes one String, then decodes the optional Bundle as getDeviceInfo does, matching
             * case 14.
             */
            public Bundle authenticateDevice(String param) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                Bundle result;
                try {
                    data.writeInterfaceToken("com.dorsaza.api.aidl.DeviceService");
                    data.writeString(param);
                    this.mRemote.transact(14, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Uses the same one-string request and binder reply as getPinpad, under transaction
             * 15.
             */
            public IBinder getM1CardReader(String param) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                IBinder result;
                try {
                    data.writeInterfaceToken("com.dorsaza.api.aidl.DeviceService");
                    data.writeString(param);
                    this.mRemote.transact(15, data, reply, 0);
                    reply.readException();
                    IBinder binder = reply.readStrongBinder();
                    result = binder;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Uses the same layout as getDeviceInfo and getKsn, under transaction 16.
             */
            public Bundle getDeviceID() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                Bundle result;
                try {
                    data.writeInterfaceToken("com.dorsaza.api.aidl.DeviceService");
                    this.mRemote.transact(16, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }
        }
    }
}
