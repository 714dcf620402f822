/*
 * Plain holder bundling one interaction lag with its activity timing, device state, memory and CPU
 * samples, traced methods and threads, network standard and user track.
 */
package com.welvilio.agent.android.business.entity;

import java.util.List;

/**
 * One interaction-lag occurrence with what the app did around it.
 */
public class InteractResultBean {

    public ActivityResultBean mActivityResult;
    public DeviceStateInfoBean mDeviceStateInfo;
    public List<MemoryCpuInfoBean> mMemoryCpuInfo;
    public List<MethodInfoBean> mMethodInfo;
    public String mNetworkStandard;
    public List<ThreadInfoBean> mThreadInfo;
    public UserTrackBean[] mUserTrack;
}
