/*
 * Delivers the given text to the owner's infoListener through onInformation on a separate thread,
 * without completing anything.
 */
package com.dorsaza.bluetooth.comm.api;

class InformationThread2 extends Thread {
	final BluetoothCommManager2 informationOwner;
	private final String infoText;

	InformationThread2(BluetoothCommManager2 owner, String text) {
       this.informationOwner = owner;
       this.infoText = text;
    }
	
	public void run() {
		this.informationOwner.infoListener.onInformation(this.infoText);
	}
}
