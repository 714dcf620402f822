/*
 * Runs deviceHelper.open() on a new thread and opens openCondition after it returns.
 */
package com.dorsaza.bluetooth.comm.api;

class RetryOpenThread extends Thread {

	final BluetoothCommManagerNoAck manager;

	RetryOpenThread(BluetoothCommManagerNoAck manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		manager.deviceHelper.open();
		manager.openCondition.open();
	}

}
