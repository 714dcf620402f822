/*
 * Carries contactless card reader calls across processes over Android Binder. A client gets an
 * RFCardReader from Stub.asInterface. When the service lives in the same process, that call
 * returns the service object itself; otherwise it wraps the binder in Proxy. Each Proxy method
 * writes the interface token and its arguments into a Parcel, sends them as a numbered
 * transaction, and reads back the exception status and the result. On the service side,
 * Stub.onTransact matches the number, checks the token, unpacks the arguments, calls the concrete
 * implementation and writes the reply. Both sides must write and read each Parcel field in exactly
 * the same order and type.
 */
package com.dorsaza.api.aidl;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for the contactless card reader. RFCardReader.Stub implements it in the service
 * and RFCardReader.Stub.Proxy forwards each call across processes.
 */
public interface RFCardReader extends IInterface {
	
	/**
	 * 启动寻卡
	 * paramIntent可以为空。
	 */
	boolean startSearch (Intent paramIntent) throws RemoteException;

	/**
	 * 激活卡片
	 * 结果数据通过paramIntent返回
	 */
	boolean activate(String paramString, Intent paramIntent) throws RemoteException;
	
	
	
	/**
	 * APDU传送
	 * @param length APDU命令的长度
	 * @param cmdAPDU APDU命令
	 * @return 是否成功执行该命令
	 */
	boolean startExchangeAPDU(int length, byte[] cmdAPDU) throws RemoteException;
	
	/**
	 * 获取EMVL2接口
	 * @return EMVL2接口
	 */
	IBinder getEMVL2Handler() throws RemoteException;
	
	/**
	 * 中止操作
	 */
	void abort() throws RemoteException ;
	
	
	/**
	 * 得到最后一次错误号
	 * @return 最后一次错误号
	 */
	int getLastError() throws RemoteException;
	
	/**
	 * Passes ledIndex to the service unchanged as a raw int. Which index values are valid is up to
	 * the service implementation, and the boolean is whatever it returns.
	 */
	boolean turnOnLed(int ledIndex) throws RemoteException ;
	
	/**
	 * Counterpart of turnOnLed, sent as transaction 8 with the same single int argument.
	 */
	boolean turnOffLed(int ledIndex) throws RemoteException ;
	
	/**
	 * 获取版本号
	 * @return 版本号
	 */
	String getVersion() throws RemoteException;

    abstract class Stub extends Binder implements RFCardReader {
    	/**
    	 * The same string also appears literally in the constructor, asInterface, onTransact and
    	 * every Proxy call. All copies must stay identical, or enforceInterface rejects the call
    	 * and queryLocalInterface finds nothing.
    	 */
    	private static final String DESCRIPTOR = "com.dorsaza.api.aidl.RFCardReader";
    	/**
    	 * Codes 1 to 9 must match the numbers written in Proxy. Renumbering only one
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

    	/**
    	 * Registers this object under the descriptor, so queryLocalInterface in asInterface finds
    	 * it when caller and service share a process.
    	 */
    	public Stub() {
    		this.attachInterface(this, "com.dorsaza.api.aidl.RFCardReader");
    	}

    	/**
    	 * Returns null for a null binder. A local object is returned directly, so its calls skip
    	 * Parcel marshaling entirely. Any other binder, including one from another process, is
    	 * wrapped in a new Proxy on every call.
    	 */
    	public static RFCardReader asInterface(IBinder binder) {
    		if (binder == null) {
    			return null;
    		} else {
    			IInterface localInterface = binder.queryLocalInterface("com.dorsaza.api.aidl.RFCardReader");
    			return localInterface != null && localInterface instanceof RFCardReader ? (RFCardReader) localInterface : new Proxy(binder);
    		}
    	}

    	public IBinder asBinder() {
    		return this;
    	}

    	/**
    	 * Runs in the service for each incoming call. Each case first calls enforceInterface,
    	 * which throws if the caller's token differs from the descriptor, then reads arguments in
    	 * the order Proxy wrote them. writeNoException must precede the result, because Proxy
    	 * calls readException before reading anything else.
    	 */
    	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    		boolean result;
    		switch (code) {
    			case 1:
    				data.enforceInterface("com.dorsaza.api.aidl.RFCardReader");
    				Intent searchIntent;
    				// The leading int is the null marker written by Proxy.startSearch. With 0, no
    				// Intent follows and the service receives null; any nonzero value means a
    				// parceled Intent follows.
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
    				// The Intent for activate is output only: nothing is read from data for it.
    				// The service fills this fresh Intent, which is sent back after the boolean.
    				Intent activateIntent = new Intent();
    				result = this.activate(tag, activateIntent);
    				reply.writeNoException();
    				reply.writeInt(result ? 1 : 0);
    				// The 1 tells Proxy.activate that an Intent follows. Flag 1 on writeToParcel
    				// marks it as a return value.
    				reply.writeInt(1);
    				activateIntent.writeToParcel(reply, 1);
    				return true;
    			case 3:
    				data.enforceInterface("com.dorsaza.api.aidl.RFCardReader");
    				int length = data.readInt();
    				// createByteArray yields null when Proxy wrote a null array, and length is
    				// handed on as received, separate from the array's own size.
    				byte[] cmdAPDU = data.createByteArray();
    				boolean exchangeResult = this.startExchangeAPDU(length, cmdAPDU);
    				reply.writeNoException();
    				reply.writeInt(exchangeResult ? 1 : 0);
    				return true;
    			case 4:
    				data.enforceInterface("com.dorsaza.api.aidl.RFCardReader");
    				IBinder emvl2Handler = this.getEMVL2Handler();
    				reply.writeNoException();
    				// A null handler is allowed; readStrongBinder then gives the client null.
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
    			// Answered with the descriptor string alone, without enforceInterface, so any
    			// caller can ask which interface this binder implements.
    			case 1598968902:
    				reply.writeString("com.dorsaza.api.aidl.RFCardReader");
    				return true;
    			default:
    				// Codes not matched above go to Binder.onTransact, which handles the
    				// framework's own codes and returns false for the rest.
    				return super.onTransact(code, data, reply, flags);
    		}
    	}

        /**
         * Client-side implementation that holds the remote binder and turns each method into one
         * transact call. Flags 0 make the call synchronous, so the caller blocks until the service
         * replies.
         */
        private static class Proxy implements RFCardReader {
        	private IBinder mRemote;

        	Proxy(IBinder remote) {
        		this.mRemote = remote;
        	}

        	public void abort() throws RemoteException {
        		// Both parcels come from a pool and are recycled in finally even when transact or
        		// readException throws. Every Proxy method follows this pattern.
        		Parcel data = Parcel.obtain();
        		Parcel reply = Parcel.obtain();

        		try {
        			data.writeInterfaceToken("com.dorsaza.api.aidl.RFCardReader");
        			this.mRemote.transact(5, data, reply, 0);
        			// Rethrows here any exception the service side wrote into the reply in place
        			// of writeNoException.
        			reply.readException();
        		} finally {
        			reply.recycle();
        			data.recycle();
        		}

        	}

        	/**
        	 * The caller supplies result, and its contents are replaced from the reply rather than
        	 * sent to the service. It must therefore be a non-null Intent whenever the reply
        	 * carries one.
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
        			// Reads mirror the Stub's write order: the boolean as an int, then the Intent
        			// marker, then the Intent itself.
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
        		// Returns the remote binder, not this Proxy, so passing it back to asInterface
        		// yields a new Proxy around the same binder.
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
        			// May be null when the service returned no handler.
        			handler = reply.readStrongBinder();
        		} finally {
        			reply.recycle();
        			data.recycle();
        		}

        		return handler;
        	}

        	/**
        	 * Not declared by RFCardReader; it reports the same descriptor string that the token
        	 * uses.
        	 */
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
        			// The length travels ahead of the array as its own field. writeByteArray
        			// separately records the array's real size, or -1 for null, so the service
        			// receives both values independently.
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
        			// Writes the 0/1 null marker that onTransact case 1 reads before deciding
        			// whether to unparcel an Intent. Flag 0 on writeToParcel marks it as a plain
        			// argument.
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
        			// ledIndex travels as a raw int with no range check on this side. turnOnLed
        			// sends it the same way under transaction 7.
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
    }
}
