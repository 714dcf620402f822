/*
 * Prepares the owner's connector on a new thread, then opens openCondition so a thread waiting on
 * it continues.
 */
package com.dorsaza.bluetooth.comm.api;

class OpenChannelBackupThread extends Thread {
	final BluetoothCommManager2 openBackupOwner;

    OpenChannelBackupThread(BluetoothCommManager2 owner){
       this.openBackupOwner = owner;
    }
	@Override
	public void run() {
		openBackupOwner.connector.prepare();
		openBackupOwner.openCondition.open();

	}
}
