/*
 * Callbacks for received payloads, cancellation, errors, completed sends and headset plug changes.
 */
package com.dorsaza.robert.comm.control;

/**
 * Communication Listener.
 */
public interface CommListener {
	public void onData(byte[] data);

	public void onParameter(byte[] data);

	public void onMessage(byte[] data);

	public void onShutdown(byte[] data);

	public void onCancel(byte[] data);

	public void onError(int error, String cause);

	public void onSend(byte type);

	public void onDevicePlugged();

	public void onDeviceUnplugged();
}
