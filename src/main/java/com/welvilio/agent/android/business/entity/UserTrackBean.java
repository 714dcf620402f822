/*
 * Plain holder for one user-track page visit: activity and fragment names, start, staying time,
 * member id and the calls made.
 */
package com.welvilio.agent.android.business.entity;

import java.util.List;

/**
 * One page visit of the user track, with the functions called on it.
 */
public class UserTrackBean {

    public String mActivityName;
    public String mFragmentName;
    public long mStartTime;
    public long mStayingTime;
    public String mMemberId;
    public List<FunctionBean> mFunctions;
}
