/*
 * Plain holder for one custom log line with its member id and microsecond start.
 */
package com.welvilio.agent.android.business.entity;

/**
 * A custom log line recorded through UserCustomService.addLog.
 */
public class DefinedLogBean {

    public String mMemberId;
    public String mDefineInfo;
    public long mStartTimeUs;
}
