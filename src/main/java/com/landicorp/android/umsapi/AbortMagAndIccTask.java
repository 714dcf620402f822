/*
 * Stops an ongoing card search on the magnetic-stripe and contact IC readers, each only when its
 * driver flag enables it. It clears the matching permission flag on the driver before each abort
 * call, so other code reading that flag sees it as off.
 */
package com.landicorp.android.umsapi;

import android.os.RemoteException;
import android.util.Log;

import com.landicorp.android.umsapi.service.DeviceServiceManager;
import com.landicorp.android.umsapi.service.DeviceTask;
import com.dorsaza.api.aidl.DeviceService;

class AbortMagAndIccTask extends DeviceTask{
    final NativeSwipeICCServiceDriver driver;

    AbortMagAndIccTask(NativeSwipeICCServiceDriver driver, DeviceServiceManager deviceServiceManager) {
        super(deviceServiceManager);
        this.driver = driver;
    }

    @Override
    protected void execute(DeviceService deviceService) throws RemoteException {
        Log.d("[NativeSwipeICCServiceDriver]", "---------------------abortMagCardReader-------------------");
        // Each flag is checked on its own, so both readers, one of them, or neither may be
        // aborted.
        if (driver.onlineEnabled) {
            driver.insertAllowed = false;
            getMagCardReader().abort();
        }
        if (driver.cardEnabled) {
            driver.retryAllowed = false;
            getICCardReader("USERCARD").abort();
        }
    }
}
