/*
 * Rebuilds WebViewError objects from a Parcel through the WebViewError(Parcel) constructor and
 * allocates typed arrays, as Android's Parcelable machinery needs when a WebViewError travels in a
 * Bundle.
 */
package com.welvilio.agent.android.services.webview;

import android.os.Parcel;
import android.os.Parcelable;

final class WebViewErrorCreator implements Parcelable.Creator<WebViewError> {
    private static WebViewError create(Parcel parcel) {
        return new WebViewError(parcel);
    }

    private static WebViewError[] createArray(int i) {
        return new WebViewError[i];
    }

    @Override
    public final WebViewError[] newArray(int i) {
        return new WebViewError[i];
    }

    @Override
    public final WebViewError createFromParcel(Parcel parcel) {
        return new WebViewError(parcel);
    }
}
