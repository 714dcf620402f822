/*
 * Reports success on a separate thread: the text, then progress 100, then onComplete code 0 with
 * the owner's bluetoothParam wrapped as a Bluetooth CommParameter.
 */
package com.dorsaza.bluetooth.comm.api;

class SuccessCompleteThread extends Thread {
	final BluetoothCommManager2 successOwner;
	private final String infoText;

	SuccessCompleteThread(BluetoothCommManager2 owner, String text) {
       this.successOwner = owner;
       this.infoText = text;
    }
	
	public void run() {
		this.successOwner.infoListener.onInformation(this.infoText);

        this.successOwner.infoListener.onProgress(100.0D);
        // The parameter is built when run executes, so it carries the bluetoothParam held at that
        // moment.
        com.dorsaza.robert.comm.adapter.CommParameter commParameter = new com.dorsaza.robert.comm.adapter.CommParameter(this.successOwner.bluetoothParam, com.dorsaza.robert.comm.adapter.CommParameter.CommParamType.TYPE_BLUETOOTH);

        this.successOwner.infoListener.onComplete(0, commParameter);
	}
}
