/*
 * On a worker thread, calls deviceHelper.open() and afterwards opens the manager's openCondition.
 */
package com.dorsaza.bluetooth.comm.api;

class SetupOpenThread extends Thread {

	final BluetoothCommManagerNoAck manager;

	SetupOpenThread(BluetoothCommManagerNoAck manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		manager.deviceHelper.open();
		manager.openCondition.open();
	}

}
