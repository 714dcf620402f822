/*
 * Thread whose run checks the manager's secondaryDownloadListener at run time and, if it is set,
 * reports download error code -6.
 */
package com.dorsaza.bluetooth.comm.api;

class DownloadErrorNotifierF6A extends java.lang.Thread {
	DownloadErrorNotifierF6A(BluetoothManager bluetoothManager) {
		this.bluetoothManager = bluetoothManager;
	}

	final BluetoothManager bluetoothManager;

	@Override
	public void run() {
		if (bluetoothManager.secondaryDownloadListener != null) {
			bluetoothManager.secondaryDownloadListener.onDownloadError(-6);
		}
	}
}
