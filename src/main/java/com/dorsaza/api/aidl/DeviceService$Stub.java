package com.dorsaza.api.aidl;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service-side base. Subclasses implement the DeviceService methods, and onTransact unmarshals
 * each call and marshals the result back in the order the proxy expects.
 */
public abstract class DeviceService$Stub extends Binder implements DeviceService {
    private static final String DESCRIPTOR = "com.dorsaza.api.aidl.DeviceService";
    /**
     * These codes are the wire identifiers the proxy writes. Renumbering one side only sends calls
     * to the wrong method.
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

    public DeviceService$Stub() {
        // Registering this object under the descriptor lets queryLocalInterface find it for
        // callers in the same process.
        this.attachInterface(this, "com.dorsaza.api.aidl.DeviceService");
    }

    /**
     * Returns null for a null binder. In the same process it returns the local object directly, so
     * calls skip parceling and arguments are not copied. Otherwise it wraps the binder in a proxy.
     */
    public static DeviceService asInterface(IBinder obj) {
        if(obj == null) {
            return null;
        } else {
            IInterface iin = obj.queryLocalInterface("com.dorsaza.api.aidl.DeviceService");
            return (DeviceService)(iin != null && iin instanceof DeviceService?(DeviceService)iin: new DeviceService$Stub$Proxy(obj));
        }
    }

    public IBinder asBinder() {
        return this;
    }

    /**
     * Returns true for every known code. Unknown codes go to Binder's default handling.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch(code) {
            case 1:
                // This throws SecurityException if the caller's parcel carries a different
                // interface token, before any argument is read.
                data.enforceInterface("com.dorsaza.api.aidl.DeviceService");
                Intent loginIntent;
                if(data.readInt() != 0) {
                    loginIntent = Intent.CREATOR.createFromParcel(data);
                } else {
                    loginIntent = null;
                }

                boolean loggedIn = this.login(loginIntent, data.readStrongBinder());
                // The no-exception header must be written before the results, because the proxy's
                // readException consumes it first.
                reply.writeNoException();
                reply.writeInt(loggedIn?1:0);
                if(loginIntent != null) {
                    reply.writeInt(1);
                    // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE. The intent is written back after
                    // login so the caller sees any changes the implementation made to it.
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
                IBinder magCardReader = this.getMagCardReader();
                reply.writeNoException();
                reply.writeStrongBinder(magCardReader);
                return true;
            case 4:
                data.enforceInterface("com.dorsaza.api.aidl.DeviceService");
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

                this.getTerminalInfo(terminalInfo);
                reply.writeNoException();
                // When the caller sent null, the flag is 0 and nothing is written back.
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

                // The intent is not returned. The proxy for code 9 reads only the exception
                // header.
                this.setTerminalInfo(newTerminalInfo);
                reply.writeNoException();
                return true;
            case 10:
                data.enforceInterface("com.dorsaza.api.aidl.DeviceService");
                Bundle deviceInfo = this.getDeviceInfo();
                reply.writeNoException();
                // The presence flag lets a null Bundle cross as a single 0 int. The proxy turns
                // that back into null.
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
                reply.writeString(version);
                return true;
            case 12:
                data.enforceInterface("com.dorsaza.api.aidl.DeviceService");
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
                // The string is read after enforceInterface because the token occupies the start
                // of the parcel.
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
            // This is IBinder.INTERFACE_TRANSACTION, the system-defined code with which a client
            // asks a binder for its descriptor. The reply is the bare descriptor string.
            case 1598968902:
                // interface descriptor query
                reply.writeString("com.dorsaza.api.aidl.DeviceService");
                return true;
            default:
                // Lets Binder handle its other system codes such as dump and ping, and returns
                // false for anything unrecognised.
                return super.onTransact(code, data, reply, flags);
        }
    }
}
