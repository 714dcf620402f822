package com.dorsaza.api.aidl;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service-side base. A subclass implements the RFCardReader methods and onTransact maps each call
 * code to one of them.
 */
public abstract class RFCardReader$Stub extends Binder implements RFCardReader {
	private static final String DESCRIPTOR = "com.dorsaza.api.aidl.RFCardReader";
	/**
	 * Codes 1 to 9 must match the numbers written in RFCardReader$Stub$Proxy. Renumbering only one
	 * side routes calls to the wrong method.
	 */
	static final int TRANSACTION_startSearch = 1;
	static final int TRANSACTION_activate = 2;
	static final int TRANSACTION_startExchangeAPDU = 3;
	static final int TRANSACTION_getEMVL2Handler = 4;
	static final int TRANSACTION_abort = 5;
	static final int TRANSACTION_getLastError = 6;
	static final int TRANSACTION_turnOnLed = 7;
	static final int TRANSACTION_turnOffLed = 8;
	static final int TRANSACTION_getVersion = 9;

	public RFCardReader$Stub() {
		this.attachInterface(this, "com.dorsaza.api.aidl.RFCardReader");
	}

	/**
	 * Returns the object itself when binder lives in this process, otherwise a Proxy. A null
	 * binder gives null.
	 */
	public static RFCardReader asInterface(IBinder binder) {
		if (binder == null) {
			return null;
		} else {
			IInterface localInterface = binder.queryLocalInterface("com.dorsaza.api.aidl.RFCardReader");
			return localInterface != null && localInterface instanceof RFCardReader ? (RFCardReader) localInterface : new RFCardReader$Stub$Proxy(binder);
		}
	}

	public IBinder asBinder() {
		return this;
	}

	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		boolean result;
		switch (code) {
			case 1:
				data.enforceInterface("com.dorsaza.api.aidl.RFCardReader");
				Intent searchIntent;
				if (0 != data.readInt()) {
					searchIntent = Intent.CREATOR.createFromParcel(data);
				} else {
					searchIntent = null;
				}

				boolean searchResult = this.startSearch(searchIntent);
				reply.writeNoException();
				reply.writeInt(searchResult ? 1 : 0);
				return true;
			case 2:
				data.enforceInterface("com.dorsaza.api.aidl.RFCardReader");
				String tag = data.readString();
				// activate fills a fresh Intent, which is always sent back with a presence flag of
				// 1, even when activate returns false.
				Intent activateIntent = new Intent();
				result = this.activate(tag, activateIntent);
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				reply.writeInt(1);
				// Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, because the Intent is a
				// return value here.
				activateIntent.writeToParcel(reply, 1);
				return true;
			case 3:
				data.enforceInterface("com.dorsaza.api.aidl.RFCardReader");
				int length = data.readInt();
				byte[] cmdAPDU = data.createByteArray();
				boolean exchangeResult = this.startExchangeAPDU(length, cmdAPDU);
				reply.writeNoException();
				reply.writeInt(exchangeResult ? 1 : 0);
				return true;
			case 4:
				data.enforceInterface("com.dorsaza.api.aidl.RFCardReader");
				IBinder emvl2Handler = this.getEMVL2Handler();
				reply.writeNoException();
				reply.writeStrongBinder(emvl2Handler);
				return true;
			case 5:
				data.enforceInterface("com.dorsaza.api.aidl.RFCardReader");
				this.abort();
				reply.writeNoException();
				return true;
			case 6:
				data.enforceInterface("com.dorsaza.api.aidl.RFCardReader");
				int lastError = this.getLastError();
				reply.writeNoException();
				reply.writeInt(lastError);
				return true;
			case 7:
				data.enforceInterface("com.dorsaza.api.aidl.RFCardReader");
				int ledIndex = data.readInt();
				boolean ledResult = this.turnOnLed(ledIndex);
				reply.writeNoException();
				reply.writeInt(ledResult ? 1 : 0);
				return true;
			case 8:
				data.enforceInterface("com.dorsaza.api.aidl.RFCardReader");
				result = this.turnOffLed(data.readInt());
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			case 9:
				data.enforceInterface("com.dorsaza.api.aidl.RFCardReader");
				String version = this.getVersion();
				reply.writeNoException();
				reply.writeString(version);
				return true;
			// 1598968902 is IBinder.INTERFACE_TRANSACTION. It answers with the descriptor and,
			// unlike the other codes, checks no interface token.
			case 1598968902:
				reply.writeString("com.dorsaza.api.aidl.RFCardReader");
				return true;
			default:
				// Unknown codes go to Binder.onTransact.
				return super.onTransact(code, data, reply, flags);
		}
	}
}
