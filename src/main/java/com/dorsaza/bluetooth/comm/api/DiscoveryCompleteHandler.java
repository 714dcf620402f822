/*
 * Handles message what 1 on the given looper by calling discoverComplete on the owner's listener,
 * at most once while discoverCompleted stays true, under the owner's discoveryLock.
 */
package com.dorsaza.bluetooth.comm.api;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

//send complete msg by stopDiscovery/timeout
class DiscoveryCompleteHandler extends Handler {
	final BluetoothCommManager discoveryOwner;

	   public DiscoveryCompleteHandler(BluetoothCommManager owner, Looper looper)
     {
       super(looper);
       this.discoveryOwner = owner;
     }

     public void handleMessage(Message message)
     {
       // Holding discoveryLock makes the discoverCompleted check and set one step against other
       // threads using the same lock.
       synchronized (this.discoveryOwner.discoveryLock)
       {
	        if ((message.what == 1) && (this.discoveryOwner.discoverListener != null))
	        {
	          BluetoothLog.warn("BluetoothCommManager_noAck", "complete search because stopDiscovery or timeout");
          if (!this.discoveryOwner.discoverCompleted) {
            this.discoveryOwner.discoverListener.discoverComplete();
            this.discoveryOwner.discoverCompleted = true;
          	}
        	}
       }
     }
}
