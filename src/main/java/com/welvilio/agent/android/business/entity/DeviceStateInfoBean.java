/*
 * Plain holder for a snapshot of device state: location, orientation and its lock, GPS and
 * Bluetooth switches, storage, memory, battery, app and system CPU use, and the member id.
 */
package com.welvilio.agent.android.business.entity;

/**
 * The device state at one moment.
 */
public class DeviceStateInfoBean {

    public double mLatitude;
    public double mLongitude;
    public int mOrientation;
    public boolean mGpsIsOpen;
    public boolean mBluetoothOpen;
    public String mMemberId;
    public boolean mOrientationLockOpen;
    public long mUsableStorage;
    public long mSystemUsableMemory;
    public int mBattery;
    public float mAppUsedMemory;
    public float mAppUsedCpu;
    public float mSystemUsedCpu;
    public String mKeyValue;
}
