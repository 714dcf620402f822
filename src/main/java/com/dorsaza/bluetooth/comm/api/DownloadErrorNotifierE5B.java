/*
 * Thread whose run checks the manager's downloadListener at run time and, if it is set, reports
 * download error -5.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadErrorNotifierE5B extends java.lang.Thread {
	DownloadErrorNotifierE5B(BluetoothManager bluetoothManager) {
		this.bluetoothManager = bluetoothManager;
	}

	final BluetoothManager bluetoothManager;

	@Override
	public void run() {
		if (bluetoothManager.downloadListener != null) {
			bluetoothManager.downloadListener.onDownloadError(-5);
		}

	}
}
