/*
 * Handles magnetic stripe events for the driver. A read error reports BAD_SWIPE with an empty
 * table. Card data is copied into a Hashtable and returned as an MCR check-card result.
 */
package com.landicorp.android.umsapi;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.chinaums.umsswipe.api.UMSSwipeBasic;

import java.util.Hashtable;

class MagCardListener extends com.dorsaza.api.listener.MagCardListener {
    MagCardListener(NativeSwipeICCServiceDriver driver, Context context) {
        super(context);
        this.driver = driver;
    }

    @Override
    protected void onError(int error) {
        Log.d("[NativeSwipeICCServiceDriver]", "------------------------magListener.onError------------------------");
        driver.abortCardReaderisMag();
        driver.removeCallbacks();
        driver.delegate.onDisplayText("刷卡失败，请重试...");
        driver.delegate.onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult.BAD_SWIPE, new Hashtable());
    }

    @Override
    protected void onTracks(boolean[] flags, String[] data) {

    }

    @Override
    protected void onCardData(Bundle extras) {
        Log.d("[NativeSwipeICCServiceDriver]", "------------------------magListener.onCardIn------------------------");
        // The reader is aborted before the insertAllowed check, so it stops even when the swipe is
        // then ignored.
        driver.abortCardReaderisMag();
        if (!driver.insertAllowed) return;
        driver.removeCallbacks();
        // Each extra read below must be non-null, since Hashtable.put throws NullPointerException
        // on null values.
        final Hashtable<String, String> ret = new Hashtable<>();
        ret.put("trackKsn", extras.getString("trackKsn"));
        ret.put("maskedPAN", extras.getString("PAN"));
        ret.put("expiryDate", extras.getString("expiryDate"));
        ret.put("encTrack2Ex", extras.getString("encTrack2Ex"));
        // The deviceId is kept in driver.errorMessage, where RfCardListener later reads it for its
        // QPASS result.
        driver.errorMessage = extras.getString("deviceId");
        ret.put("deviceId", driver.errorMessage);
        // pendingOrderId must already be set on the driver.
        ret.put("authData", driver.pendingOrderId);
        String serviceCode = extras.getString("serviceCode");
        android.util.Log.i("option", "4" + "serviceCode:" + serviceCode);
        ret.put("serviceCode", extras.getString("serviceCode"));
        driver.delegate.onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult.MCR, ret);
    }

    final NativeSwipeICCServiceDriver driver;
}
