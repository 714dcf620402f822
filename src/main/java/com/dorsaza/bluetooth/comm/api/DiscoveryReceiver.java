/*
 * Turns system discovery broadcasts into DeviceInfo reports for a BluetoothCommManager.
 * DISCOVERY_STARTED sets discoveryStatus to START, and FOUND broadcasts are used only after that:
 * each new device name goes to discoverListener once, with its address and, when bondedDevices is
 * known, its paired status. DISCOVERY_FINISHED while started sets the status back to NOTSTART,
 * notifies the listener and unregisters the manager's discoveryReceiver.
 */
package com.dorsaza.bluetooth.comm.api;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorsaza.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.dorsaza.robert.comm.api.DeviceInfo;

class DiscoveryReceiver extends BroadcastReceiver {
    final BluetoothCommManager manager;

    DiscoveryReceiver(BluetoothCommManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String logText;
        DeviceInfo info;
        // FOUND counts only while discoveryStatus is START; a FOUND before any STARTED broadcast
        // falls to the else branch, matches neither test there and is dropped.
        if (this.manager.discoveryStatus == StartStatus.START && "android.bluetooth.device.action.FOUND".equals(action)) {
            BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            BluetoothLog.warn("BluetoothCommManager_noAck", "find Device:" + device.getName() + ",address:" + device.getAddress());
            // getType exists only from API level 18, so older systems skip the type check and
            // handle every device like a classic one.
            if (Build.VERSION.SDK_INT >= 18) {
                BluetoothLog.warn("BluetoothCommManager_noAck", " api level>=18,level=:" + Build.VERSION.SDK_INT);
                int type = device.getType();
                BluetoothLog.warn("BluetoothCommManager_noAck", " device type:" + type);
                // Types 0, 1 and 3 are BluetoothDevice's unknown, classic and dual-mode constants;
                // type 2, low energy only, falls through to the test-mode path.
                if (type == 0 || type == 1 || type == 3) {
                    // Devices are keyed by name, so a second device with a name already reported
                    // is logged and skipped even if its address differs.
                    if (this.manager.discoveredDevices.containsKey(device.getName())) {
                        logText = "Repeat find Device:" + device.getName();
                        BluetoothLog.error("BluetoothCommManager_noAck", logText);
                        return;
                    }

                    // The duplicate check runs first but the name is stored only after a report,
                    // so devices found while no listener is set are not recorded and can still be
                    // reported later.
                    if (this.manager.discoverListener == null) {
                        return;
                    }

                    // Each report builds a fresh DeviceInfo tagged with the Bluetooth channel,
                    // using the address as its identifier.
                    info = new DeviceInfo();
                    info.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
                    info.setName(device.getName());
                    info.setIdentifier(device.getAddress());
                    // With bondedDevices null the paired status is never set on the DeviceInfo;
                    // otherwise contains decides it through BluetoothDevice equality.
                    if (this.manager.bondedDevices == null) {
                        BluetoothLog.debug("BluetoothCommManager_noAck", "bondedDevices=null");
                    } else if (!this.manager.bondedDevices.contains(device)) {
                        info.setBtPairedStatus(false);
                        BluetoothLog.debug("BluetoothCommManager_noAck", "this device not paired");
                    } else {
                        info.setBtPairedStatus(true);
                        BluetoothLog.debug("BluetoothCommManager_noAck", "this device paired");
                    }

                    this.manager.discoverListener.discoverOneDevice(info);
                    // The name is recorded only after the listener call, so a listener that throws
                    // leaves it unrecorded.
                    this.manager.discoveredDevices.put(device.getName(), device.getAddress());
                    return;
                }

                // Low-energy devices are only reported in test mode
                BluetoothLog.warn("BluetoothCommManager_noAck", "isTestMode=" + BluetoothCommManager.testMode);
                if (!BluetoothCommManager.testMode) {
                    return;
                }

                // Low-energy names get a suffix to keep them apart from a classic device of the
                // same name: an LE device named Scale is reported and keyed as Scale-LE-4.0.
                logText = device.getName() + "-LE-4.0";
                BluetoothLog.warn("BluetoothCommManager_noAck", "find Device:" + logText + ",address:" + device.getAddress());
                if (this.manager.discoveredDevices.containsKey(logText)) {
                    logText = "Repeat find Device:" + logText;
                    BluetoothLog.error("BluetoothCommManager_noAck", logText);
                    return;
                }

                if (this.manager.discoverListener == null) {
                    return;
                }

                info = new DeviceInfo();
                info.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
                info.setName(logText);
                info.setIdentifier(device.getAddress());
                if (this.manager.bondedDevices == null) {
                    BluetoothLog.debug("BluetoothCommManager_noAck", "bondedDevices=null");
                } else if (!this.manager.bondedDevices.contains(device)) {
                    info.setBtPairedStatus(false);
                    BluetoothLog.debug("BluetoothCommManager_noAck", "this device not paired");
                } else {
                    info.setBtPairedStatus(true);
                    BluetoothLog.debug("BluetoothCommManager_noAck", "this device paired");
                }

                this.manager.discoverListener.discoverOneDevice(info);
                this.manager.discoveredDevices.put(logText, device.getAddress());
                return;
            } else {
                BluetoothLog.warn("BluetoothCommManager_noAck", " api level<18,level=:" + Build.VERSION.SDK_INT);
                if (this.manager.discoveredDevices.containsKey(device.getName())) {
                    logText = "Repeat find Device:" + device.getName();
                    BluetoothLog.error("BluetoothCommManager_noAck", logText);
                    return;
                }

                if (this.manager.discoverListener == null) {
                    return;
                }

                info = new DeviceInfo();
                info.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
                info.setName(device.getName());
                info.setIdentifier(device.getAddress());
                if (this.manager.bondedDevices == null) {
                    BluetoothLog.debug("BluetoothCommManager_noAck", "bondedDevices=null");
                } else if (!this.manager.bondedDevices.contains(device)) {
                    info.setBtPairedStatus(false);
                    BluetoothLog.debug("BluetoothCommManager_noAck", "this device not paired");
                } else {
                    info.setBtPairedStatus(true);
                    BluetoothLog.debug("BluetoothCommManager_noAck", "this device paired");
                }

                this.manager.discoverListener.discoverOneDevice(info);
                this.manager.discoveredDevices.put(device.getName(), device.getAddress());
                return;
            }
        } else {
            if ("android.bluetooth.adapter.action.DISCOVERY_STARTED".equals(action)) {
                BluetoothLog.error("BluetoothCommManager_noAck", "start search!");
                // Any STARTED broadcast arms the receiver, whatever its earlier status.
                this.manager.discoveryStatus = StartStatus.START;
            } else if (this.manager.discoveryStatus == StartStatus.START && "android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(action)) {
                BluetoothLog.error("BluetoothCommManager_noAck", "BluetoothAdapter.ACTION_DISCOVERY_FINISHED!");
                // Going back to NOTSTART makes later FOUND broadcasts and a repeated FINISHED do
                // nothing until the next STARTED.
                this.manager.discoveryStatus = StartStatus.NOTSTART;
                // discoverCompleted ensures discoverComplete fires at most once per search.
                if (this.manager.discoverListener != null && !this.manager.discoverCompleted) {
                    BluetoothLog.error("BluetoothCommManager_noAck", "complete search!");
                    this.manager.discoverListener.discoverComplete();
                    this.manager.discoverCompleted = true;
                }

                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; that case and any other failure are only logged, while success
                // returns without a log line.
                if (this.manager.context != null) {
                    logText = "--unknown Exception catched--8--";

                    try {
                        this.manager.context.unregisterReceiver(this.manager.discoveryReceiver);
                        return;
                    } catch (IllegalArgumentException e) {
                        logText = "Receiver not registered--6--";
                    } catch (Exception e) {
                    }

                    BluetoothLog.warn("BluetoothCommManager_noAck", logText);
                } else {
                    logText = "BroadcastReceiver sReceiver()--sSearchDeviceContext==null";
                    BluetoothLog.error("BluetoothCommManager_noAck", logText);
                }
            }

        }
    }
}
