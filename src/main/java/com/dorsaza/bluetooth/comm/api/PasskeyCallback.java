/*
 * Receives the passkey shown during pairing.
 */
package com.dorsaza.bluetooth.comm.api;

/**
 * Told the passkey that a pairing request shows, so the user can compare it with the device's.
 */
public interface PasskeyCallback {
	void onPasskey(int passkey);
}
