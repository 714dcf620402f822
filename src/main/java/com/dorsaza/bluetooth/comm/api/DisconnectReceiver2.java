/*
 * Reacts to connection-state and ACL-disconnect broadcasts, but only for the device held in
 * BluetoothManager.btDeviceCmp; a null btDeviceCmp or any other device ends handling early. A
 * STATE_DISCONNECTED connection change, or an ACL disconnect, posts a message with arg1 20 to the
 * static messageHandler if one exists. An ACL disconnect while closingDevice is true also opens
 * closeDeviceCondition.
 */
package com.dorsaza.bluetooth.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

class DisconnectReceiver2 extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		BluetoothLog.e("BluetoothCommManager", "receive disconnect state change broadcast:" + intent.getAction());
		// Broadcasts carrying no device are dropped here, before btDeviceCmp is consulted.
		BluetoothDevice bluetoothDevice = (BluetoothDevice) intent
				.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		if (bluetoothDevice == null) {
			BluetoothLog.d("BluetoothCommManager", "device is null");
			return;
		}
		BluetoothLog.e("BluetoothCommManager", "BluetoothDevice=" + bluetoothDevice);
		BluetoothLog.e("BluetoothCommManager", "btDeviceCmp=" + String.valueOf(BluetoothManager.btDeviceCmp));
		// 只处理上次连接的设备
		if (BluetoothManager.btDeviceCmp == null) {
			BluetoothLog.e("BluetoothCommManager", "btDeviceCmp==null,user close, so exit");
			return;
		}
		if (!BluetoothManager.btDeviceCmp.equals(bluetoothDevice)) {
			BluetoothLog.e("BluetoothCommManager", "BluetoothDevice is not equal last,exit");
			return;
		}

		BluetoothLog.d("BluetoothCommManager", "BluetoothDevice equal last,coutinue...");
		if (intent.getAction().equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED))
		{
			// Integer.MIN_VALUE as the default matches no case, so a missing extra is only logged.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, Integer.MIN_VALUE);
			BluetoothLog.d("BluetoothCommManager", "ACTION_CONNECTION_STATE_CHANGED state =" + state);
			switch (state) {
			case BluetoothAdapter.STATE_CONNECTED:
				BluetoothLog.e("BluetoothCommManager", "STATE_CONNECTED");
				break;
			case BluetoothAdapter.STATE_CONNECTING:
				BluetoothLog.e("BluetoothCommManager", "STATE_CONNECTING");
				break;
			case BluetoothAdapter.STATE_DISCONNECTED:
				BluetoothLog.e("BluetoothCommManager", "disconnect state change--STATE_DISCONNECTED");
				if (BluetoothManager.messageHandler != null) {
					// 通知断开
					Message msg = BluetoothManager.messageHandler.obtainMessage();
					// arg1 20 is the value the handler receives for this disconnect; obj carries
					// nothing.
					msg.arg1 = 20;
					msg.obj = null;
					msg.sendToTarget();
				}
				break;
			case BluetoothAdapter.STATE_DISCONNECTING:
				BluetoothLog.e("BluetoothCommManager", "STATE_DISCONNECTING");
				break;
			}
		}

		// This is a separate if, not an else, but a broadcast has one action, so at most one of
		// the two blocks runs.
		if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED))
		{
			BluetoothLog.d("BluetoothCommManager", "receive disconnect state change broadcast:" + BluetoothDevice.ACTION_ACL_DISCONNECTED);

			// 通知断开
			if (BluetoothManager.messageHandler != null) {
				Message msg = BluetoothManager.messageHandler.obtainMessage();
				msg.arg1 = 20;
				msg.obj = null;
				msg.sendToTarget();
			}

			// Requiring both closingDevice and a non-null condition keeps ordinary ACL drops from
			// releasing a waiter, and avoids calling open on null.
			if (BluetoothManager.closingDevice == true && BluetoothManager.closeDeviceCondition != null) {
				BluetoothLog.d("BluetoothCommManager", "ACTION_ACL_DISCONNECTED--closeDevice,open mCloseDeviceCondition block");
				BluetoothManager.closeDeviceCondition.open();
			}
		}
	}
}
