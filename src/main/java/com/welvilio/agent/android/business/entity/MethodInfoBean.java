/*
 * Plain holder for a traced call: name, thread id, microsecond start and end, and any request URL
 * with its request and response GUIDs.
 */
package com.welvilio.agent.android.business.entity;

/**
 * One traced method call.
 */
public class MethodInfoBean {

    public String mName;
    public int mThreadId;
    public long mStartTimeUs;
    public long mEndTimeUs;
    public String mRequestUrl;
    public String mRequestGuid;
    public String mResponseGuid;
}
