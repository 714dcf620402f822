/*
 * Runs connector.prepare on a new thread and opens openCondition when it returns.
 */
package com.dorsaza.bluetooth.comm.api;

class OpenChannelThread extends Thread {
	final BluetoothCommManager2 openOwner;

    OpenChannelThread(BluetoothCommManager2 owner){
       this.openOwner = owner;
    }
	@Override
	public void run() {
		openOwner.connector.prepare();
		openOwner.openCondition.open();

	}
}
