/*
 * Plain holder for the collector's configuration answer: data server address, report switches,
 * thresholds, crash save timeout in hours, track size and the TCP-ping address.
 */
package com.welvilio.agent.android.business.entity.transfer;

/**
 * The collector's configuration answer, applied by SdkConfig.applyConfigResponse. The report
 * switches (mOpen*) and the TCP-ping address are stored under the "configuration" preferences,
 * which SdkConfig.loadConfiguration reads.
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
    public boolean mOpenNet;
    public boolean mOpenCrash;
    public boolean mOpenWebView;
    public boolean mOpenInteract;
    public boolean mOpenANR;
    public boolean mOpenLag;
    public boolean mOpenActivity;
    public boolean mOpenActionActivity;
    public boolean mOpenSession;
    /**
     * When SdkConfig.getTcpingUrl returns null or an empty string, NetworkStats skips pinging.
     */
    public String mTcpingUrl;
}
