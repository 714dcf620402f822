/*
 * Receives, in order, the send confirmation, any progress messages, and then exactly one of reply,
 * timeout or error for a single exchange.
 */
package com.dorsaza.robert.comm.api;

/**
 * Result of one exchangeData call: the send is confirmed with onSendOK, the device's reply comes
 * with onReceive, a message the device sends while it works (an 'M' frame) with onProgress.
 */
public interface CommunicationCallBack {

	void onSendOK();

	void onReceive(byte[] data);

	void onProgress(byte[] data);

	/**
	 * Comes only in master-slave mode, when no reply arrives within the timeout given to
	 * exchangeData.
	 */
	void onTimeout();

	/**
	 * Also carries the outcome of cancelExchange, with the cancel code in code.
	 */
	void onError(int code, String message);
}
