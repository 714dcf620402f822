/*
 * Once started, it passes error -3 to the manager's downloadCallback on its own thread, if a
 * callback is set.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadErrorReporterD extends Thread {
	
	final BluetoothManager manager;
	
	DownloadErrorReporterD(BluetoothManager bluetoothManager) {
		super();
		manager = bluetoothManager;
	}
	
	@Override
	public void run() {
		if(manager.downloadCallback != null){
			manager.downloadCallback.onDownloadError(-3);
		}
	}
}
