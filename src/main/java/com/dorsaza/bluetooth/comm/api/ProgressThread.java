/*
 * Sends the text and a percentage of progressCurrent over progressTotal to infoListener on a
 * separate thread.
 */
package com.dorsaza.bluetooth.comm.api;

class ProgressThread extends Thread {
	final BluetoothCommManager2 progressOwner;
	private final String infoText;

	ProgressThread(BluetoothCommManager2 owner, String text) {
       this.progressOwner = owner;
       this.infoText = text;
    }
	
	public void run() {
		this.progressOwner.infoListener.onInformation(this.infoText);
        // For example, 30 of 120 gives 25.0; the 100.0D makes the division floating-point.
        this.progressOwner.infoListener.onProgress(this.progressOwner.progressCurrent * 100.0D / this.progressOwner.progressTotal);
	}
}
