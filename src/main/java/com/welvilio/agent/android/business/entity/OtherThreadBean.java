/*
 * Plain holder for one thread's id, name and stack dump text.
 */
package com.welvilio.agent.android.business.entity;

/**
 * The stack dump of one thread.
 */
public class OtherThreadBean {

    public long mThreadId;
    public String mThreadName;
    public String mThreadDump;
}
