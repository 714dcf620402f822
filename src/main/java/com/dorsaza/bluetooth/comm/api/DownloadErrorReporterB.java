/*
 * Once started, it reports error -16 to the manager's downloadCallback from a separate thread, and
 * skips the report when the callback is null.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadErrorReporterB extends Thread {
	final BluetoothManager manager;
	
	DownloadErrorReporterB(BluetoothManager bluetoothManager) {
		super();
		this.manager = bluetoothManager;
	}
	
	@Override
	public void run() {
		if(manager.downloadCallback != null){
			manager.downloadCallback.onDownloadError(-16);
		}
	}

}
