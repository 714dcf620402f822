/*
 * Plain holder for the device and app identity: OS and customized OS versions, app version and
 * name, channel, brand, model, CPU details, root flag, display size, language and total memory.
 */
package com.welvilio.agent.android.business.entity;

/**
 * The device and app identity.
 */
public class DeviceInfoBean {

    public String mOsVersion;
    public String mAppVersion;
    public String mChannelId;
    public String mBrandName;
    public String mDeviceId;
    public String mModel;
    public String mCpuModel;
    public String mCpuInstructionSet;
    public String mCpuHardware;
    public boolean mIsRoot;
    public String mDisplaySize;
    public String mLanguage;
    public long mTotalMemory;
    public String mAppName;
    public String mDeviceIdArray;
    public String mCustomizedOsVersion;
}
