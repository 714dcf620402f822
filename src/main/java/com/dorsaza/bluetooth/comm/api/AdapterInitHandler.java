/*
 * Fetches the default BluetoothAdapter on the looper's thread when sent message what 1, storing it
 * in the owner and waking a thread waiting on adapterLock.
 */
package com.dorsaza.bluetooth.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

//get BluetoothAdapter handler
class AdapterInitHandler extends Handler {
	final BluetoothCommManager adapterOwner;

	public AdapterInitHandler(BluetoothCommManager owner,  Looper looper) {
		super(looper);
		this.adapterOwner = owner;
	}
	
	public void handleMessage(Message message)
    {
      synchronized (this.adapterOwner.adapterLock)
      {
      if (message.what == 1)
      {
        this.adapterOwner.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Wakes one thread waiting on adapterLock, which this handler holds, as notify requires.
        this.adapterOwner.adapterLock.notify();
      }
      	
      }
    }
}
