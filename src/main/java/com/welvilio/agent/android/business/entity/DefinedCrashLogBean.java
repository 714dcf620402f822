/*
 * Plain holder for a custom crash record: its identity, error text, the device state at the time,
 * logcat output and the user's recent page track.
 */
package com.welvilio.agent.android.business.entity;

/**
 * A custom crash log recorded through UserCustomService.addCrashLog.
 */
public class DefinedCrashLogBean {

    public String mCrashId;
    public long mCrashTime;
    public String mErrorName;
    public String mCausedBy;
    public String mErrorDump;
    public DeviceStateInfoBean mDeviceStateInfo;
    public String mLogcatInfo;
    public String mLastAppVersion;
    public UserTrackBean[] mUserTrack;
}
