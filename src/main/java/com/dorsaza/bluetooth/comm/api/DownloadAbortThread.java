/*
 * Reports download error -6 to the owner's downloadListener on its own thread when a listener is
 * set.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadAbortThread extends Thread {
	final BluetoothCommManager2 abortOwner;

	DownloadAbortThread(BluetoothCommManager2 owner){
       this.abortOwner = owner;
    }
	public void run() {
		if (abortOwner.downloadListener != null)
        {
          abortOwner.downloadListener.onDownloadError(-6);
        }
	}
	
}
