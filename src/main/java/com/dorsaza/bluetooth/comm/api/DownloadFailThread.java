/*
 * Reports download error -7 to the owner's downloadListener on its own thread when a listener is
 * set.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadFailThread extends Thread {
	final BluetoothCommManager2 failOwner;

	DownloadFailThread(BluetoothCommManager2 owner){
       this.failOwner = owner;
    }
	public void run() {
		if (failOwner.downloadListener != null)
        {
		  failOwner.downloadListener.onDownloadError(-7);
        }
	}
}
