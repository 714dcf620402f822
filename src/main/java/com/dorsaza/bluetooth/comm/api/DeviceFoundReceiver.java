/*
 * Tracks a discovery run for the owner. Discovery start sets the owner's stage to START. Each
 * found device is deduplicated by address in foundDevices and handed once, with its paired status,
 * to discoverListener as a DeviceInfo. The finish broadcast reports completion once and
 * unregisters the owner's foundReceiver. Found and finish broadcasts are ignored unless the stage
 * is START. On API 18 and later, LE-only devices are reported only in test mode, under a suffixed
 * name.
 */
package com.dorsaza.bluetooth.comm.api;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorsaza.robert.comm.api.CommunicationManagerBase;
import com.dorsaza.robert.comm.api.DeviceInfo;

// receive found device
class DeviceFoundReceiver extends BroadcastReceiver
	{
		final BluetoothCommManager2 receiverOwner;
	 
	   DeviceFoundReceiver(BluetoothCommManager2 owner)
	   {
		   this.receiverOwner = owner;
		  
	   }

  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    String logText;
    // Both found and finish broadcasts need the START stage, so events before DISCOVERY_STARTED or
    // after the finish fall through to the last branch and are dropped.
    if ((this.receiverOwner.discoveryState == ConnectionStage.START) && ("android.bluetooth.device.action.FOUND".equals(action))) {
      BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
      BluetoothLog.warn("BluetoothCommManager_raw", "find Device:" + device.getName() + ",address:" + device.getAddress());
      int sdkInt = Build.VERSION.SDK_INT;
      com.dorsaza.robert.comm.api.DeviceInfo deviceInfo;
      // BluetoothDevice.getType exists only from API level 18, so older systems take the untyped
      // branch below.
      if (sdkInt >= 18) {
        BluetoothLog.warn("BluetoothCommManager_raw", " api level>=18,level=:" + sdkInt);

        int deviceType = device.getType();
        BluetoothLog.warn("BluetoothCommManager_raw", " device type:" + deviceType);
        // Types 0, 1 and 3 are unknown, classic and dual-mode; type 2, LE-only, goes to the
        // test-mode branch.
        if ((deviceType == 0) || (deviceType == 1) || (deviceType == 3)) {
          // foundDevices is keyed by address, so a device seen again only builds a "Repeat" log
          // line, while two devices sharing a name are both reported.
          if (this.receiverOwner.foundDevices.containsKey(device.getAddress())) {
        	  logText = new StringBuilder().append("Repeat find Device:").append(device.getName()).toString();
          } 
          else {
            // Returning before the put leaves the address unrecorded, so the device is reported
            // when it is found again with a listener set.
            if (this.receiverOwner.discoverListener == null) {
              return;
            }
            
            deviceInfo  = new DeviceInfo();
            deviceInfo.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
            deviceInfo.setName(device.getName());
            deviceInfo.setIdentifier(device.getAddress());
            // With no bonded set, the paired status is left at whatever DeviceInfo holds by
            // default.
            if (this.receiverOwner.bondedDevices == null){
              BluetoothLog.debug("BluetoothCommManager_raw", "bondedDevices=null");
            }
            else
            { 
            	// contains relies on BluetoothDevice equality, which compares addresses.
            	if (!this.receiverOwner.bondedDevices.contains(device))
            	{
            		deviceInfo.setBtPairedStatus(false);
            		BluetoothLog.debug("BluetoothCommManager_raw", "this device not paired");
            	}
            	else
            	{
            		deviceInfo.setBtPairedStatus(true);
            		BluetoothLog.debug("BluetoothCommManager_raw", "this device paired");
            	}
            }
            
            // The address is stored only after the listener call, so a device is marked as seen
            // once it has been reported.
            this.receiverOwner.discoverListener.discoverOneDevice(deviceInfo); //notify an devcie found
            this.receiverOwner.foundDevices.put(device.getAddress(), device.getName());
            return;
      	  }
        } 
        else 
        {
        	BluetoothLog.warn("BluetoothCommManager_raw", "isTestMode=" + BluetoothCommManager2.testMode);

        	// Outside test mode, an LE-only device is neither reported nor recorded.
        	if(!BluetoothCommManager2.testMode)
        		return;
        	// The "-LE-4.0" suffix tells an LE-only device from a classic device of the same name.
        	// For example, "POS" is reported as "POS-LE-4.0".
        	logText = device.getName() + "-LE-4.0";
          
          // Logged before the repeat check, so each sighting of an LE device logs its suffixed
          // name.
          BluetoothLog.warn("BluetoothCommManager_raw", "find Device:" + logText + ",address:" + device.getAddress());
          if (this.receiverOwner.foundDevices.containsKey(device.getAddress())) {
            logText = new StringBuilder().append("Repeat find Device:").append(logText).toString();
          } 
          else {
            if (this.receiverOwner.discoverListener == null)
            {
            	return;
            }
            deviceInfo = new DeviceInfo();
            deviceInfo.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
            // The suffixed name is both reported and stored in foundDevices, unlike the plain name
            // in the other branches.
            deviceInfo.setName(logText);
            deviceInfo.setIdentifier(device.getAddress());
            if (this.receiverOwner.bondedDevices != null) {
            	if (this.receiverOwner.bondedDevices.contains(device))
            	{
             		deviceInfo.setBtPairedStatus(true);
             		BluetoothLog.debug("BluetoothCommManager_raw", "this device paired");
            	}
              	else
            	{
              		deviceInfo.setBtPairedStatus(false);
              		BluetoothLog.debug("BluetoothCommManager_raw", "this device not paired");
            	}
            }
            else
            {
            	BluetoothLog.debug("BluetoothCommManager_raw", "bondedDevices=null");
            }
            this.receiverOwner.discoverListener.discoverOneDevice(deviceInfo); //notify an devcie found
            this.receiverOwner.foundDevices.put(device.getAddress(), logText);
            return;
      	  }
        }
      } 
      else
      {
        BluetoothLog.warn("BluetoothCommManager_raw", " api level<18,level=:" + Build.VERSION.SDK_INT);
        // Without getType every device is reported, as in the typed branch but with no test-mode
        // filter.
        if (this.receiverOwner.foundDevices.containsKey(device.getAddress())) {
          logText = new StringBuilder().append("Repeat find Device:").append(device.getName()).toString();
        } else {
          if (this.receiverOwner.discoverListener == null) {
            return;
          }
          com.dorsaza.robert.comm.api.DeviceInfo info = new com.dorsaza.robert.comm.api.DeviceInfo();
          info.setDevChannel(com.dorsaza.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
          info.setName(device.getName());
          info.setIdentifier(device.getAddress());
          if (this.receiverOwner.bondedDevices == null)
            BluetoothLog.debug("BluetoothCommManager_raw", "bondedDevices=null");
          else if (!this.receiverOwner.bondedDevices.contains(device))
          {
        	  info.setBtPairedStatus(false);
        	  BluetoothLog.debug("BluetoothCommManager_raw", "this device not paired");
          }
        	else
        	{
        		info.setBtPairedStatus(true);
        		BluetoothLog.debug("BluetoothCommManager_raw", "this device paired");
        	}
        	
          this.receiverOwner.discoverListener.discoverOneDevice(info); //notify an devcie found
          this.receiverOwner.foundDevices.put(device.getAddress(), device.getName());
          return;
        }
      }
    } 
    else if ("android.bluetooth.adapter.action.DISCOVERY_STARTED".equals(action)) {
    	BluetoothLog.error("BluetoothCommManager_raw", "start search!");
    	this.receiverOwner.discoveryState = ConnectionStage.START;
    	return;
    } 
    else if ((this.receiverOwner.discoveryState == ConnectionStage.START) && ("android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(action)))
    {
    	BluetoothLog.error("BluetoothCommManager_raw", "BluetoothAdapter.ACTION_DISCOVERY_FINISHED!");
    	// The stage returns to NOTSTART first, so a second finish broadcast is dropped by the
    	// START check.
    	this.receiverOwner.discoveryState = ConnectionStage.NOTSTART;
    	// searchCompleted stops discoverComplete from firing again while the flag stays true.
    	if ((this.receiverOwner.discoverListener != null) && (!this.receiverOwner.searchCompleted))
    	{
    		BluetoothLog.error("BluetoothCommManager_raw", "complete search!");
    		this.receiverOwner.discoverListener.discoverComplete();
    		this.receiverOwner.searchCompleted = true;
    	}
    	if (this.receiverOwner.context != null)
    	{
    		try
    		{ 
    			// Unregistering the owner's foundReceiver ends delivery of further broadcasts to
    			// it; a successful call returns without logging.
    			this.receiverOwner.context.unregisterReceiver(this.receiverOwner.foundReceiver);
    			return;
    		}
    		catch (IllegalArgumentException notRegistered) 
    		{
        		logText = "Receiver not registered--6--";
        	} 
    		catch (Exception other) 
    		{
        		logText = "--unknown Exception catched--8--";
        	}
        	BluetoothLog.warn("BluetoothCommManager_raw", logText);
        	return;
    	}
    	logText = "BroadcastReceiver sReceiver()--sSearchDeviceContext==null";
    }
    else
    {
    	return;
    }
    // Reached by a repeat sighting and by a null owner context, logging the text chosen above at
    // error level.
    BluetoothLog.error("BluetoothCommManager_raw", logText);
    
  }
}
