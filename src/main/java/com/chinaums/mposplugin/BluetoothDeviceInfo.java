/*
 * Plain snapshot of a Bluetooth device; fromBluetoothDevice copies its address and name, turns a
 * null name into an empty string, and leaves selected false.
 */
package com.chinaums.mposplugin;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceInfo {

    public String address;

    public String name;

    public boolean selected;

    public static BluetoothDeviceInfo fromBluetoothDevice(BluetoothDevice dev) {
        String name = dev.getName();
        if(name == null) {
            name = "";
        }
        BluetoothDeviceInfo info = new BluetoothDeviceInfo();
        info.address = dev.getAddress();
        info.name = name;
        return info;
    }
}
