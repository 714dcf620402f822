/*
 * Listens for adapter on/off broadcasts. When the adapter reports STATE_ON, it sets the manager's
 * bluetoothOn flag and opens bluetoothOnCondition. Turning-on, turning-off and off are only
 * logged. A missing state extra falls back to ERROR and reaches the default branch.
 */
package com.dorsaza.bluetooth.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class StateChangeReceiver extends BroadcastReceiver {

	private static final String TAG = "BluetoothCommManager_noAck";

	final BluetoothCommManagerNoAck manager;

	StateChangeReceiver(BluetoothCommManagerNoAck manager) {
		this.manager = manager;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			String state_on = "STATE_ON";
			String state_turning_on = "STATE_TURNING_ON";
			String state_off = "STATE_OFF";
			String state_turning_off = "STATE_TURNING_OFF";
			switch (blueState) {
			case BluetoothAdapter.STATE_TURNING_ON:
				BluetoothLog.error(TAG, state_turning_on);
				break;
			case BluetoothAdapter.STATE_ON:
				BluetoothLog.error(TAG, state_on);
				// The flag is written before the condition is opened, so it is already set by the
				// time any waiter is released.
				manager.bluetoothOn = true;
				manager.bluetoothOnCondition.open();
				break;
			case BluetoothAdapter.STATE_TURNING_OFF:
				BluetoothLog.error(TAG, state_turning_off);
				break;
			case BluetoothAdapter.STATE_OFF:
				BluetoothLog.error(TAG, state_off);
				break;
			default:
				break;
			}
		}
	}
}
