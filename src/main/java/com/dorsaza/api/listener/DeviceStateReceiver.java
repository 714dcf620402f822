/*
 * Passes each device-state broadcast's extras bundle to DeviceStateListener.onUpdate unchanged;
 * the bundle is null when the broadcast carried no extras.
 */
package com.dorsaza.api.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DeviceStateReceiver extends BroadcastReceiver {

    final DeviceStateListener listener;

    DeviceStateReceiver(DeviceStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onUpdate(intent.getExtras());
    }

}
