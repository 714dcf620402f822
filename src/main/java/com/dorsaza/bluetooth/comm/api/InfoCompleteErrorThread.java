/*
 * On a new thread, hands the text to the owner's infoListener and then calls onComplete with code
 * -2 and no parameter.
 */
package com.dorsaza.bluetooth.comm.api;

class InfoCompleteErrorThread extends Thread {
	final BluetoothCommManager2 infoErrorOwner;
	private final String infoText;

	InfoCompleteErrorThread(BluetoothCommManager2 owner, String text) {
       this.infoErrorOwner = owner;
       this.infoText = text;
    }
	
	public void run() {
		this.infoErrorOwner.infoListener.onInformation(this.infoText);
        this.infoErrorOwner.infoListener.onComplete(-2, null);
	}
}
