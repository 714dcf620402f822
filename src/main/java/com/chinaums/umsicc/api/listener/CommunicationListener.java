/*
 * Link-state callbacks with no payload; a failed open or close is reported through the inherited
 * onError instead.
 */
package com.chinaums.umsicc.api.listener;

/**
 * Told how opening and closing the reader's link went.
 */
public interface CommunicationListener extends BaseListener {

	void onOpenAudioDeviceSucc();

	void onConnectBlueDeviceSucc();

	/** The link is closed (Bluetooth or audio). */
	void onDisconnectBlueDeviceSucc();
}
