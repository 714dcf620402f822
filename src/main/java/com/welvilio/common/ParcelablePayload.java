package com.welvilio.common;

import android.os.Parcelable;

/**
 * An event that travels in a Bundle to a collector's handler thread.
 */
public interface ParcelablePayload extends Parcelable {
}
