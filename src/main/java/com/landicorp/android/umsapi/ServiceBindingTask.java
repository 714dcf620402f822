/*
 * Service manager bound to one driver: on a remote error it runs the base handling first and then
 * tells the driver through onRemoteException.
 */
package com.landicorp.android.umsapi;

import android.content.Context;
import android.content.Intent;

import com.landicorp.android.umsapi.service.DeviceServiceManager;

class ServiceBindingTask extends DeviceServiceManager {
    final NativeSwipeICCServiceDriver driver;

    ServiceBindingTask(NativeSwipeICCServiceDriver driver, Context context, Intent intent) {
        super(context, intent);
        this.driver = driver;
    }

    @Override
    protected void onRemoteError() {
        super.onRemoteError();
        this.driver.onRemoteException();
    }
}
