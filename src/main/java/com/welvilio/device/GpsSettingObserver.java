/*
 * Re-reads whether the GPS provider is enabled on each content change and stores the result in the
 * shared DeviceState.
 */
package com.welvilio.device;

import android.database.ContentObserver;
import android.location.LocationManager;
import android.os.Handler;

/**
 * gps开关变化监听
 */
final class GpsSettingObserver extends ContentObserver {

    private DeviceState owner;

    GpsSettingObserver(DeviceState owner, Handler h) {
        super(null);
        this.owner = owner;
    }

    @Override
    public final void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // Goes through the owner's locationManager, so that field must be set before any change
        // notification arrives.
        owner.gpsEnabled = owner.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
