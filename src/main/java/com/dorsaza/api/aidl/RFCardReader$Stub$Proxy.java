package com.dorsaza.api.aidl;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side forwarder. Each method writes the interface token, then its arguments in the exact
 * order the Stub reads them, then sends a fixed transaction code. readException rethrows a
 * service-side exception before any result is read.
 */
class RFCardReader$Stub$Proxy implements RFCardReader {
	private IBinder mRemote;

	RFCardReader$Stub$Proxy(IBinder remote) {
		this.mRemote = remote;
	}

	public void abort() throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();

		try {
			data.writeInterfaceToken("com.dorsaza.api.aidl.RFCardReader");
			this.mRemote.transact(5, data, reply, 0);
			reply.readException();
		} finally {
			// Both parcels are recycled in finally so they go back to the pool even when transact
			// or readException throws.
			reply.recycle();
			data.recycle();
		}

	}

	/**
	 * result must be non-null, because the service always sends an Intent back and readFromParcel
	 * overwrites result's fields in place.
	 */
	public boolean activate(String tag, Intent result) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		boolean success = false;

		try {
			data.writeInterfaceToken("com.dorsaza.api.aidl.RFCardReader");
			data.writeString(tag);
			this.mRemote.transact(2, data, reply, 0);
			reply.readException();
			// Two ints follow the exception header: the boolean result, then a presence flag for
			// the Intent. Reading them in another order misparses the reply.
			success = 0 != reply.readInt();
			if (0 != reply.readInt()) {
				result.readFromParcel(reply);
			}
		} finally {
			reply.recycle();
			data.recycle();
		}

		return success;
	}

	public IBinder asBinder() {
		return this.mRemote;
	}

	public IBinder getEMVL2Handler() throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();

		IBinder handler;
		try {
			data.writeInterfaceToken("com.dorsaza.api.aidl.RFCardReader");
			this.mRemote.transact(4, data, reply, 0);
			reply.readException();
			handler = reply.readStrongBinder();
		} finally {
			reply.recycle();
			data.recycle();
		}

		return handler;
	}

	public String getInterfaceDescriptor() {
		return "com.dorsaza.api.aidl.RFCardReader";
	}

	public int getLastError() throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();

		int lastError;
		try {
			data.writeInterfaceToken("com.dorsaza.api.aidl.RFCardReader");
			this.mRemote.transact(6, data, reply, 0);
			reply.readException();
			lastError = reply.readInt();
		} finally {
			reply.recycle();
			data.recycle();
		}

		return lastError;
	}

	public String getVersion() throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();

		String version;
		try {
			data.writeInterfaceToken("com.dorsaza.api.aidl.RFCardReader");
			this.mRemote.transact(9, data, reply, 0);
			reply.readException();
			version = reply.readString();
		} finally {
			reply.recycle();
			data.recycle();
		}

		return version;
	}

	public boolean startExchangeAPDU(int length, byte[] cmdAPDU) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();

		boolean success;
		try {
			data.writeInterfaceToken("com.dorsaza.api.aidl.RFCardReader");
			// length travels as its own int and is not taken from cmdAPDU.length, so the two are
			// sent exactly as the caller gives them.
			data.writeInt(length);
			data.writeByteArray(cmdAPDU);
			this.mRemote.transact(3, data, reply, 0);
			reply.readException();
			success = 0 != reply.readInt();
		} finally {
			reply.recycle();
			data.recycle();
		}

		return success;
	}

	public boolean startSearch(Intent intent) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();

		boolean success;
		try {
			data.writeInterfaceToken("com.dorsaza.api.aidl.RFCardReader");
			// A leading 0 or 1 says whether an Intent follows, matching the check in the Stub. A
			// null intent is therefore allowed.
			if (intent != null) {
				data.writeInt(1);
				intent.writeToParcel(data, 0);
			} else {
				data.writeInt(0);
			}

			this.mRemote.transact(1, data, reply, 0);
			reply.readException();
			success = 0 != reply.readInt();
		} finally {
			reply.recycle();
			data.recycle();
		}

		return success;
	}

	public boolean turnOffLed(int ledIndex) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();

		boolean success;
		try {
			data.writeInterfaceToken("com.dorsaza.api.aidl.RFCardReader");
			data.writeInt(ledIndex);
			this.mRemote.transact(8, data, reply, 0);
			reply.readException();
			success = 0 != reply.readInt();
		} finally {
			reply.recycle();
			data.recycle();
		}

		return success;
	}

	public boolean turnOnLed(int ledIndex) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();

		boolean success;
		try {
			data.writeInterfaceToken("com.dorsaza.api.aidl.RFCardReader");
			data.writeInt(ledIndex);
			this.mRemote.transact(7, data, reply, 0);
			reply.readException();
			success = 0 != reply.readInt();
		} finally {
			reply.recycle();
			data.recycle();
		}

		return success;
	}
}
