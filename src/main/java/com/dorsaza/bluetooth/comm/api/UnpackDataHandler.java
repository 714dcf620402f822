/*
 * Receives data messages on the thread that created it and feeds each byte array to the owner's
 * unpacker; a FrameException becomes message arg1 7 on commHandler.
 */
package com.dorsaza.bluetooth.comm.api;

import android.os.Handler;
import android.os.Message;

class UnpackDataHandler extends Handler {
	final UnpackDataThread dataOwner;

	UnpackDataHandler(UnpackDataThread owner){
		super();
		this.dataOwner = owner;
	}
	@Override
	public void handleMessage(Message msg) {
		BluetoothLog.warn("BluetoothCommManager_noAck", "UnpackDataThread handleMessage data len=:" + msg.arg1);
		if (msg.what == 2) {
			byte[] mrespdata = (byte[]) msg.obj;
			BluetoothLog.warn("BluetoothCommManager_noAck", "data len=" + mrespdata.length);
			try {
				// The whole array length is passed, so msg.arg1, logged above, does not limit what
				// is unpacked.
				this.dataOwner.unpacker.unpack(mrespdata, mrespdata.length);
			} catch (FrameException e) {
				BluetoothLog.error("BluetoothCommManager_noAck", e.toString());
				if (BluetoothCommManager.commHandler != null) {
					Message message = BluetoothCommManager.commHandler.obtainMessage();
					message.arg1 = 7;
					message.obj = null;
					message.sendToTarget();
				}
			}
		}
    }
}
