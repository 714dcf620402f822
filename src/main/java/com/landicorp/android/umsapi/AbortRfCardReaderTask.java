/*
 * Aborts the contactless reader when pinEnabled is set and the contact IC reader when cardEnabled
 * is set, leaving the magnetic-stripe reader alone. The three abort tasks each cover a different
 * two of the three readers that StartSearchTask can start.
 */
package com.landicorp.android.umsapi;

import android.os.RemoteException;
import android.util.Log;

import com.landicorp.android.umsapi.service.DeviceServiceManager;
import com.landicorp.android.umsapi.service.DeviceTask;
import com.dorsaza.api.aidl.DeviceService;
import com.dorsaza.api.aidl.RFCardReader;

class AbortRfCardReaderTask extends DeviceTask{
    final NativeSwipeICCServiceDriver driver;

    AbortRfCardReaderTask(NativeSwipeICCServiceDriver driver, DeviceServiceManager deviceServiceManager) {
        super(deviceServiceManager);
        this.driver = driver;
    }

    @Override
    protected void execute(DeviceService deviceService) throws RemoteException {
        Log.d("[NativeSwipeICCServiceDriver]", "---------------------abortRFCardReader------abortICCCardReader-------------");
        if (driver.pinEnabled) {
            driver.swipeAllowed = false;
            RFCardReader reader = getRFCardReader("USERCARD");
            reader.abort();
        }

        // The IC abort still runs when the contactless abort was skipped, because the two checks
        // are independent.
        if (driver.cardEnabled) {
            driver.retryAllowed = false;
            getICCardReader("USERCARD").abort();
        }
    }
}
