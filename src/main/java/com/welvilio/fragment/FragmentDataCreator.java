/*
 * Rebuilds FragmentEvent objects for Android's Parcelable machinery. createFromParcel calls the
 * FragmentEvent Parcel constructor, which reads fields in writeToParcel's order, and newArray
 * allocates an empty typed array of the requested size.
 */
package com.welvilio.fragment;

import android.os.Parcel;
import android.os.Parcelable;

final class FragmentDataCreator implements Parcelable.Creator<FragmentEvent> {

    private static FragmentEvent parseFragmentData(Parcel in) {
        return new FragmentEvent(in);
    }

    private static FragmentEvent[] newFragmentDataArray(int size) {
        return new FragmentEvent[size];
    }
    @Override
    public final  FragmentEvent createFromParcel(Parcel parcel) {
        return parseFragmentData(parcel);
    }

    @Override
    public final  FragmentEvent[] newArray(int i) {
        return newFragmentDataArray(i);
    }
}
