/*
 * Reports download error -3 to the BluetoothManager owner's downloadListener on its own thread if
 * one is set.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadErrorThread2 extends Thread {
	final BluetoothManager managerOwner;

	DownloadErrorThread2(BluetoothManager owner){
       managerOwner = owner;
    }
	public void run() {
		if (managerOwner.downloadListener != null)
      {
		  managerOwner.downloadListener.onDownloadError(-3);
      }
	}
}
