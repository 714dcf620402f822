/*
 * Plain holder for one custom event: id, name, microsecond start and key-value text.
 */
package com.welvilio.agent.android.business.entity;

/**
 * A custom event recorded through UserCustomService.trackEvent.
 */
public class SessionBean {

    public String mEventId;
    public String mEventName;
    public long mEventStartTimeUs;
    public String mKeyValue;
}
