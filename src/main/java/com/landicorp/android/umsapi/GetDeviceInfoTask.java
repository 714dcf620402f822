/*
 * Reads the device information bundle once and copies a fixed set of its entries into a
 * string-keyed Hashtable for the delegate's onReturnDeviceInfo. Numbers and flags are turned into
 * text, so every value handed on is a String.
 */
package com.landicorp.android.umsapi;

import android.os.Bundle;
import android.os.RemoteException;

import com.landicorp.android.umsapi.service.DeviceServiceManager;
import com.landicorp.android.umsapi.service.DeviceTask;
import com.dorsaza.api.aidl.DeviceService;

import java.util.Hashtable;

class GetDeviceInfoTask extends DeviceTask{
    final NativeSwipeICCServiceDriver driver;

    GetDeviceInfoTask(NativeSwipeICCServiceDriver driver, DeviceServiceManager deviceServiceManager) {
        super(deviceServiceManager);
        this.driver = driver;
    }

    @Override
    protected void execute(DeviceService deviceService) throws RemoteException {
        Bundle deviceInfo = deviceService.getDeviceInfo();
        // Hashtable rejects null values, so a string key that is absent from the bundle makes put
        // throw NullPointerException before the delegate is called.
        Hashtable<String, String> info = new Hashtable<>();

        info.put("serialNo", deviceInfo.getString("serialNo"));
        info.put("bootLoaderVersion", deviceInfo.getString("bootLoaderVersion"));
        info.put("firmwareVersion", deviceInfo.getString("firmwareVersion"));
        info.put("hardwareType", deviceInfo.getString("hardwareType"));
        // A missing batteryLevel becomes "0". Concatenating with "" turns the int into its decimal
        // text, so 85 becomes "85".
        info.put("batteryLevel", "" + deviceInfo.getInt("batteryLevel", 0));
        // Bundle.getBoolean yields false for an absent key, so each flag from here on is stored as
        // "true" or "false" and never as null.
        info.put("isCharging", "" + deviceInfo.getBoolean("isCharging"));
        info.put("isUsbConnected", "" + deviceInfo.getBoolean("isUsbConnected"));
        info.put("isSupportedTrack1", "" + deviceInfo.getBoolean("isSupportedTrack1"));
        info.put("isSupportedTrack2", "" + deviceInfo.getBoolean("isSupportedTrack2"));
        info.put("isSupportedTrack3", "" + deviceInfo.getBoolean("isSupportedTrack3"));
        info.put("isOldDevice", "" + deviceInfo.getBoolean("isOldDevice"));
        info.put("isSupportedPINPad", "" + deviceInfo.getBoolean("isSupportedPINPad"));
        info.put("isSupportedBluetooth", "" + deviceInfo.getBoolean("isSupportedBluetooth"));
        info.put("isSupportedLCD", "" + deviceInfo.getBoolean("isSupportedLCD"));
        info.put("isSupportedContactless", "" + deviceInfo.getBoolean("isSupportedContactless"));
        info.put("isSupportedIC", "" + deviceInfo.getBoolean("isSupportedIC"));
        info.put("isAIDLoaded", "" + deviceInfo.getBoolean("isAIDLoaded"));
        info.put("isRIDLoaded", "" + deviceInfo.getBoolean("isRIDLoaded"));
        info.put("isSupportedPrinter", "" + deviceInfo.getBoolean("isSupportedPrinter"));
        driver.delegate.onReturnDeviceInfo(info);
    }
}
