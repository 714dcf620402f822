/*
 * Adapts the driver's loginService to the DeviceTask pattern: when the task executes, the
 * connected DeviceService is passed straight to the driver, which holds all of the login logic.
 */
package com.landicorp.android.umsapi;

import android.os.RemoteException;

import com.landicorp.android.umsapi.service.DeviceServiceManager;
import com.landicorp.android.umsapi.service.DeviceTask;
import com.dorsaza.api.aidl.DeviceService;

class LoginTask extends DeviceTask {
    final NativeSwipeICCServiceDriver driver;

    LoginTask(NativeSwipeICCServiceDriver driver, DeviceServiceManager deviceServiceManager) {
        super(deviceServiceManager);
        this.driver = driver;
    }

    @Override
    protected void execute(DeviceService deviceService) throws RemoteException {
        driver.loginService(deviceService);
    }
}
