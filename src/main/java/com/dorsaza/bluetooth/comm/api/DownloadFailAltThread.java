/*
 * Reports download error -7 to the owner's downloadListener on a separate thread, doing nothing
 * when no listener is set.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadFailAltThread extends Thread {
	final BluetoothCommManager2 failAltOwner;

	DownloadFailAltThread(BluetoothCommManager2 owner){
       this.failAltOwner = owner;
    }
	public void run() {
		if (failAltOwner.downloadListener != null)
        {
		  failAltOwner.downloadListener.onDownloadError(-7);
        }
	}
}
