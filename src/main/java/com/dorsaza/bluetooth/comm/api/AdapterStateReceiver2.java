/*
 * Listens for adapter state broadcasts for the BluetoothManager it was given. It logs each of the
 * four known states, and only STATE_ON changes anything: it sets bluetoothOn and then opens
 * bluetoothOnCondition.
 */
package com.dorsaza.bluetooth.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AdapterStateReceiver2 extends BroadcastReceiver {

	AdapterStateReceiver2(BluetoothManager bluetoothManager) {
		this.bluetoothManager = bluetoothManager;
	}

	final BluetoothManager bluetoothManager;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			// A broadcast without EXTRA_STATE yields BluetoothAdapter.ERROR, which matches no
			// case, so it is silently ignored.
			int status = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			switch (status) {
			case BluetoothAdapter.STATE_OFF:
				BluetoothLog.e("BluetoothCommManager", "STATE_OFF");
				break;
			case BluetoothAdapter.STATE_TURNING_OFF:
				BluetoothLog.e("BluetoothCommManager", "STATE_TURNING_OFF");
				break;
			case BluetoothAdapter.STATE_ON:
				BluetoothLog.e("BluetoothCommManager", "STATE_ON");
				// The flag is set before the condition is opened, so anything released by the open
				// already finds bluetoothOn true.
				bluetoothManager.bluetoothOn = true;
				// 蓝牙已开启，放行等待中的操作
				bluetoothManager.bluetoothOnCondition.open();
				break;
			case BluetoothAdapter.STATE_TURNING_ON:
				BluetoothLog.e("BluetoothCommManager", "STATE_TURNING_ON");
				break;
			}
		}
	}

}
