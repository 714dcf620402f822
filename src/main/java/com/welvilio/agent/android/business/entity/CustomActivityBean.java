/*
 * Plain holder for one custom activity span: id, name, microsecond start and end, and a quit flag.
 */
package com.welvilio.agent.android.business.entity;

/**
 * A custom activity span recorded through UserCustomService.startActivity/endActivity.
 */
public class CustomActivityBean {

    public String mActivityId;
    public String mActivityName;
    public long mStartTimeUs;
    public long mEndTimeUs;
    public boolean mIsQuit;
}
