/*
 * Plain holder for one page call: class name, event and start time.
 */
package com.welvilio.agent.android.business.entity;

/**
 * One lifecycle or click call on a tracked page.
 */
public class FunctionBean {

    public String mClassName;
    public String mEvent;
    public long mStartTime;
}
