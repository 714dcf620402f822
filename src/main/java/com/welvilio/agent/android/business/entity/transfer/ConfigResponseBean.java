package com.welvilio.agent.android.business.entity.transfer;

/**
 * The collector's configuration answer, applied by SdkConfig.applyConfigResponse.
 */
public class ConfigResponseBean {

    public boolean mOpenDataMerge;
    public boolean mSystemLogcat;
    public String mDataServerAddress;
    public int activityTrackSize;
    public boolean mOpenCrashThread;
    public int mInteractThresholdTimeMs;
    public int mLagThreshold;
    public int mCrashTrailThreshold;
    public int mCrashSaveTimeoutHour;
}
