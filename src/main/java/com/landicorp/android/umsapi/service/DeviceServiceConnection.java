/*
 * Bind callbacks that write connection state straight into DeviceServiceManager's fields.
 * Connecting stores the service interface that its getters and DeviceTask read. Disconnecting
 * clears that interface and boundConnection, so a later unbindDeviceService does nothing.
 */
package com.landicorp.android.umsapi.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dorsaza.api.aidl.DeviceService;

class DeviceServiceConnection implements ServiceConnection {
	DeviceServiceConnection(DeviceServiceManager owner) {
		this.owner = owner;
	}

	private final DeviceServiceManager owner;

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		owner.deviceService = DeviceService.Stub.asInterface(service);

	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		owner.boundConnection = null;
		owner.deviceService = null;

	}
}
