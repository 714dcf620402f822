/*
 * Watches adapter state broadcasts and logs each known state. When the adapter reports it is on,
 * it marks the owner ready and opens the owner's readiness condition for blocked callers.
 */
package com.dorsaza.bluetooth.comm.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//get state of adapter
class AdapterStateReceiver extends BroadcastReceiver
  {
	final BluetoothCommManager2 stateOwner;
	
  AdapterStateReceiver(BluetoothCommManager2 owner)
  {
          this.stateOwner = owner;
  }


  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED"))
    {
      String stateName;
      // A missing extra yields Integer.MIN_VALUE and, like any unlisted state, returns without
      // logging.
      switch (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -2147483648))
      {
      default:
        return;
      case 10:
        stateName = "STATE_OFF";break;
      case 11:
    	  stateName = "STATE_TURNING_ON";break;
      case 12:
    	BluetoothLog.error("BluetoothCommManager_raw", "STATE_ON");
    	// Set before the condition opens, so the flag is already true when waiters are released.
    	this.stateOwner.adapterReady = true;
    	this.stateOwner.adapterReadyCondition.open();
        return;
      case 13:
        stateName = "STATE_TURNING_OFF";break;
      }
      BluetoothLog.error("BluetoothCommManager_raw", stateName);
    }
  }
}
