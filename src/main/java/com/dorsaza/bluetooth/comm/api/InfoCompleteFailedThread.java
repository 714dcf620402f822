/*
 * Delivers the text to the owner's infoListener, then finishes with onComplete code -4 and a null
 * parameter, running on its own thread.
 */
package com.dorsaza.bluetooth.comm.api;

class InfoCompleteFailedThread extends Thread {
	final BluetoothCommManager2 infoFailedOwner;
	private final String infoText;

	InfoCompleteFailedThread(BluetoothCommManager2 owner, String text) {
       this.infoFailedOwner = owner;
       this.infoText = text;
    }
	
	public void run() {
		this.infoFailedOwner.infoListener.onInformation(this.infoText);
        this.infoFailedOwner.infoListener.onComplete(-4, null);
	}
}
