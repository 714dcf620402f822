/*
 * Reports download error -6 to the owner's downloadListener on a separate thread, doing nothing
 * when no listener is set.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadAbortAltThread extends Thread {
	final BluetoothCommManager2 abortAltOwner;

	DownloadAbortAltThread(BluetoothCommManager2 owner){
       this.abortAltOwner = owner;
    }
	public void run() {
		if (abortAltOwner.downloadListener != null)
        {
          abortAltOwner.downloadListener.onDownloadError(-6);
        }
	}
}
