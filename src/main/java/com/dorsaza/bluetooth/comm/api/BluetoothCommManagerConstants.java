/*
 * Holds one private string constant, unreachable outside this class.
 */
package com.dorsaza.bluetooth.comm.api;

public class BluetoothCommManagerConstants {
	private static final String CERTIFICATE_KEY = "BluetoothCommManager_certificate";
}
