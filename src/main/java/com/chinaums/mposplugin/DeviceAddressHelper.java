/*
 * No adapter, a null address and any exception thrown while reading all lead to the same empty
 * result.
 */
package com.chinaums.mposplugin;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/**
 * 本机蓝牙地址，取不到时为""
 */
public class DeviceAddressHelper {

    /**
     * The lint check is silenced here; a runtime permission failure lands in the catch below.
     */
    @SuppressLint("MissingPermission")
    public static String getAddress(Context context) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            String address = adapter == null ? null : adapter.getAddress();
            return address == null ? "" : address;
        } catch (Exception e) {
            return "";
        }
    }
}
