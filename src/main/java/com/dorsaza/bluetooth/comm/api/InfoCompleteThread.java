/*
 * Sends the text to the owner's infoListener and then onComplete with code -1 and a null
 * parameter, on a separate thread.
 */
package com.dorsaza.bluetooth.comm.api;

class InfoCompleteThread extends Thread {
	final BluetoothCommManager2 infoCompleteOwner;
	private final String infoText;

	InfoCompleteThread(BluetoothCommManager2 owner, String text) {
       this.infoCompleteOwner = owner;
       this.infoText = text;
    }
	
	public void run() {
		this.infoCompleteOwner.infoListener.onInformation(this.infoText);
        this.infoCompleteOwner.infoListener.onComplete(-1, null);
	}
}
