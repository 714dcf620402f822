/*
 * Reports error 13, "Cancel failed.", to the owner's errorListener on a separate thread when one
 * is set.
 */
package com.dorsaza.bluetooth.comm.api;

class CancelFailedThread2 extends Thread {
	final BluetoothCommManager2 cancelOwner;

	CancelFailedThread2(BluetoothCommManager2 owner){
       this.cancelOwner = owner;
    }
	
	public void run() {
		if (cancelOwner.errorListener != null) 
            this.cancelOwner.errorListener.onError(13, "Cancel failed.");
	}
}
