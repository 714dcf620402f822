/*
 * Plain holder for one request record. It holds the target address and CNAME chain, the start and
 * end in microseconds, per-phase durations and error codes. It also holds the headers with their
 * sizes and GUIDs, the MIME type, the network state and the WebView and background flags.
 */
package com.welvilio.agent.android.business.entity;

import java.util.List;

/**
 * One network request as the agent reports it: where it went, its phase timings in microseconds,
 * its headers and sizes, and its outcome.
 */
public class NetResultBean {

    public String mRequestUrl;
    public String mTargetIpNew;
    public int mTargetPort;
    public int mSocketId;
    public List<String> mCNameArray;
    public String mLastCName;
    public long mStartTimeUs;
    public long mEndTimeUs;
    /**
     * Phase durations are int microseconds, so a single phase can reach about 2147 seconds,
     * roughly 35 minutes, before it overflows.
     */
    public int mDnsTimeUs;
    public int mConnectTimeUs;
    public int mSslTimeUs;
    public int mRequestTimeUs;
    public int mResponseTimeUs;
    public int mDownloadTimeUs;
    public int mErrorId;
    public int mSubErrorId;
    public int mProtocolType;
    public String mRequestHeader;
    public String mResponseHeader;
    public int mRequestDataSize;
    public int mResponseDataSize;
    public String mRequestHeaderGuid;
    public String mResponseHeaderGuid;
    public String mMimeType;
    public NetStateInfoBean mNetStateInfo;
    public boolean mIsWebview;
    public boolean mIsBackground;
    public String mDeviceLocalDnsIp;
    public String mMemberId;
    public String mKeyValue;
    public String mNetworkStandard;

}
