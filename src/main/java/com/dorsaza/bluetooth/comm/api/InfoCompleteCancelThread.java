/*
 * Passes the given text to the owner's infoListener, then ends the operation with onComplete code
 * -3 and a null parameter, on a new thread.
 */
package com.dorsaza.bluetooth.comm.api;

class InfoCompleteCancelThread extends Thread {
	final BluetoothCommManager2 cancelInfoOwner;
	private final String infoText;

	InfoCompleteCancelThread(BluetoothCommManager2 owner, String text) {
       this.cancelInfoOwner = owner;
       this.infoText = text;
    }
	
	public void run() {
		this.cancelInfoOwner.infoListener.onInformation(this.infoText);
        this.cancelInfoOwner.infoListener.onComplete(-3, null);
	}
}
