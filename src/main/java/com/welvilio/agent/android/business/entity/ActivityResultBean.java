/*
 * Mutable holder for the microsecond timestamps of one activity visit and the timings of its
 * fragments, reset with clear.
 */
package com.welvilio.agent.android.business.entity;

import java.util.List;

/**
 * The timing of one activity visit, with the fragments shown in it.
 */
public class ActivityResultBean {

    public String mActivityId;
    public String mActivityName;
    public long mCreateTimeUs;
    public long mStartTimeUs;
    public long mEndTimeUs;
    public long mLaunchTimeUs;
    public boolean mIsQuit;
    public List<FragmentResultBean> mFragmentResults;

    /**
     * Restores every field to its default so the same object can be filled again. The fragment
     * list is set to null rather than emptied, so readers must handle null.
     */
    public final void clear() {
        mActivityId = null;
        mActivityName = null;
        mCreateTimeUs = 0;
        mStartTimeUs = 0;
        mEndTimeUs = 0;
        mLaunchTimeUs = 0;
        mIsQuit = false;
        mFragmentResults = null;
    }

    /**
     * The timing of one fragment.
     */
    public static class FragmentResultBean {

        public String mFragmentName;
        public long mCreateTimeUs;
        public long mStartTimeUs;
        public long mLoadTimeUs;
        public long mEndTimeUs;
    }
}
