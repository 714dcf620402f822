/*
 * Rebuilds ActivityEvent objects for Android's Parcelable machinery. createFromParcel hands the
 * Parcel to the ActivityEvent Parcel constructor, which reads fields in the order writeToParcel
 * wrote them, and newArray allocates an empty typed array of the requested size.
 */
package com.welvilio.activity2;

import android.os.Parcel;
import android.os.Parcelable;

final class ActivityDataCreator implements Parcelable.Creator<ActivityEvent> {

    private static ActivityEvent parseActivityData(Parcel in) {
        return new ActivityEvent(in);
    }

    private static ActivityEvent[] newActivityDataArray(int size) {
        return new ActivityEvent[size];
    }

    @Override
    public final  ActivityEvent createFromParcel(Parcel parcel) {
        return parseActivityData(parcel);
    }

    @Override
    public final  ActivityEvent[] newArray(int i) {
        return newActivityDataArray(i);
    }
}
