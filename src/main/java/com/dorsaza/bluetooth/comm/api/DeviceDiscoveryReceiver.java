/*
 * Listens for Bluetooth discovery broadcasts and turns each newly found device into a DeviceInfo
 * passed to the manager's discoveryListener. A DISCOVERY_STARTED broadcast sets the shared
 * searchState to START, which gates both FOUND handling and finish handling, and
 * DISCOVERY_FINISHED resets it to NOTSTART. Found devices are deduplicated by address through the
 * manager's foundDevices map and marked paired when they appear in bondedDevices. On finish the
 * listener hears discoverComplete at most once, tracked by discoverCompleted, and the receiver
 * unregisters itself from searchDeviceContext.
 */
package com.dorsaza.bluetooth.comm.api;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorsaza.robert.comm.api.CommunicationManagerBase;
import com.dorsaza.robert.comm.api.DeviceInfo;

class DeviceDiscoveryReceiver extends BroadcastReceiver {
    final BluetoothManager manager;

    DeviceDiscoveryReceiver(BluetoothManager manager) {
        super();
        this.manager = manager;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        DeviceInfo device;
        BluetoothDevice btDevice;
        String action = intent.getAction();
        // FOUND broadcasts are ignored while searchState is not START, so results arriving before
        // DISCOVERY_STARTED or after DISCOVERY_FINISHED produce no callbacks.
        if (manager.searchState == ConnectState.START && "android.bluetooth.device.action.FOUND".equals(action)) {
            btDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            BluetoothLog.warn("BluetoothCommManager", "find Device:" + btDevice.getName() + ",address:" + btDevice.getAddress());
            String discoverDeviceName;
            // BluetoothDevice.getType exists only from API level 18, so on older systems the type
            // filter is skipped and every new device is reported by the branch further down.
            if (Build.VERSION.SDK_INT >= 18) {
                BluetoothLog.warn("BluetoothCommManager", " api level>=18,level=:" + Build.VERSION.SDK_INT);
                int type = btDevice.getType();
                BluetoothLog.warn("BluetoothCommManager", " device type:" + type);
                // Types 1, 0 and 3 are the platform's classic, unknown and dual-mode values; any
                // other type, such as low-energy-only, falls to the test-mode branch.
                if (type == 1 || type == 0 || type == 3) {
                    // The map is keyed by name, so duplicates are found by searching its values
                    // for the address; a second FOUND for the same address is dropped.
                    if (manager.foundDevices.containsValue(btDevice.getAddress())) {
                        BluetoothLog.error("BluetoothCommManager", "Repeat find Device:" + btDevice.getName());
                        return;
                    }
                    DeviceInfo device1;
                    // Without a listener the device is neither reported nor stored in
                    // foundDevices, so a later FOUND for it can still be reported once a listener
                    // exists.
                    if (manager.discoveryListener == null) {
                        return;
                    }
                    device1 = new DeviceInfo();
                    device1.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
                    device1.setName(btDevice.getName());
                    device1.setIdentifier(btDevice.getAddress());
                    // When bondedDevices is null the paired status is never set and keeps the
                    // DeviceInfo default; membership uses BluetoothDevice equality, which compares
                    // addresses.
                    if (manager.bondedDevices == null) {
                        BluetoothLog.debug("BluetoothCommManager", "bondedDevices=null");
                    } else if (manager.bondedDevices.contains(btDevice)) {
                        device1.setBtPairedStatus(true);
                        BluetoothLog.debug("BluetoothCommManager", "this device paired");
                    } else {
                        device1.setBtPairedStatus(false);
                        BluetoothLog.debug("BluetoothCommManager", "this device not paired");
                    }
                    manager.discoveryListener.discoverOneDevice(device1);
                    // The address is recorded only after the callback returns, so an exception
                    // thrown by discoverOneDevice leaves it unrecorded.
                    manager.foundDevices.put(btDevice.getName(), btDevice.getAddress());
                    return;
                } else {
                    // Other device types are only reported in test mode
                    BluetoothLog.warn("BluetoothCommManager", "isTestMode=" + BluetoothManager.isTestMode);
                    if (BluetoothManager.isTestMode) {
                        // For example a device named Sensor is reported and stored under the key
                        // Sensor-LE-4.0, with its real address as the identifier.
                        discoverDeviceName = btDevice.getName() + "-LE-4.0";
                        BluetoothLog.warn("BluetoothCommManager", "find Device:" + discoverDeviceName + ",address:" + btDevice.getAddress());
                        if (manager.foundDevices.containsValue(btDevice.getAddress())) {
                            BluetoothLog.error("BluetoothCommManager", "Repeat find Device:" + discoverDeviceName);
                            return;
                        }
                        DeviceInfo device2;
                        if (manager.discoveryListener == null) {
                            return;
                        }
                        device2 = new DeviceInfo();
                        device2.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
                        device2.setName(discoverDeviceName);
                        device2.setIdentifier(btDevice.getAddress());
                        if (manager.bondedDevices == null) {
                            BluetoothLog.debug("BluetoothCommManager", "bondedDevices=null");
                        } else if (manager.bondedDevices.contains(btDevice)) {
                            device2.setBtPairedStatus(true);
                            BluetoothLog.debug("BluetoothCommManager", "this device paired");
                        } else {
                            device2.setBtPairedStatus(false);
                            BluetoothLog.debug("BluetoothCommManager", "this device not paired");
                        }
                        manager.discoveryListener.discoverOneDevice(device2);
                        manager.foundDevices.put(discoverDeviceName, btDevice.getAddress());
                        return;
                    }
                    // Outside test mode these devices are skipped without a callback and never
                    // enter foundDevices.
                    return;
                }
            }
            // Reached only below API level 18, where every non-duplicate device is reported with
            // the same dedup, listener and pairing rules as above.
            BluetoothLog.warn("BluetoothCommManager", " api level<18,level=:" + Build.VERSION.SDK_INT);
            if (manager.foundDevices.containsValue(btDevice.getAddress())) {
                BluetoothLog.error("BluetoothCommManager", "Repeat find Device:" + btDevice.getName());
                return;
            }
            if (manager.discoveryListener == null) {
                return;
            }
            device = new DeviceInfo();
            device.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
            device.setName(btDevice.getName());
            device.setIdentifier(btDevice.getAddress());
            if (manager.bondedDevices == null) {
                BluetoothLog.debug("BluetoothCommManager", "bondedDevices=null");
            } else if (manager.bondedDevices.contains(btDevice)) {
                device.setBtPairedStatus(true);
                BluetoothLog.debug("BluetoothCommManager", "this device paired");
            } else {
                device.setBtPairedStatus(false);
                BluetoothLog.debug("BluetoothCommManager", "this device not paired");
            }
            manager.discoveryListener.discoverOneDevice(device);
            manager.foundDevices.put(btDevice.getName(), btDevice.getAddress());
            return;
        } else if ("android.bluetooth.adapter.action.DISCOVERY_STARTED".equals(action)) {
            BluetoothLog.error("BluetoothCommManager", "start search!");
            // Any discovery-started broadcast this receiver gets moves searchState to START, which
            // is what enables the FOUND and FINISHED handling.
            manager.searchState = ConnectState.START;
            return;
        } else if (manager.searchState != ConnectState.START || !"android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(action)) {
            return;
        } else {
            BluetoothLog.error("BluetoothCommManager", "BluetoothAdapter.ACTION_DISCOVERY_FINISHED!");
            // Resetting before notifying means FOUND broadcasts still arriving after this point
            // are discarded.
            manager.searchState = ConnectState.NOTSTART;
            // If nobody listens or completion was already reported, the receiver is only
            // unregistered, with no second discoverComplete call.
            if (manager.discoveryListener == null || manager.discoverCompleted) {
                if (manager.searchDeviceContext == null) {
                    BluetoothLog.error("BluetoothCommManager", "BroadcastReceiver sReceiver()--sSearchDeviceContext==null");
                    return;
                }
                try {
                    // unregisterReceiver throws IllegalArgumentException when the receiver is not
                    // registered, for example after an earlier unregister; that is logged and
                    // ignored.
                    manager.searchDeviceContext.unregisterReceiver(manager.searchReceiver);
                    return;
                } catch (IllegalArgumentException e) {
                    BluetoothLog.warn("BluetoothCommManager", "Receiver not registered--6--");
                    return;
                } catch (Exception e1) {
                    BluetoothLog.warn("BluetoothCommManager", "--unknown Exception catched--8--");
                    return;
                }
            }
            BluetoothLog.error("BluetoothCommManager", "complete search!");
            manager.discoveryListener.discoverComplete();
            // Set after the callback so any later finish broadcast skips straight to
            // unregistering.
            manager.discoverCompleted = true;
            // The listener has already been told the search is complete even when there is no
            // context to unregister from.
            if (manager.searchDeviceContext == null) {
                BluetoothLog.error("BluetoothCommManager", "BroadcastReceiver sReceiver()--sSearchDeviceContext==null");
                return;
            }
            try {
                manager.searchDeviceContext.unregisterReceiver(manager.searchReceiver);
                return;
            } catch (IllegalArgumentException e2) {
                BluetoothLog.warn("BluetoothCommManager", "Receiver not registered--6--");
                return;
            } catch (Exception e3) {
                BluetoothLog.warn("BluetoothCommManager", "--unknown Exception catched--8--");
                return;
            }
        }
    }
}
