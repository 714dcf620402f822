/*
 * Logs the driver out of the device service, then tells the delegate that the device is
 * disconnected.
 */
package com.landicorp.android.umsapi;

import android.os.RemoteException;

import com.landicorp.android.umsapi.service.DeviceServiceManager;
import com.landicorp.android.umsapi.service.DeviceTask;
import com.dorsaza.api.aidl.DeviceService;

class LogoutTask extends DeviceTask{
    final NativeSwipeICCServiceDriver driver;

    LogoutTask(NativeSwipeICCServiceDriver driver, DeviceServiceManager deviceServiceManager) {
        super(deviceServiceManager);
        this.driver = driver;
    }

    @Override
    protected void execute(DeviceService deviceService) throws RemoteException {
        driver.logoutService(deviceService);
        // This notice follows logoutService, so it is skipped if that call throws RemoteException.
        driver.delegate.onDeviceDisconnected();
    }
}
