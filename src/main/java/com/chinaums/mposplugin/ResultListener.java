/*
 * Binder interface for delivering a result Bundle across processes, written in the shape of an
 * AIDL-generated interface. Stub is the receiving side: subclasses implement onResult, and
 * onTransact unpacks incoming calls into it. asInterface gives callers either a local object or a
 * Proxy that packs the Bundle into a Parcel and sends it one-way.
 */
package com.chinaums.mposplugin;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ResultListener extends IInterface {
    void onResult(Bundle args) throws RemoteException;

    public static abstract class Stub extends Binder implements ResultListener {

        public static ResultListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // If the binder reports a local interface for this descriptor, that object is called
            // directly; otherwise calls go through a Proxy.
            android.os.IInterface iin = obj.queryLocalInterface("com.chinaums.mposplugin.service.IUmsMposResultListener");
            if (iin != null && iin instanceof ResultListener) {
                return (ResultListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case IBinder.FIRST_CALL_TRANSACTION: {
                    data.enforceInterface("com.chinaums.mposplugin.service.IUmsMposResultListener");
                    Bundle _arg0;
                    // An int flag comes before the Bundle: nonzero means a Bundle follows and zero
                    // means null. Proxy.onResult writes the same layout.
                    if (0 != data.readInt()) {
                        _arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onResult(_arg0);
                    return true;
                }
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.chinaums.mposplugin.service.IUmsMposResultListener");
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        static class Proxy implements ResultListener {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onResult(Bundle args) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.chinaums.mposplugin.service.IUmsMposResultListener");
                    if ((args != null)) {
                        _data.writeInt(1);
                        args.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY returns without waiting for the receiver, so no reply parcel is
                    // used and errors thrown by the receiver do not reach the caller.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the pooled parcel is returned even if transact
                    // throws.
                    _data.recycle();
                }
            }
        }
    }
}
