package com.dorsaza.api.aidl;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side marshaller. Each method writes its arguments in the exact order that the matching
 * onTransact case reads them, then reads the reply in the order that case writes it. Any mismatch
 * misreads every later field.
 */
class DeviceService$Stub$Proxy implements DeviceService {
    private IBinder mRemote;

    DeviceService$Stub$Proxy(IBinder remote) {
        this.mRemote = remote;
    }

    public IBinder asBinder() {
        return this.mRemote;
    }

    public String getInterfaceDescriptor() {
        return "com.dorsaza.api.aidl.DeviceService";
    }

    public boolean login(Intent intent, IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        boolean result;
        try {
            // The token lets the service's enforceInterface reject parcels meant for another
            // interface.
            data.writeInterfaceToken("com.dorsaza.api.aidl.DeviceService");
            // A 1/0 presence flag comes before the parcelable, so a null intent travels as a
            // single int and the service reads it back as null.
            if(intent != null) {
                data.writeInt(1);
                intent.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }

            data.writeStrongBinder(binder);
            // Code 1 must equal TRANSACTION_login in the stub. Flags 0 makes this a blocking
            // two-way call.
            this.mRemote.transact(1, data, reply, 0);
            // Rethrows an exception the service reported with writeNoException's counterpart. It
            // must come before any reply read, because the exception header sits first in the
            // reply.
            reply.readException();
            // The boolean travels as an int, so any nonzero value means true.
            result = reply.readInt() != 0;
            // the service may send back an updated intent
            if(reply.readInt() != 0) {
                intent.readFromParcel(reply);
            }
        } finally {
            // Both parcels go back to the pool even when transact or readException throws. They
            // must not be used after this point.
            reply.recycle();
            data.recycle();
        }

        return result;
    }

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

    public IBinder getMagCardReader() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        IBinder result;
        try {
            data.writeInterfaceToken("com.dorsaza.api.aidl.DeviceService");
            this.mRemote.transact(3, data, reply, 0);
            reply.readException();
            // The result may be null if the service wrote a null binder. Callers must check for
            // that before wrapping it in a reader interface.
            IBinder binder = reply.readStrongBinder();
            result = binder;
        } finally {
            reply.recycle();
            data.recycle();
        }

        return result;
    }

    public IBinder getPinpad(String param) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        IBinder result;
        try {
            data.writeInterfaceToken("com.dorsaza.api.aidl.DeviceService");
            // A null param is marshalled as a null string and arrives as null on the service side.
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
            // The service echoes the intent with its changes so this call can fill the caller's
            // intent in place. Nothing is returned separately.
            if(reply.readInt() != 0) {
                intent.readFromParcel(reply);
            }
        } finally {
            reply.recycle();
            data.recycle();
        }

    }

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

            // Unlike getTerminalInfo, this is an in-only call: the reply carries no intent, so
            // changes the service makes are not copied back.
            this.mRemote.transact(9, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }

    }

    public Bundle getDeviceInfo() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        Bundle result;
        try {
            data.writeInterfaceToken("com.dorsaza.api.aidl.DeviceService");
            this.mRemote.transact(10, data, reply, 0);
            reply.readException();
            // A zero flag means the service returned null, so the result is null rather than an
            // empty Bundle.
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

    public String getVersion() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        String result;
        try {
            data.writeInterfaceToken("com.dorsaza.api.aidl.DeviceService");
            this.mRemote.transact(11, data, reply, 0);
            reply.readException();
            // This may be null if the service returned null.
            String version = reply.readString();
            result = version;
        } finally {
            reply.recycle();
            data.recycle();
        }

        return result;
    }

    public int getLastError() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        int result;
        try {
            data.writeInterfaceToken("com.dorsaza.api.aidl.DeviceService");
            this.mRemote.transact(12, data, reply, 0);
            reply.readException();
            // The value is passed through unchanged. This layer gives its numbers no meaning.
            int lastError = reply.readInt();
            result = lastError;
        } finally {
            reply.recycle();
            data.recycle();
        }

        return result;
    }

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
