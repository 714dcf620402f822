/*
 * Aborts the contactless reader when pinEnabled is set and the magnetic-stripe reader when
 * onlineEnabled is set, clearing swipeAllowed or insertAllowed first. The contact IC reader is
 * left running.
 */
package com.landicorp.android.umsapi;

import android.os.RemoteException;
import android.util.Log;

import com.landicorp.android.umsapi.service.DeviceServiceManager;
import com.landicorp.android.umsapi.service.DeviceTask;
import com.dorsaza.api.aidl.DeviceService;
import com.dorsaza.api.aidl.RFCardReader;

class AbortMagCardReaderTask extends DeviceTask{
    final NativeSwipeICCServiceDriver driver;

    AbortMagCardReaderTask(NativeSwipeICCServiceDriver driver, DeviceServiceManager deviceServiceManager) {
        super(deviceServiceManager);
        this.driver = driver;
    }

    @Override
    protected void execute(DeviceService deviceService) throws RemoteException {
        Log.d("[NativeSwipeICCServiceDriver]", "---------------------abortMagCardReader-----abortRFCardReader--------------");
        // The flag is cleared before abort is called, so it is already false if abort throws
        // RemoteException.
        if (driver.pinEnabled) {
            driver.swipeAllowed = false;
            RFCardReader reader = getRFCardReader("USERCARD");
            reader.abort();
        }

        if (driver.onlineEnabled) {
            driver.insertAllowed = false;
            getMagCardReader().abort();
        }
    }
}
