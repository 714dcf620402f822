/*
 * Once started, it passes error -16 to the manager's downloadCallback on its own thread, if a
 * callback is set.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadErrorReporterA extends Thread{

	final BluetoothManager manager;
	
	DownloadErrorReporterA(BluetoothManager bluetoothManager) {
		super();
		manager = bluetoothManager;
	}
	
	@Override
	public void run() {
		if(manager.downloadCallback != null){
			manager.downloadCallback.onDownloadError(-16);
		}
	}
}
