/*
 * Runs deviceHelper.open() on its own thread, then opens openCondition once that call returns.
 */
package com.dorsaza.bluetooth.comm.api;

class CloseOpenThread extends Thread {

	final BluetoothCommManagerNoAck manager;

	CloseOpenThread(BluetoothCommManagerNoAck manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		manager.deviceHelper.open();
		manager.openCondition.open();
	}

}
