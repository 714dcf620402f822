/*
 * Parcelable.Creator for InteractData that rebuilds a record from a Parcel through the byte-tagged
 * constructor and allocates typed arrays.
 */
package com.welvilio.interact;

import android.os.Parcel;
import android.os.Parcelable;

final class InteractDataCreator implements Parcelable.Creator {
    private static InteractData fromParcel(Parcel source) {
        return new InteractData(source, (byte) 0);
    }

    public final Object createFromParcel(Parcel source) {
        return new InteractData(source, (byte)0);
    }

    private static InteractData[] createArray(int size) {
        return new InteractData[size];
    }

    /**
     * Allocates a real InteractData[] even though the raw Creator signature returns Object[].
     */
    public final Object[] newArray(int size) {
        return new InteractData[size];
    }
}
