/*
 * Receives battery-change broadcasts and stores the charge as a percentage in the shared
 * DeviceState's batteryLevel field.
 */
package com.welvilio.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * 电量变化监听
 */
final class BatteryReceiver extends BroadcastReceiver {

    private DeviceState owner;

    BatteryReceiver(DeviceState owner) {
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Integer division after scaling by 100: level 45 with scale 50 gives 90; missing extras
        // default to 0 and 100, giving 0.
        owner.batteryLevel = level * 100 / scale;
    }
}
