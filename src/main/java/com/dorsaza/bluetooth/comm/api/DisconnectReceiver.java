/*
 * Reacts to connection broadcasts for the device stored in lastDevice. A connection-state change
 * to disconnected, or an ACL disconnect, posts message arg1 20 to disconnectHandler. An ACL
 * disconnect during a close also opens closeDeviceCondition. Events for any other device, or
 * without a device extra, are logged and ignored.
 */
package com.dorsaza.bluetooth.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

class DisconnectReceiver extends BroadcastReceiver
  {
  public void onReceive(Context context, Intent intent)
  {
	    String action = intent.getAction();
	    BluetoothLog.error("BluetoothCommManager_raw", "receive disconnect state change broadcast:" + action);
	    BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
	    if (device==null)
	    {
	    	BluetoothLog.warn("BluetoothCommManager_raw", "device is null");
	    	return ;
	    }
	    BluetoothLog.error("BluetoothCommManager_raw", "BluetoothDevice=" + device);
	    BluetoothLog.error("BluetoothCommManager_raw", "btDeviceCmp=" + BluetoothCommManager2.lastDevice);
	    
	    // Only the device last stored in lastDevice is followed; BluetoothDevice equality is by
	    // address.
	    if (!BluetoothCommManager2.lastDevice.equals(device))
	    {
	    	BluetoothLog.error("BluetoothCommManager_raw", "BluetoothDevice is not equal last,exit");
	    	return ;
	    }
	    BluetoothLog.warn("BluetoothCommManager_raw", "BluetoothDevice equal last,coutinue...");
	    
	    if (intent.getAction().equals("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED"))
	    {
	    	// A missing extra gives Integer.MIN_VALUE, which falls to default and returns without
	    	// logging a state.
	    	int state = intent.getIntExtra("android.bluetooth.adapter.extra.CONNECTION_STATE", Integer.MIN_VALUE);
	    	BluetoothLog.warn("BluetoothCommManager_raw", "ACTION_CONNECTION_STATE_CHANGED state =" + state);
	   
	    	String stateName;
	    	switch (state)
	    	{
	    	default:
	    		return;
	
	    	
	    	case BluetoothAdapter.STATE_DISCONNECTED:
	    		BluetoothLog.error("BluetoothCommManager_raw", "disconnect state change--STATE_DISCONNECTED");
	    		
	    		if (BluetoothCommManager2.disconnectHandler != null)
	    		{
	    			Message message = BluetoothCommManager2.disconnectHandler.obtainMessage();
	    			// Both disconnect paths send arg1 20 with a null obj, so the handler sees them
	    			// alike.
	    			message.arg1 = 20;
	    			message.obj = null;
	    			message.sendToTarget();
	    		}
	    		return ;
	    
	    	// The connecting, connected and disconnecting states, 1, 2 and 3, are only logged.
	    	case  3:
	    		stateName = "STATE_DISCONNECTING";
	    		BluetoothLog.error("BluetoothCommManager_raw", stateName);
	    		
	    		return ;
	
	    	case 2:
	    		stateName = "STATE_CONNECTED";
	  	        BluetoothLog.error("BluetoothCommManager_raw", stateName);
	    		
	    		return ;
	    	case  1:
	    		stateName = "STATE_CONNECTING";
	    		BluetoothLog.error("BluetoothCommManager_raw", stateName);
	    		
	    		return ;
	    	
	    	}
	    }
    
	    else if(intent.getAction().equals("android.bluetooth.device.action.ACL_DISCONNECTED"))
	    {
	    	BluetoothLog.warn("BluetoothCommManager_raw", "receive disconnect state change broadcast:android.bluetooth.device.action.ACL_DISCONNECTED");
	    	// ACL disconnect carries no state extra, so it posts the disconnect message whenever a
	    	// handler is set.
	    	if (BluetoothCommManager2.disconnectHandler != null)
	    	{
	    		Message message = BluetoothCommManager2.disconnectHandler.obtainMessage();
	    		message.arg1 = 20;
	    		message.obj = null;
	    		message.sendToTarget();
	    	}
	    
	    	// The condition is opened only while closeDeviceFlag is set, so a plain disconnect
	    	// outside a close leaves it shut.
	    	if (BluetoothCommManager2.closeDeviceFlag && BluetoothCommManager2.closeDeviceCondition != null)
   		   	{
	    		BluetoothLog.warn("BluetoothCommManager_raw", "ACTION_ACL_DISCONNECTED--closeDevice,open mCloseDeviceCondition block");
	    		BluetoothCommManager2.closeDeviceCondition.open();
	    	}
	   }
	 }
 
}
