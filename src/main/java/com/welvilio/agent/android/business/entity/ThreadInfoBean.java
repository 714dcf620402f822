/*
 * Plain holder for one thread's id, name, type code and microsecond lifespan.
 */
package com.welvilio.agent.android.business.entity;

/**
 * A thread that traced methods ran on.
 */
public class ThreadInfoBean {

    public int mId;
    public String mName;
    public int mType;
    public long mStartTimeUs;
    public long mEndTimeUs;
}
