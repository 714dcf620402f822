/*
 * A fragment timing record that adds the fragment's identity hash to the inherited timing fields;
 * toString prints every field, labelling the hash as hashCode.
 */
package com.welvilio.activity;

import com.welvilio.agent.android.business.entity.ActivityResultBean;

public final class FragmentRecord extends ActivityResultBean.FragmentResultBean {

    public int fragmentHash;

    @Override
    public final String toString() {
        return "FragmentResult{" +
                "hashCode=" + fragmentHash +
                ", mEndTimeUs=" + mEndTimeUs +
                ", mLoadTimeUs=" + mLoadTimeUs +
                ", mStartTimeUs=" + mStartTimeUs +
                ", mFragmentName='" + mFragmentName + '\'' +
                ", mCreateTimeUs=" + mCreateTimeUs +
                '}';
    }
}
