/*
 * Each helper looks up a public method by name and parameter types on the class the caller passes,
 * invokes it on the device and unboxes the Boolean it returns. Failed lookups or calls reach the
 * caller as exceptions.
 */
package com.dorsaza.bluetooth.comm.api;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Pairing calls on BluetoothDevice made through reflection, as the platform hides some of them.
 */
class ClsUtils {

	static boolean createBond(Class<?> deviceClass, BluetoothDevice device) throws Exception {
		// getMethod finds public methods only, inherited ones included; if the class has no such
		// method it throws NoSuchMethodException.
		Method method = deviceClass.getMethod("createBond");
		return (Boolean) method.invoke(device);
	}

	static boolean setPin(Class<?> deviceClass, BluetoothDevice device, String pin) throws Exception {
		Method method = deviceClass.getMethod("setPin", byte[].class);
		// A null pin throws NullPointerException here; the text becomes bytes in the platform
		// default charset.
		return (Boolean) method.invoke(device, new Object[] { pin.getBytes() });
	}

	/** The passkey is the decimal number of the text. */
	static boolean setPasskey(Class<?> deviceClass, BluetoothDevice device, String passkey) throws Exception {
		Method method = deviceClass.getMethod("setPasskey", int.class);
		// parseInt takes an optional sign and decimal digits only, so "123456" gives 123456, and
		// other text throws NumberFormatException before anything is invoked.
		return (Boolean) method.invoke(device, Integer.parseInt(passkey));
	}

	static boolean setPairingConfirmation(Class<?> deviceClass, BluetoothDevice device, boolean confirm) throws Exception {
		Method method = deviceClass.getMethod("setPairingConfirmation", boolean.class);
		return (Boolean) method.invoke(device, confirm);
	}

	static boolean setRemoteOutOfBandData(Class<?> deviceClass, BluetoothDevice device, String data) throws Exception {
		Method method = deviceClass.getMethod("setRemoteOutOfBandData");
		return (Boolean) method.invoke(device);
	}
}
