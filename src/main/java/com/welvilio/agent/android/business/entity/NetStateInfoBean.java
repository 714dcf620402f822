/*
 * Plain holder pairing a signal reading with the network standard name.
 */
package com.welvilio.agent.android.business.entity;

/**
 * The network standard and signal of a result.
 */
public class NetStateInfoBean {

    public long mSignal;
    public String mNetworkStandard;
}
