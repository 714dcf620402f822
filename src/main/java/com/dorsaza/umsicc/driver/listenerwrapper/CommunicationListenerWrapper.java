/*
 * Each callback first writes a debug line under the "CommunicationListener" tag, then calls the
 * same method on the wrapped listener with the same arguments, so the log shows the event even
 * when the caller's handler throws.
 */
package com.dorsaza.umsicc.driver.listenerwrapper;

import android.util.Log;

import com.chinaums.umsicc.api.listener.CommunicationListener;

/**
 * Passes the link's events on to the caller's listener, logging each.
 */
public class CommunicationListenerWrapper implements CommunicationListener {

	private static final String logTag = "CommunicationListener";

	private final CommunicationListener listener;

	/**
	 * The listener must not be null; the constructor accepts null, but the first event would then
	 * throw.
	 */
	public CommunicationListenerWrapper(CommunicationListener listener) {
		this.listener = listener;
	}

	@Override
	public void onError(int code, String message) {
		Log.d(logTag, "onError " + code + " " + message);
		listener.onError(code, message);
	}

	@Override
	public void onOpenAudioDeviceSucc() {
		Log.d(logTag, "onOpenAudioDeviceSucc");
		listener.onOpenAudioDeviceSucc();
	}

	@Override
	public void onConnectBlueDeviceSucc() {
		Log.d(logTag, "onConnectBlueDeviceSucc");
		listener.onConnectBlueDeviceSucc();
	}

	@Override
	public void onDisconnectBlueDeviceSucc() {
		Log.d(logTag, "onDisconnectBlueDeviceSucc");
		listener.onDisconnectBlueDeviceSucc();
	}
}
