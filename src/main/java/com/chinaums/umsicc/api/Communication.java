/*
 * Declares two transports, each with its own open and close call, so a caller closes with the
 * method that matches the transport it opened.
 */
package com.chinaums.umsicc.api;

import com.chinaums.umsicc.api.listener.CommunicationListener;

/**
 * Opens and closes the reader's link, over the audio jack or Bluetooth; the outcome goes to the
 * listener, which is set first.
 */
public interface Communication {

	void setCommunicationListener(CommunicationListener listener);

	void openAudioDevice();

	void closeAudioDevice();

	/** Connects to the reader at the Bluetooth address (six colon-separated hex pairs). */
	void openBlueDevice(String blueDevice);

	void disconnectBlueDevice();
}
