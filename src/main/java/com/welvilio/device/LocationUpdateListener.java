/*
 * Copies latitude and longitude from each location update into the shared DeviceState, without
 * filtering invalid fixes. When the network provider is disabled, it asks the owner to remove
 * network location updates.
 */
package com.welvilio.device;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * 经纬度更新监听。
 * <p/>
 * 注意，非法位置更新需外界过滤。
 */
final class LocationUpdateListener implements LocationListener {

    private DeviceState owner;

    LocationUpdateListener(DeviceState owner) {
        this.owner = owner;
    }

    @Override
    public final void onLocationChanged(Location location) {
        // Two separate field writes, so another thread may briefly see the new latitude paired
        // with the old longitude.
        owner.latitude = location.getLatitude();
        owner.longitude = location.getLongitude();
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onProviderDisabled(String provider) {
        // Only the network provider triggers removal; disabling any other provider is ignored
        // here.
        if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            owner.removeNetworkLocationUpdates();
        }
    }
}
